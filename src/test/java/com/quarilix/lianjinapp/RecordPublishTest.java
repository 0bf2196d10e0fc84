/*
 * Drives the merchant page's JavaScript bridge call toRec through the whole launch-and-return
 * chain: the permission request, the recorder and its result, the music list, and the publish page
 * the host then opens. Each step reads the intent the activity started from its shadow, builds the
 * next activity from that intent, and passes that activity's result code and intent back through
 * receiveResult. The steps must run in this order because each result is matched to the request
 * that started it. The app_data preferences carry the video and cover paths between steps, and a
 * stub server started before each test serves the pages and media.
 */
package com.quarilix.lianjinapp;

import static com.quarilix.lianjinapp.MerchantPageTest.open;
import static com.quarilix.lianjinapp.MerchantPageTest.url;
import static com.quarilix.lianjinapp.MerchantPageTest.video;
import static com.quarilix.lianjinapp.MerchantPageTest.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aliyun.demo.recorder.AliyunVideoRecorder;
import com.quarilix.lianjinapp.activity.MerchantActivity;
import com.quarilix.lianjinapp.activity.MusicListActivity;
import com.quarilix.lianjinapp.comm.AndroidMerchantInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The merchant bridge's toRec: permissions, recorder, music list, cover frame and the publish page with the music. */
@RunWith(RobolectricTestRunner.class)
public class RecordPublishTest {

    /**
     * The order matters: assertArrayEquals compares element by element, and
     * onRequestPermissionsResult pairs each entry with the result at the same index of GRANTED.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    /**
     * The stub server's root URL; the publish-page URL and the music URL are checked as strings
     * starting with it.
     */
    private String base;

    @Before
    public void setUp() {
        // Each test gets a freshly started server, so it starts from known data.
        base = AppTestSupport.startServer();
    }

