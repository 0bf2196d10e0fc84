/*
 * Checks the navigation, analytics and share calls the merchant page makes through its "merchant"
 * JavaScript interface. Each test opens MerchantActivity with MerchantPageTest.open against the
 * local server and pulls the interface with bridge. It calls the interface, then reads what the
 * activity started, finished or evaluated in its WebView. next builds the MerchantActivity that a
 * finance call started, so its loaded URL can be compared. The analytics test reads
 * MobclickAgent's list of recorded events, and relies on AppTestSupport.login setting the user id
 * the events carry.
 */
package com.quarilix.lianjinapp;

import static com.quarilix.lianjinapp.MerchantPageTest.open;
import static com.quarilix.lianjinapp.MerchantPageTest.url;
import static com.quarilix.lianjinapp.MerchantPageTest.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quarilix.lianjinapp.activity.MainActivity;
import com.quarilix.lianjinapp.activity.MerchantActivity;
import com.quarilix.lianjinapp.activity.OtherWebViewActivity;
import com.quarilix.lianjinapp.activity.ShortVideoActivity;
import com.quarilix.lianjinapp.comm.AndroidMerchantInterface;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The "merchant" bridge's navigation and events, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class MerchantBridgeTest {

    private String base;

    @Before
    public void setUp() {
        base = AppTestSupport.startServer();
    }

    /**
     * Returns the object the activity registered under "merchant", the name the page's scripts
     * call.
     */
    private static AndroidMerchantInterface bridge(Activity a) {
        return (AndroidMerchantInterface) shadowOf(web(a)).getJavascriptInterface("merchant");
    }

    @Test
    public void leavesThePage() {
        MerchantActivity a = open("productId", "p1");
        bridge(a).returnOwn();
        Intent own = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), own.getComponent().getClassName());
        // The page returns to MainActivity with menu index 5 and finishes itself.
        assertEquals(5, own.getIntExtra("menuIndex", 0));
        assertTrue(a.isFinishing());

        MerchantActivity b = open("productId", "p1");
        bridge(b).returnShortVideo();
        assertEquals(ShortVideoActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());

        MerchantActivity c = open("productId", "p1");
        bridge(c).toBack();
        assertTrue(c.isFinishing());
    }

    @Test
    public void financePagesOpenTheirUrls() {
        MerchantActivity a = open("productId", "p1");
        // A full URL is loaded as given, in a new MerchantActivity.
        bridge(a).toFinanceRedirect(base + "app/loan");
        assertEquals(base + "app/loan", url(next(a)));
        // A relative path becomes the redirectUrl parameter of app/merchant.
        bridge(a).toFinanceCurrent("app/card");
        assertEquals(base + "app/merchant?redirectUrl=app/card", url(next(a)));
        // A bare id becomes the productId parameter; in none of the three cases does the calling
        // page finish.
        bridge(a).toFinanceLocal("k7");
        assertEquals(base + "app/merchant?productId=k7", url(next(a)));
        assertFalse(a.isFinishing());
    }

    private static Activity next(Activity a) {
        // Building the started intent into a real activity runs its onCreate, which loads the URL
        // that url then reads.
        return Robolectric.buildActivity(MerchantActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    @Test
    public void platformPageHandsBackTheProduct() {
        MerchantActivity a = open("productId", "p1");
        bridge(a).selectPlatformUrl("app/platform");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(OtherWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(base + "app/platform", started.intent.getStringExtra("url"));
        // 3001 is the request code whose results the activity turns into a page call below.
        assertEquals(3001, started.requestCode);
        // mistake: no merchant name, nothing is handed to the page
        shadowOf(a).receiveResult(started.intent, 3002, new Intent().putExtra("productUrl", base + "app/product?id=7"));
        assertNull(shadowOf(web(a)).getLastEvaluatedJavascript());
        // With both extras present the page gets publishProductUrl with the URL first and the name
        // second. OtherWebTest gets the same call with result code 3002, so the merchant name, not
        // the result code, decides whether the call is made.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("productUrl", base + "app/product?id=7").putExtra("merchantName", "小店"));
        assertEquals("publishProductUrl('" + base + "app/product?id=7','小店')", shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void eventsAndShare() {
        MerchantActivity a = open("productId", "p1");
        AppTestSupport.login("13800000001");
        bridge(a).toUM("merchant_buy");
        // Logging out before the second event shows that the userId parameter becomes an empty
        // string rather than being left out.
        AppTestSupport.login(null);
        bridge(a).toUM("merchant_view");
        // The two newest entries are read from the end of the list, since other tests may have
        // recorded events before these.
        MobclickAgent.Event buy = MobclickAgent.events.get(MobclickAgent.events.size() - 2);
        MobclickAgent.Event view = MobclickAgent.events.get(MobclickAgent.events.size() - 1);
        assertEquals("merchant_buy", buy.id);
        assertEquals("13800000001", buy.params.get("userId"));
        assertEquals("merchant_view", view.id);
        assertEquals("", view.params.get("userId"));

        // Arguments are title, text, image URL and page URL; only the subject and text of the
        // wrapped send intent are checked.
        bridge(a).toShare("好店", "快来看", base + "media/a.png", base + "app/merchant?productId=p1");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("好店", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the body text, a space, then the page URL.
        assertEquals("快来看 " + base + "app/merchant?productId=p1", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
