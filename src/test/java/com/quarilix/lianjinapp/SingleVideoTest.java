/*
 * Opens SingleShortVideoActivity through its start helper and checks the detail text, the counts,
 * the video URI, the cover and the share and shop actions. A second test removes the active
 * network to reach the offline page, restores it, and retries by tapping that page. The detail and
 * counts come from server replies, so the comment count is waited on before anything else is read.
 */
package com.quarilix.lianjinapp;

import static com.quarilix.lianjinapp.ScrollPlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.quarilix.lianjinapp.activity.SingleShortVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SingleShortVideoActivity from start, and its offline page. */
@RunWith(RobolectricTestRunner.class)
public class SingleVideoTest {

    /**
     * Built from the intent the start helper produced, so the videoId extra is set the way the
     * activity reads it.
     */
    private static SingleShortVideoActivity open(String videoId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SingleShortVideoActivity.start(host, videoId);
        return Robolectric.buildActivity(SingleShortVideoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void playsTheVideoWithItsDetailAndCounts() {
        String base = AppTestSupport.startServer();
        AppTestSupport.login("13900000008");
        SingleShortVideoActivity a = open("v3");
        View root = a.getWindow().getDecorView();
        // The comment count is the last value to arrive, so waiting for it means the detail reply
        // is in.
        AppTestSupport.waitFor(() -> "120".equals(text(root, R.id.videoCommentId)));
        assertEquals("三亚海边看日落，五日跟团游", text(root, R.id.descId));
        assertEquals("三亚五日游", text(root, R.id.prdNameId));
        assertEquals("@途牛旅游", text(root, R.id.merchantSeqId));
        // The like count is shown in abbreviated form rather than as a plain number.
        assertEquals("2.3W", text(root, R.id.videoLikeId));
        assertEquals(base + "media/v3.mp4", shadowOf((VideoView) a.findViewById(R.id.single_video_view_id)).getVideoURIString());
        ImageView cover = a.findViewById(R.id.img_thumb_id);
        // The cover image is loaded asynchronously, hence the wait.
        AppTestSupport.waitFor(() -> cover.getDrawable() != null);

        int shares = Integer.parseInt(text(root, R.id.videoShareId));
        a.findViewById(R.id.videoShareImageId).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share count is incremented as soon as the chooser opens, with no reply waited on.
        assertEquals("" + (shares + 1), text(root, R.id.videoShareId));
        a.findViewById(R.id.prdNameId).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals("3 v3", shop.getStringExtra("isRedirect") + " " + shop.getStringExtra("videoId"));
    }

    @Test
    public void offlinePageRetriesOnTapAndAnUnknownVideoToasts() {
        AppTestSupport.startServer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SingleShortVideoActivity a = open("v1");
        View error = a.findViewById(R.id.webErrorPageId);
        error.performClick();
        // Tapping the offline page while still offline retries and fails again, so no video view
        // is created.
        assertNull(a.findViewById(R.id.single_video_view_id));

        shadowOf(cm).setActiveNetworkInfo(online);
        error.performClick();
        View root = a.getWindow().getDecorView();
        AppTestSupport.waitFor(() -> "3".equals(text(root, R.id.videoCommentId)));
        assertEquals("山城老火锅，麻辣鲜香一口入魂", text(root, R.id.descId));

        // An id the server does not know produces the failure toast rather than a page.
        open("v9");
        AppTestSupport.waitFor(() -> "获取短视频失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