    /**
     * Calls toRec on the object the WebView registered under "merchant", then pops the next
     * started-for-result entry. Before the permissions are held, that entry is the permission
     * request itself, which is why its request code equals the one later passed to
     * onRequestPermissionsResult. Each call consumes one entry.
     */
    private static ShadowActivity.IntentForResult toRec(MerchantActivity a) {
        ((AndroidMerchantInterface) shadowOf(web(a)).getJavascriptInterface("merchant")).toRec();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * The rows come from a server reply, so this waits until the list exists and has at least one
     * child before returning.
     */
    private static MusicListActivity musicList(Intent intent) {
        MusicListActivity m = Robolectric.buildActivity(MusicListActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> m.findViewById(R.id.musicListViewId) != null
                && ((ListView) m.findViewById(R.id.musicListViewId)).getChildCount() > 0);
        return m;
    }

    /**
     * getChildAt counts visible children, not adapter positions; the two agree here only because
     * all three rows are on screen.
     */
    private static View row(MusicListActivity m, int i) {
        return ((ListView) m.findViewById(R.id.musicListViewId)).getChildAt(i);
    }

    @Test
    public void recordPickMusicAndPublish() {
        MerchantActivity a = open("isRedirect", "2", "redirectUrl", "app/shortVideo");
        assertEquals(10000, toRec(a).requestCode);
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        a.onRequestPermissionsResult(10000, PERMS, GRANTED);
        ShadowActivity.IntentForResult rec = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AliyunVideoRecorder.class.getName(), rec.intent.getComponent().getClassName());
        assertEquals(2001, rec.requestCode);
        // the recorder stand-in has no camera: it cancels
        Activity recorder = Robolectric.buildActivity(AliyunVideoRecorder.class, rec.intent).setup().get();
        // Passing rec.intent lets the shadow match this result to request 2001.
        shadowOf(a).receiveResult(rec.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        assertEquals("用户取消录制", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // a recording made: the music list opens for it
        String mp4 = video("made.mp4");
        rec = toRec(a);
        // A result_type of 4002 comes with output_path; the other test sends 4001 with crop_path,
        // so the path key has to match the type.
        shadowOf(a).receiveResult(rec.intent, Activity.RESULT_OK, new Intent().putExtra("result_type", 4002).putExtra("output_path", mp4));
        ShadowActivity.IntentForResult music = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9555, music.requestCode);
        assertEquals(mp4, music.intent.getStringExtra("shortVideoPath"));

        MusicListActivity m = musicList(music.intent);
        // Three entries: the no-music entry at position 0, followed by the two tracks.
        assertEquals(3, ((ListView) m.findViewById(R.id.musicListViewId)).getAdapter().getCount());
        assertEquals("不使用音乐", ((TextView) row(m, 0).findViewById(R.id.music_textview_id)).getText().toString());
        assertEquals("轻快钢琴", ((TextView) row(m, 1).findViewById(R.id.music_textview_id)).getText().toString());
        assertEquals("夏日海浪", ((TextView) row(m, 2).findViewById(R.id.music_textview_id)).getText().toString());
        // Row 1 is selected first and row 2 second, so the checks below show that only the most
        // recently selected row keeps its go button visible.
        row(m, 1).findViewById(R.id.music_textview_id).performClick();
        row(m, 2).findViewById(R.id.music_button_id).performClick();
        assertEquals(View.GONE, row(m, 1).findViewById(R.id.goButtonId).getVisibility());
        assertEquals(View.VISIBLE, row(m, 2).findViewById(R.id.goButtonId).getVisibility());
        row(m, 2).findViewById(R.id.goButtonId).performClick();
        assertTrue(m.isFinishing());
        // The music list's result goes back under request 9555 because music.intent is passed with
        // it.
        shadowOf(a).receiveResult(music.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());

        SharedPreferences sp = a.getSharedPreferences("app_data", Context.MODE_PRIVATE);
        assertEquals(mp4, sp.getString("short_video_path", null));
        assertTrue(new File(sp.getString("short_image_path", "")).length() > 0);
        MerchantActivity publish = Robolectric.buildActivity(MerchantActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The cover arrives percent-encoded: %3A, %3B and %2C are ':', ';' and ',', so otherParams
        // starts with data:image/jpeg;base64, followed by the image data.
        assertTrue(url(publish).startsWith(base + "app/merchant?redirectUrl=publishShortVideo&otherParams=data%3Aimage%2Fjpeg%3Bbase64%2C"));
        // onPageFinished is called by hand so that the page-finished handling, which sends the
        // selectMusic call, runs here.
        shadowOf(web(publish)).getWebViewClient().onPageFinished(web(publish), url(publish));
        assertEquals("selectMusic('夏日海浪','" + base + "media/wave.wav')", shadowOf(web(publish)).getLastEvaluatedJavascript());
        assertEquals("http:/...", ((TextView) publish.findViewById(R.id.merchantTitleId)).getText().toString());
    }

    @Test
    public void refusalsAndNoMusic() {
        MerchantActivity a = open("isRedirect", "2", "redirectUrl", "app/shortVideo");
        toRec(a);
        // A denial at index 1 (RECORD_AUDIO) is enough to fail the whole request, even though the
        // other two entries are granted.
        a.onRequestPermissionsResult(10000, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("调取摄像头权限失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // a cropped video, then back on the music list: no music
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        String mp4 = video("crop.mp4");
        ShadowActivity.IntentForResult rec = toRec(a);
        shadowOf(a).receiveResult(rec.intent, Activity.RESULT_OK, new Intent().putExtra("result_type", 4001).putExtra("crop_path", mp4));
        ShadowActivity.IntentForResult music = shadowOf(a).getNextStartedActivityForResult();
        MusicListActivity m = musicList(music.intent);
        assertFalse(m.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // KEYCODE_BACK ends the music list with a result that carries no track, which produces the
        // empty selectMusic call below.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(a).receiveResult(music.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        MerchantActivity publish = Robolectric.buildActivity(MerchantActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        shadowOf(web(publish)).getWebViewClient().onPageFinished(web(publish), url(publish));
        assertEquals("selectMusic('不使用音乐','')", shadowOf(web(publish)).getLastEvaluatedJavascript());
        // a page that is not the publish page gets no music call
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), url(a));
        // Page a is on the short-video route, not the publish page, so finishing it evaluates no
        // script at all.
        assertNull(shadowOf(web(a)).getLastEvaluatedJavascript());
    }
}
