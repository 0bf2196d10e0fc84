/*
 * Builds MainActivity under Robolectric with the local test server running and checks its bottom
 * tabs and its "android" bridge. assertTab checks one tab's whole state at once: the WebView's
 * last URL, the title, and the highlight color on exactly the selected tab. The tab test also
 * fires the WebView client's page callbacks by hand. The bridge test calls each bridge method and
 * reads the started activity's intent through next.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarilix.lianjinapp.activity.MainActivity;
import com.quarilix.lianjinapp.activity.MerchantActivity;
import com.quarilix.lianjinapp.activity.SingleShortVideoActivity;
import com.quarilix.lianjinapp.comm.AndroidInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's web tabs and its "android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

    /**
     * A tab passes only if its menu item has color_dd3c5a and the other two have color_888888, so
     * a tab left highlighted after a switch fails.
     */
    private static void assertTab(MainActivity a, String url, String name, int selectedId) {
        assertEquals(url, shadowOf(AppTestSupport.webView(a, R.id.webViewParentId)).getLastLoadedUrl());
        assertEquals(name, ((TextView) a.findViewById(R.id.mainTitleId)).getText().toString());
        for (int id : new int[]{R.id.shopMenuId, R.id.financeMenuId, R.id.ownMenuId}) {
            int color = a.getResources().getColor(id == selectedId ? R.color.color_dd3c5a : R.color.color_888888);
            assertEquals(color, ((TextView) a.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void tabsLoadTheirPagesInOneWebView() {
        String base = AppTestSupport.startServer();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = AppTestSupport.webView(a, R.id.webViewParentId);
        // The shop tab is the one selected on start.
        assertTab(a, base + "app/home", "商城", R.id.shopMenuId);

        a.findViewById(R.id.financeMenuId).performClick();
        assertTab(a, base + "app/finance", "金融", R.id.financeMenuId);
        // the page's title (the WebView reports its URL here) replaces the tab name, cut to 6 + "..."
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "app/finance");
        // Any base URL's first six characters are "http:/", so the title is always "http:/...".
        assertEquals("http:/...", ((TextView) a.findViewById(R.id.mainTitleId)).getText().toString());
        // a page with no title (a web view that loaded nothing) leaves the title empty
        shadowOf(web).getWebViewClient().onPageFinished(new WebView(a), "about:blank");
        assertEquals("", ((TextView) a.findViewById(R.id.mainTitleId)).getText().toString());

        a.findViewById(R.id.ownMenuId).performClick();
        assertTab(a, base + "app/own", "我的", R.id.ownMenuId);
        a.findViewById(R.id.shopMenuId).performClick();
        assertTab(a, base + "app/home", "商城", R.id.shopMenuId);
        // Every tab switch reuses this one WebView instead of making one per tab.
        assertSame(web, AppTestSupport.webView(a, R.id.webViewParentId));

        // offline: a page start only shows the hint
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Network state is read when the page starts, so clearing it just before is enough to get
        // the toast.
        shadowOf(web).getWebViewClient().onPageStarted(web, base + "app/home", null);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the next started intent off Robolectric's queue, so successive calls read the starts
     * in order; it fails if a different screen was started.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void androidBridgeOpensScreens() {
        AppTestSupport.startServer();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page's scripts reach this bridge under the name "android".
        AndroidInterface android = (AndroidInterface) shadowOf(AppTestSupport.webView(a, R.id.webViewParentId)).getJavascriptInterface("android");

        android.toAndroidMerchant("p7");
        // toAndroidMerchant carries the product id as the "productId" extra.
        assertEquals("p7", next(a, MerchantActivity.class).getStringExtra("productId"));
        android.toRedirectUrl("http://127.0.0.1/shop");
        Intent i = next(a, MerchantActivity.class);
        // A full URL goes with isRedirect "1", while toCurrentUrl below sends a page path with
        // "2"; joining with "|" checks both extras in one assert.
        assertEquals("1|http://127.0.0.1/shop", i.getStringExtra("isRedirect") + "|" + i.getStringExtra("redirectUrl"));
        android.toCurrentUrl("app/pointDesc");
        i = next(a, MerchantActivity.class);
        assertEquals("2|app/pointDesc", i.getStringExtra("isRedirect") + "|" + i.getStringExtra("redirectUrl"));
        android.toPlay("v2");
        // toPlay opens the single-video screen with the id as "videoId".
        assertEquals("v2", next(a, SingleShortVideoActivity.class).getStringExtra("videoId"));
        android.toEdit("app/editVideo", "标题");
        i = next(a, MerchantActivity.class);
        // toEdit sends the same extras as toCurrentUrl and adds the title as "otherParams".
        assertEquals("2|app/editVideo|标题", i.getStringExtra("isRedirect") + "|" + i.getStringExtra("redirectUrl") + "|" + i.getStringExtra("otherParams"));
    }
}
