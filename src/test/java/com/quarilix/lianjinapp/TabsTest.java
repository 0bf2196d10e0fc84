/*
 * Builds the three tabbed screens and taps their bottom-bar labels to check which screen, tab
 * index or route each tap opens, logged in and logged out. tap() reads each started intent in
 * turn, so every label's result is read before the next label is tapped. The last test presses
 * back on each screen and checks, in real time, that a second press within 2 s closes the screens
 * of that set, while a press after the window only shows the hint again.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quarilix.lianjinapp.activity.ChannelActivity;
import com.quarilix.lianjinapp.activity.MainActivity;
import com.quarilix.lianjinapp.activity.ShortVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The bottom tabs of the three tabbed screens and their double-back exit. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * The order matters: in the back test, index i picks the screen type that receives the presses
     * in set i.
     */
    private static Activity[] screens() {
        return new Activity[]{
                Robolectric.buildActivity(ShortVideoActivity.class).setup().get(),
                Robolectric.buildActivity(ChannelActivity.class).setup().get(),
                Robolectric.buildActivity(MainActivity.class).setup().get()};
    }

    /** Taps each label and names what it opened: screen, tab index or route; "-" for nothing. */
    private static String tap(Activity a, String... labels) {
        List<String> opened = new ArrayList<>();
        for (String label : labels) {
            FeedTest.find(a.getWindow().getDecorView(), label).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            // Strips the package from the class name and appends menuIndex or redirectUrl when
            // present; MainActivity started with menuIndex 2 becomes "MainActivity 2".
            opened.add(i == null ? "-" : i.getComponent().getClassName().replaceAll(".*\\.", "")
                    + (i.hasExtra("menuIndex") ? " " + i.getIntExtra("menuIndex", 0) : "")
                    + (i.hasExtra("redirectUrl") ? " " + i.getStringExtra("redirectUrl") : ""));
        }
        return String.join(", ", opened);
    }

    @Test
    public void tabsOpenTheirScreens() {
        AppTestSupport.startServer();
        AppTestSupport.login("13900000051");
        Activity[] s = screens();
        // On the feed, its own tab 短视频 starts nothing.
        assertEquals("ChannelActivity, SearchActivity, -, MainActivity 2, MerchantActivity app/pointDesc, MainActivity 4, MainActivity 5",
                tap(s[0], "频道", "搜索", "短视频", "商城", "发布", "金融", "我的"));
        assertEquals("ShortVideoActivity, SearchActivity, -, MainActivity 2, MerchantActivity app/pointDesc, MainActivity 4, MainActivity 5",
                tap(s[1], "推荐", "搜索", "短视频", "商城", "发布", "金融", "我的"));
        // On MainActivity, three of the labels start nothing.
        assertEquals("ShortVideoActivity, -, MerchantActivity app/pointDesc, -, -, MerchantActivity app/ownCenterDetail",
                tap(s[2], "短视频", "商城", "发布", "金融", "我的", "更多"));
        // Switching to another tab finishes the screen it was started from.
        assertTrue(s[0].isFinishing() && s[1].isFinishing() && s[2].isFinishing());
    }

    @Test
    public void loggedOutPublishAndOwnOpenTheLoginPage() {
        AppTestSupport.startServer();
        AppTestSupport.login(null);
        Activity[] s = screens();
        assertEquals("MerchantActivity app/shortVideo, MerchantActivity app/shortVideo", tap(s[0], "发布", "我的"));
        assertEquals("MerchantActivity app/shortVideo, MerchantActivity app/shortVideo", tap(s[1], "发布", "我的"));
        // Logged out, publish opens the login route everywhere, but 我的 on MainActivity starts
        // nothing.
        assertEquals("MerchantActivity app/shortVideo, -", tap(s[2], "发布", "我的"));
        // Opening the login route does not finish the feed or the channel screen.
        assertFalse(s[0].isFinishing() || s[1].isFinishing());
    }

    @Test
    public void twoBacksWithinTwoSecondsCloseEveryScreen() throws Exception {
        AppTestSupport.startServer();
        // Three fresh sets, so each screen type gets its own trio; sets[i][i] is screen type i
        // within set i.
        Activity[][] sets = {screens(), screens(), screens()};
        for (int i = 0; i < 3; i++) {
            // A first press on each screen shows only the hint, giving three toasts.
            FeedTest.back(sets[i][i]);
        }
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // a press after the 2 s window only shows the hint again
        Thread.sleep(2100);
        for (int i = 0; i < 3; i++) {
            FeedTest.back(sets[i][i]);
            assertFalse(sets[i][0].isFinishing() || sets[i][1].isFinishing() || sets[i][2].isFinishing());
        }
        // Three hints from the first round plus three from the late presses make 6.
        assertEquals(6, ShadowToast.shownToastCount());
        for (int i = 0; i < 3; i++) {
            FeedTest.back(sets[i][i]);
            // The second press within the window finishes all three screens of its set, not just
            // the one pressed.
            assertTrue(sets[i][0].isFinishing() && sets[i][1].isFinishing() && sets[i][2].isFinishing());
        }
        // Still 6, so the presses that closed the screens showed no hint.
        assertEquals(6, ShadowToast.shownToastCount());
    }
}
