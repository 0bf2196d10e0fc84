/*
 * Follows a product pick from the merchant page through OtherWebViewActivity and back.
 * selectPlatform opens the merchant page, calls selectPlatformUrl and returns the request that
 * call started. Each test builds OtherWebViewActivity from that intent, drives its buttons, and
 * hands its result back to the merchant activity with receiveResult. The copy button needs both
 * the page's current URL, which is known only after onPageFinished, and the merchant name the page
 * reports through its "other" interface. A guide laid over the content appears only on the first
 * open, which the content frame's child count shows.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quarilix.lianjinapp.activity.MerchantActivity;
import com.quarilix.lianjinapp.activity.OtherWebViewActivity;
import com.quarilix.lianjinapp.comm.AndroidMerchantInterface;
import com.quarilix.lianjinapp.comm.MerchantNameInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The merchant page's selectPlatformUrl opens OtherWebViewActivity, whose copy button hands the product back. */
@RunWith(RobolectricTestRunner.class)
public class OtherWebTest {

    /**
     * Set by selectPlatform; used later to deliver the other screen's result and to read the
     * script it evaluated.
     */
    private MerchantActivity merchant;
    private WebView merchantWeb;

    /** Opens the merchant page and calls merchant.selectPlatformUrl as it would; returns the started request. */
    private ShadowActivity.IntentForResult selectPlatform() {
        AppTestSupport.startServer();
        merchant = Robolectric.buildActivity(MerchantActivity.class,
                new Intent().putExtra("isRedirect", "2").putExtra("redirectUrl", "app/publishVideo")).setup().get();
        merchantWeb = AppTestSupport.webView(merchant, R.id.webViewShowId);
        ((AndroidMerchantInterface) shadowOf(merchantWeb).getJavascriptInterface("merchant")).selectPlatformUrl("app/platform");
        ShadowActivity.IntentForResult started = shadowOf(merchant).getNextStartedActivityForResult();
        // Class name and request code are compared as one string, so a failure shows both.
        assertEquals(OtherWebViewActivity.class.getName() + "|3001", started.intent.getComponent().getClassName() + "|" + started.requestCode);
        return started;
    }

    /**
     * While the guide is shown, the content frame holds the layout plus the guide view.
     */
    private static ViewGroup content(OtherWebViewActivity o) {
        return o.findViewById(android.R.id.content);
    }

    @Test
    public void copiedProductUrlReachesMerchantPage() {
        ShadowActivity.IntentForResult started = selectPlatform();
        // The expected address is the relative path passed to selectPlatformUrl, joined to the
        // server base.
        String url = AppTestSupport.startServer() + "app/platform";
        OtherWebViewActivity other = Robolectric.buildActivity(OtherWebViewActivity.class, started.intent).setup().get();
        WebView web = AppTestSupport.webView(other, R.id.otherWebViewShowId);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(2, content(other).getChildCount()); // the guide over the page
        ((MerchantNameInterface) shadowOf(web).getJavascriptInterface("other")).toPlatformUrl("小吃货旗舰店");

        // no page finished yet: no current URL
        other.findViewById(R.id.copyButtonId).performClick();
        assertEquals("未获取到当前商品链接", ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());

        // onPageFinished records the current URL, the value the copy button reads.
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "/p9");
        other.findViewById(R.id.copyButtonId).performClick();
        assertTrue(other.isFinishing());
        Intent result = shadowOf(other).getResultIntent();
        // The copy result uses code 3002 and carries the URL and merchant name as extras.
        assertEquals(3002, shadowOf(other).getResultCode());
        assertEquals(url + "/p9|小吃货旗舰店", result.getStringExtra("productUrl") + "|" + result.getStringExtra("merchantName"));

        shadowOf(merchant).receiveResult(started.intent, 3002, result);
        // The merchant page turns that result into a publishProductUrl call with the URL, then the
        // name.
        assertEquals("publishProductUrl('" + url + "/p9','小吃货旗舰店')", shadowOf(merchantWeb).getLastEvaluatedJavascript());

        // the guide is shown once
        OtherWebViewActivity again = Robolectric.buildActivity(OtherWebViewActivity.class, started.intent).setup().get();
        assertEquals(1, content(again).getChildCount());
    }

    @Test
    public void backHomeReturnsNothingToPublish() {
        ShadowActivity.IntentForResult started = selectPlatform();
        OtherWebViewActivity other = Robolectric.buildActivity(OtherWebViewActivity.class, started.intent).setup().get();
        // The volume key is ignored and the screen stays open.
        other.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(other.isFinishing());
        // The home button also ends with 3002, but its result makes the merchant page evaluate
        // nothing.
        other.findViewById(R.id.otherBackHomeId).performClick();
        assertEquals(3002, shadowOf(other).getResultCode());
        shadowOf(merchant).receiveResult(started.intent, 3002, shadowOf(other).getResultIntent());
        assertNull(shadowOf(merchantWeb).getLastEvaluatedJavascript());
    }
}
