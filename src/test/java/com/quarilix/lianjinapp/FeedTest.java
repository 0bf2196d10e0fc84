/*
 * Tests ShortVideoActivity, the vertically paged short-video feed, against the local server. The
 * cases cover the binding of the selected page, appending a new batch after each fling, and the
 * list of seen video ids kept in the "app_data" preferences under history_video_ids. They also
 * cover the offline reload, like, follow, share and shop actions, the login redirect when logged
 * out, and the play event sent on pause. One test exercises ViewPagerLayoutManager alone on a bare
 * RecyclerView. The helpers find views by text, run the main looper with advancing time, and wait
 * until a page is fully bound.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarilix.lianjinapp.activity.ShortVideoActivity;
import com.quarilix.lianjinapp.viewpager.PageChangeListener;
import com.quarilix.lianjinapp.viewpager.ViewPagerLayoutManager;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The feed, like/follow/share/shop from its page, and the play-time event. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /** The view showing text, or null. */
    static View find(View v, String text) {
        // contentEquals compares the text's characters, so styled or non-String text still
        // matches. The search is depth-first and returns the first match in child order.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The instanceof test sits in the loop condition, so a view with no children skips the
        // loop and the method returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle(long ms) {
        // idleFor advances the looper clock and runs the tasks that fall due in that span. Plain
        // idle would never run delayed tasks such as the page binding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SharedPreferences prefs() {
        // The activity stores its history of seen video ids in this preference file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }

    static void back(android.app.Activity a) {
        // Calls onKeyDown directly with a back key-down event, the path the double-back exit goes
        // through.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String text(RecyclerView rv, int id) {
        // Reads from the first laid-out child, which the tests treat as the selected page, since
        // each page fills the list.
        return ((TextView) rv.getChildAt(0).findViewById(id)).getText().toString();
    }

    private static int resId(RecyclerView rv, int id) {
        // The mipmap the drawable was built from is what tells the checked icon from the plain
        // one.
        return shadowOf(((ImageView) rv.getChildAt(0).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the list, then for the selected page's binding 1.5 s later and its counts reply. */
    private static RecyclerView bound(ShortVideoActivity a, String merchant) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        AppTestSupport.waitFor(() -> rv.getAdapter() != null);
        // 1600 ms covers the 1.5 s delay before the selected page is bound.
        idle(1600);
        // Binding is done once the merchant matches and the share count is no longer "0". The
        // pages these tests wait for have non-zero share counts, so that marks the arrival of the
        // counts reply.
        AppTestSupport.waitFor(() -> merchant.equals(text(rv, R.id.merchantSeqId)) && !"0".equals(text(rv, R.id.videoShareId)));
        return rv;
    }

    private static ActivityController<ShortVideoActivity> feed() {
        return Robolectric.buildActivity(ShortVideoActivity.class).setup();
    }

    @Test
    public void listBindsPageSwipeAppendsAndHistoryIsKept() {
        AppTestSupport.startServer();
        AppTestSupport.login("13900000021");
        ActivityController<ShortVideoActivity> c = feed();
        RecyclerView rv = bound(c.get(), "@山城老火锅");
        // The first batch holds three videos.
        assertEquals(3, rv.getAdapter().getItemCount());
        // Like, comment and share counts are joined with spaces and checked in one assertion.
        assertEquals("12 3 5", text(rv, R.id.videoLikeId) + " " + text(rv, R.id.videoCommentId) + " " + text(rv, R.id.videoShareId));
        assertEquals("双人火锅套餐 1280人已购买", text(rv, R.id.prdNameId) + " " + text(rv, R.id.saleId));
        assertEquals("支付宝、微信绑定合意卡支付-首单立减", text(rv, R.id.tagId));
        // Plain, unchecked like and follow icons mean this user has not yet liked or followed the
        // first video.
        assertEquals(R.mipmap.heart_icon, resId(rv, R.id.videoLikeImageId));
        assertEquals(R.mipmap.circle_big_red, resId(rv, R.id.videoContactImageId));
        ImageView head = rv.getChildAt(0).findViewById(R.id.videoHeadImageId);
        // The avatar loads asynchronously and counts as done once it has become a rounded
        // drawable.
        AppTestSupport.waitFor(() -> head.getDrawable() instanceof RoundedBitmapDrawable);

        // each fling settles on the next page, whose batch comes in before it is bound; the
        // batches repeat no video, and the ones after the last video are empty
        View loading = c.get().findViewById(R.id.mainLoadingId);
        for (String merchant : new String[]{"@九宫格火锅", "@途牛旅游", "@驴妈妈旅游"}) {
            // A fling of 3000 moves the feed by one page, and 500 ms lets it settle before the
            // next batch is awaited.
            rv.fling(0, 3000);
            idle(500);
            AppTestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
            bound(c.get(), merchant);
        }
        List<Map<String, Object>> list = ReflectionHelpers.getField(c.get(), "videoList");
        // After three flings there are two batches of three with no video repeated. The empty
        // batches that follow add nothing.
        assertEquals(List.of("v1", "v2", "v3", "v4", "v5", "v6"), list.stream().map(v -> v.get("videoId")).collect(Collectors.toList()));

        c.pause().stop().destroy();
        // The history lists only the four pages actually shown, page 0 plus three flings, in
        // order. v5 and v6 were loaded but never selected, and the leading comma is part of the
        // expected text.
        assertEquals(",v1,v2,v3,v4", prefs().getString("history_video_ids", null));
        // The history post is answered on a background thread, so the test waits for the user_play
        // log and expects its first entry to be the success message.
        AppTestSupport.waitFor(() -> !ShadowLog.getLogsForTag("user_play").isEmpty());
        assertEquals("存储成功", ShadowLog.getLogsForTag("user_play").get(0).msg);
    }

    /** The feed's pager: a fling also lays out the page after the next; only the page left is released. */
    @Test
    public void pagerReleasesOnlyThePageLeft() {
        // A plain Activity hosting a bare RecyclerView tests the layout manager apart from the
        // feed.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(a);
        // The count sits in an array so the anonymous adapter can read it while the loop below
        // raises it.
        int[] count = {3};
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View page = new View(a);
                // -1 is MATCH_PARENT, so each page fills the list and one fling moves exactly one
                // page.
                page.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                return new RecyclerView.ViewHolder(page) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count[0];
            }
        });
        ViewPagerLayoutManager pager = new ViewPagerLayoutManager(a, OrientationHelper.VERTICAL);
        List<String> events = new ArrayList<>();
        pager.setPageChangeListener(new PageChangeListener() {
            public void onInitComplete() {
                events.add("init");
            }

            public void onPageRelease(boolean isNext, int position) {
                events.add("release " + position + " " + isNext);
            }

            public void onPageSelected(int position, boolean isNext) {
                events.add("select " + position + " " + isNext);
            }
        });
        rv.setLayoutManager(pager);
        a.setContentView(rv);
        // The first layout fires onInitComplete.
        idle(100);
        for (int fling = 0; fling < 2; fling++) {
            rv.fling(0, 3000);
            idle(500);
            // After each fling one page is appended and announced, as the feed does when a new
            // batch arrives.
            count[0]++;
            rv.getAdapter().notifyItemInserted(count[0] - 1);
            idle(100);
        }
        // Each fling releases only the page just left and selects the next: 0 then 1, then 1 then
        // 2. Pages laid out further ahead are never released. onPageRelease takes isNext first,
        // but it is logged after the position.
        assertEquals(List.of("init", "release 0 true", "select 1 true", "release 1 true", "select 2 true"), events);
    }

    @Test
    public void offlinePageKeepsNoHistoryAndReloadsOnceOnline() {
        AppTestSupport.startServer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info makes the app see no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        // A feed that never loaded anything stores no history when destroyed.
        feed().pause().stop().destroy();
        assertNull(prefs().getString("history_video_ids", null));
        // the reload reads the stored history: v1 goes last, and the save keeps it
        prefs().edit().putString("history_video_ids", "v1").commit();
        ActivityController<ShortVideoActivity> c = feed();
        ShortVideoActivity a = c.get();
        View reload = find(a.getWindow().getDecorView(), "重新加载");
        // The first reload, still offline, leaves the no-network message on screen.
        reload.performClick();
        assertNotNull(find(a.getWindow().getDecorView(), "网络不可用"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        reload.performClick();
        // With v1 moved last, the first page shown is v2, the 九宫格火锅 video.
        assertEquals("九宫格火锅，牛油锅底香气扑鼻", text(bound(a, "@九宫格火锅"), R.id.descId));
        c.saveInstanceState(new Bundle());
        // Saving the state stores the earlier v1 followed by the page just seen, v2.
        assertEquals("v1,v2", prefs().getString("history_video_ids", null));
    }

    @Test
    public void historyIsKeptOnSaveAndExitAndPostedOnlyWhenLoggedIn() {
        AppTestSupport.startServer();
        AppTestSupport.login(null);
        // the stored history goes last in the next list; save-state and the double-back exit keep it
        prefs().edit().putString("history_video_ids", "v1").commit();
        ActivityController<ShortVideoActivity> c = feed();
        bound(c.get(), "@九宫格火锅");
        c.saveInstanceState(new Bundle());
        assertEquals("v1,v2", prefs().getString("history_video_ids", null));
        // Clearing the preferences proves that the exit below writes the history again by itself.
        prefs().edit().clear().commit();
        back(c.get());
        // The first back shows the toast and keeps the activity; a second back right after it
        // finishes the activity.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
        back(c.get());
        assertTrue(c.get().isFinishing());
        assertEquals("v1,v2", prefs().getString("history_video_ids", null));
        idle(100);
        // Logged out, no history is posted, so no user_play log appears even after the looper has
        // run.
        assertTrue(ShadowLog.getLogsForTag("user_play").isEmpty());
    }

    @Test
    public void likeFollowShareAndShopFromThePage() {
        AppTestSupport.startServer();
        AppTestSupport.login("13900000031");
        // With v1 to v3 in the history, the first page shown is v4, the 驴妈妈旅游 video.
        prefs().edit().putString("history_video_ids", "v1,v2,v3").commit();
        ShortVideoActivity a = feed().get();
        RecyclerView rv = bound(a, "@驴妈妈旅游");
        assertEquals("合意付-首单立减", text(rv, R.id.tagId));
        // The counts are read first, so the checks below are relative to whatever the server
        // reports now.
        int likes = Integer.parseInt(text(rv, R.id.videoLikeId));
        int shares = Integer.parseInt(text(rv, R.id.videoShareId));
        rv.getChildAt(0).findViewById(R.id.videoLikeImageId).performClick();
        // The icon turns checked only after the server's reply, so the test waits for it.
        AppTestSupport.waitFor(() -> resId(rv, R.id.videoLikeImageId) == R.mipmap.heart_icon_checked);
        assertEquals("" + (likes + 1), text(rv, R.id.videoLikeId));
        rv.getChildAt(0).findViewById(R.id.videoContactImageId).performClick();
        AppTestSupport.waitFor(() -> resId(rv, R.id.videoContactImageId) == R.mipmap.circle_big_red_checked);
        rv.getChildAt(0).findViewById(R.id.videoShareImageId).performClick();
        // Sharing starts a chooser, and the share intent itself rides inside it as EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("app/shortVideoShare?videoId=v4"));
        assertEquals("" + (shares + 1), text(rv, R.id.videoShareId));
        rv.getChildAt(0).findViewById(R.id.prdNameId).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        // Tapping the product name opens the shop with isRedirect "3" and the video id. An
        // analytics event is also recorded with the video and user ids.
        assertEquals("3 v4", shop.getStringExtra("isRedirect") + " " + shop.getStringExtra("videoId"));
        MobclickAgent.Event event = MobclickAgent.events.get(MobclickAgent.events.size() - 1);
        assertEquals("toShop v4 13900000031", event.id + " " + event.params.get("videoId") + " " + event.params.get("userId"));

        // the server counts the like, the follow and the share
        RecyclerView again = bound(feed().get(), "@驴妈妈旅游");
        AppTestSupport.waitFor(() -> text(again, R.id.videoShareId).equals("" + (shares + 1)));
        assertEquals("" + (likes + 1), text(again, R.id.videoLikeId));
        assertEquals(R.mipmap.heart_icon_checked, resId(again, R.id.videoLikeImageId));
        assertEquals(R.mipmap.circle_big_red_checked, resId(again, R.id.videoContactImageId));
    }

    @Test
    public void loggedOutActsOpenTheLoginPage() {
        AppTestSupport.startServer();
        AppTestSupport.login(null);
        ShortVideoActivity a = feed().get();
        RecyclerView rv = bound(a, "@山城老火锅");
        // Each of the three actions, when logged out, opens the login page with isRedirect "2" and
        // the feed's path to return to.
        for (int button : new int[]{R.id.videoLikeImageId, R.id.videoContactImageId, R.id.videoShareImageId}) {
            rv.getChildAt(0).findViewById(button).performClick();
            Intent login = shadowOf(a).getNextStartedActivity();
            assertEquals("2 app/shortVideo", login.getStringExtra("isRedirect") + " " + login.getStringExtra("redirectUrl"));
        }
        // The product icon works without a login, but its event then carries no userId.
        rv.getChildAt(0).findViewById(R.id.prdNameIconId).performClick();
        assertEquals("v1", shadowOf(a).getNextStartedActivity().getStringExtra("videoId"));
        assertFalse(MobclickAgent.events.get(MobclickAgent.events.size() - 1).params.containsKey("userId"));
    }

    @Test
    public void pauseReportsPlaySecondsWithUserIdWhenLoggedIn() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.login("13900000041");
        ActivityController<ShortVideoActivity> c = feed();
        // Play time is measured in real time, so the test sleeps for real rather than advancing
        // the looper.
        Thread.sleep(1500);
        c.pause();
        MobclickAgent.Event event = MobclickAgent.events.get(MobclickAgent.events.size() - 1);
        assertEquals("play 13900000041", event.id + " " + event.params.get("userId"));
        // The value covers the time since the activity resumed, which includes the 1.5 s slept,
        // and the test accepts 2 or more.
        assertTrue(event.value >= 2);
        AppTestSupport.login(null);
        // Resuming and pausing at once gives a span of at most 1, and with no cookie the userId is
        // null.
        c.resume().pause();
        event = MobclickAgent.events.get(MobclickAgent.events.size() - 1);
        assertEquals("play null", event.id + " " + event.params.get("userId"));
        assertTrue(event.value <= 1);
    }
}
