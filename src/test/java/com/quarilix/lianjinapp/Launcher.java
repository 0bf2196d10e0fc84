/*
 * Runs the app from its launch intent and follows it screen by screen, printing each activity's
 * class and visible texts instead of asserting. start builds the package's launch activity with
 * show, which lets the main looper run. tapEnter swipes any pager to its end and clicks a visible
 * 进入 label. Three seconds of looper time then let timed hand-offs fire before the next started
 * intent is shown. The opens system property repeats the whole sequence, so a later open can be
 * compared with the first.
 */
package com.quarilix.lianjinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start: runs the app as its host would. Starts the server stand-in, points the base URL and the
 * payment SDK's gateway settings at it, launches the launcher activity, follows the screens it hands
 * on to (the guide's enter button, the welcome screen's 3 s), and prints each screen's activity and
 * visible texts.
 * Run with: mvn -B test -Dtest=Launcher   (-Dopens=2 runs a second, later open)
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        // Integer.getInteger reads the system property and falls back to 1 when it is unset or not
        // a number.
        int opens = Integer.getInteger("opens", 1);
        for (int open = 1; open <= opens; open++) {
            System.out.println("=== open " + open);
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = show(intent);
            // Allows at most four hand-offs per open; the chain stops early as soon as a screen
            // starts nothing.
            for (int step = 0; step < 4 && activity != null; step++) {
                tapEnter(activity.getWindow().getDecorView());
                // Three seconds of looper time covers the welcome screen's delay before it starts
                // the next activity.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = next == null ? null : show(next);
            }
        }
    }

    private Activity show(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component, so any activity the app starts
        // can be built the same way.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Forty rounds of idling with 50 ms real sleeps, about 2 s in total, let background
        // threads post results that then run on the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Then 1.6 s of looper time runs delayed posts before the tree is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        System.out.println("== " + cls.getName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    /** Swipes a pager to its last page and taps the button labelled 进入 there, as a user would. */
    private void tapEnter(View view) {
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            // Starts at page 1 because the pager opens on page 0. Each move is idled so the new
            // page's views exist before the tree is searched.
            for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("(swiped to page " + (page + 1) + ")");
            }
        }
        // contentEquals compares the CharSequence text directly; isShown skips a 进入 label that
        // sits on a hidden page.
        if (view instanceof TextView && view.isShown() && "进入".contentEquals(((TextView) view).getText())) {
            System.out.println("(tap 进入)");
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tapEnter(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void print(View view) {
        // An invisible or gone view prints nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
