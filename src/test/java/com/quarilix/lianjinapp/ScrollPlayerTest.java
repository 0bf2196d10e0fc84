/*
 * Starts ScrollShortVideoActivity on a slice of the stub video list and checks the page it opens
 * on, what a bound page shows, the like, follow, share and shop actions, and the end-of-list
 * toast. A page is bound some time after a swipe settles, and its counts come in a separate reply,
 * so page() first advances the main looper past that delay and then polls until the comment count
 * appears. Login state is set at the start of each test, and the shop action is checked against
 * the last MobclickAgent event recorded.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quarilix.lianjinapp.activity.ScrollShortVideoActivity;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** ScrollShortVideoActivity from a given video of a list. */
@RunWith(RobolectricTestRunner.class)
public class ScrollPlayerTest {

    /**
     * Gson parses the top-level object into a Map, so each video comes back as a Map<String,
     * Object>, with any numbers as Double; the unchecked cast relies on "videos" being an array.
     */
    static List<Map<String, Object>> videos() throws Exception {
        try (Reader r = new FileReader("stubs/server/data.json", StandardCharsets.UTF_8)) {
            return (List<Map<String, Object>>) new Gson().fromJson(r, Map.class).get("videos");
        }
    }

    /**
     * Also used by the search and single-video tests through a static import.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Goes through the activity's own launch helper so the extras are built the way the activity
     * reads them, then builds the activity from the intent captured on the host.
     */
    private static ScrollShortVideoActivity launch(List<Map<String, Object>> list, String videoId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollShortVideoActivity.launch(host, list, videoId);
        return Robolectric.buildActivity(ScrollShortVideoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The shown page once its binding (1.5 s after the swipe settles) and its counts reply are in. */
    private static View page(RecyclerView pages, String comments) {
        // Advancing 2.5 s covers the 1.5 s binding delay with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The comment count is waited on as the sign that the counts reply has been applied.
        AppTestSupport.waitFor(() -> comments.equals(text(pages.getChildAt(0), R.id.videoCommentId)));
        return pages.getChildAt(0);
    }

    @Test
    public void startsAtTheVideoBindsActsAndStopsAtTheEnd() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.login("13900000007");
        // Four videos with v2 chosen give three pages, so only the chosen video and the ones after
        // it are paged.
        ScrollShortVideoActivity a = launch(videos().subList(0, 4), "v2");
        RecyclerView pages = a.findViewById(R.id.scrollRecyId);
        assertEquals(3, pages.getAdapter().getItemCount());
        View p = page(pages, "7");
        assertEquals("鸳鸯火锅单人餐", text(p, R.id.prdNameId));
        assertEquals("@九宫格火锅", text(p, R.id.merchantSeqId));
        assertEquals("356人已购买", text(p, R.id.saleId));
        assertEquals("支付宝、微信绑定合意卡支付-首单立减", text(p, R.id.tagId));
        // The counts are read before acting, so the +1 checks do not depend on the stub data.
        int likes = Integer.parseInt(text(p, R.id.videoLikeId));
        int shares = Integer.parseInt(text(p, R.id.videoShareId));

        p.findViewById(R.id.videoLikeImageId).performClick();
        // A like updates only after a server reply, hence the wait; share, by contrast, bumps its
        // count at once.
        AppTestSupport.waitFor(() -> text(p, R.id.videoLikeId).equals("" + (likes + 1)));
        ImageView follow = p.findViewById(R.id.videoContactImageId);
        follow.performClick();
        AppTestSupport.waitFor(() -> shadowOf(follow.getDrawable()).getCreatedFromResId() == R.mipmap.circle_big_red_checked);
        p.findViewById(R.id.videoShareImageId).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("" + (shares + 1), text(p, R.id.videoShareId));
        p.findViewById(R.id.prdNameId).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        // The shop intent carries isRedirect "3" and the current video's id.
        assertEquals("3 v2", shop.getStringExtra("isRedirect") + " " + shop.getStringExtra("videoId"));
        MobclickAgent.Event event = MobclickAgent.events.get(MobclickAgent.events.size() - 1);
        assertEquals("toShop 13900000007", event.id + " " + event.params.get("userId"));

        // a forward swipe binds the next page; the one onto the last page finds the bottom
        pages.smoothScrollBy(0, pages.getHeight());
        assertEquals("信用卡支付-3期免息", text(page(pages, "120"), R.id.tagId));
        pages.smoothScrollBy(0, pages.getHeight());
        // Two seconds lets the last swipe settle and the end-of-list check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("已经到底了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownVideoStartsAtTheFirstQuickSwipeBindsTheLastAndLoggedOutActsAskForLogin() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.login(null);
        // v9 is not in the slice, so the activity opens on the first of the two videos.
        ScrollShortVideoActivity a = launch(videos().subList(3, 5), "v9");
        RecyclerView pages = a.findViewById(R.id.scrollRecyId);
        assertEquals(2, pages.getAdapter().getItemCount());
        // swiped onto the last page before the first is bound: only the last page is bound
        pages.smoothScrollBy(0, pages.getHeight());
        // Fifty steps of 50 ms (2.5 s in all): at every step the first page's merchant must be
        // absent, showing that the page swiped away from before its delay ended is never bound.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertNotEquals("@驴妈妈旅游", text(pages.getChildAt(0), R.id.merchantSeqId));
        }
        assertEquals("已经到底了", ShadowToast.getTextOfLatestToast());
        View p = page(pages, "4");
        assertEquals("@京东酒店", text(p, R.id.merchantSeqId));
        // Logged out, each of these buttons opens the login route app/shortVideo instead of
        // acting.
        for (int button : new int[]{R.id.videoLikeImageId, R.id.videoContactImageId, R.id.videoShareImageId}) {
            p.findViewById(button).performClick();
            assertEquals("app/shortVideo", shadowOf(a).getNextStartedActivity().getStringExtra("redirectUrl"));
        }
    }
}
