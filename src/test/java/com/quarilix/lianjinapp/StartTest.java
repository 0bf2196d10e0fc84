/*
 * Launches WelcomeActivity with the package's launcher intent and follows where it goes, depending
 * on the first_open and apk_version preferences. On a first open, or when the stored version
 * differs, it starts GuideActivity, whose enter button stores the version, clears first_open and
 * opens the feed. Otherwise the feed opens after three seconds unless the user backs out first. A
 * launch carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes without starting anything.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.quarilix.lianjinapp.activity.GuideActivity;
import com.quarilix.lianjinapp.activity.ShortVideoActivity;
import com.quarilix.lianjinapp.activity.WelcomeActivity;
import com.quarilix.lianjinapp.application.HygApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the guide on a first open or a new version, the welcome screen later. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Pops the next started intent and returns its class name, or null when nothing was started.
     */
    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Uses the launcher intent so WelcomeActivity sees a real launch's action and categories, with
     * the given flags added.
     */
    private static Activity launch(int flags) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent.addFlags(flags)).setup().get();
    }

    @Test
    public void firstOpenShowsTheGuideWhoseEnterOpensTheFeed() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HygApplication);
        Activity welcome = launch(0);
        assertTrue(welcome.isFinishing());
        Intent guideIntent = shadowOf(welcome).getNextStartedActivity();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        // The ViewPager is the first child of the guide container.
        ViewPager pages = (ViewPager) ((ViewGroup) guide.findViewById(R.id.banner_guide_content_id)).getChildAt(0);
        assertEquals(4, pages.getAdapter().getCount());
        pages.setCurrentItem(3);
        FeedTest.idle(0);
        // The enter button sits on the last of the four pages, so the pager is moved to index 3
        // before looking for it.
        FeedTest.find(pages, "进入").performClick();
        assertEquals(1, FeedTest.prefs().getInt("apk_version", 0));
        assertFalse(FeedTest.prefs().getBoolean("first_open", true));
        assertEquals(ShortVideoActivity.class.getName(), next(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterOpenShowsWelcomeThenTheFeedAfterThreeSeconds() {
        FeedTest.prefs().edit().putInt("apk_version", 1).putBoolean("first_open", false).commit();
        Activity welcome = launch(0);
        // The feed opens at exactly 3 s: nothing is started at 2.9 s, and it is started after
        // another 0.1 s.
        FeedTest.idle(2900);
        assertNull(next(welcome));
        FeedTest.idle(100);
        assertEquals(ShortVideoActivity.class.getName(), next(welcome));
        assertTrue(welcome.isFinishing());

        // back within the 3 s: the feed does not open afterwards
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        FeedTest.idle(3000);
        assertNull(next(left.get()));
    }

    @Test
    public void newVersionShowsTheGuideAgainAndBroughtToFrontShowsNothing() {
        // The stored 7 differs from the current version 1, so the guide is shown again even though
        // first_open is false.
        FeedTest.prefs().edit().putInt("apk_version", 7).putBoolean("first_open", false).commit();
        assertEquals(GuideActivity.class.getName(), next(launch(0)));
        Activity front = launch(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(front.isFinishing());
        assertNull(next(front));
    }
}
