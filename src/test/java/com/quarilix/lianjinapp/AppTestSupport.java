/*
 * Static helpers shared by the app's Robolectric tests. startServer points AppConfig.baseUrl and
 * the payment SDK's EncodedConfig at the local AppServer, so it must run before an activity is
 * built. login sets the cookie the app reads to decide who is signed in. waitFor polls the main
 * looper, because replies arrive on background threads and are posted back to it.
 */
package com.quarilix.lianjinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.garvira.pay.config.EncodedConfig;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.AppConfig;

import java.util.function.BooleanSupplier;

import server.AppServer;
import server.PayGateway;

/** What the tests share: the server stand-in, the login cookie, and waiting for replies. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the server stand-in (once) and points the app's base URL and the payment SDK's gateway settings at it. */
    public static String startServer() {
        // The URL returned by AppServer.start becomes the base for the app's requests and for the
        // pay URL built next.
        AppConfig.baseUrl = AppServer.start();
        EncodedConfig.payUrl = AppConfig.baseUrl + "pay/";
        EncodedConfig.payPublicKey = PayGateway.publicKey();
        return AppConfig.baseUrl;
    }

    /** Logs in as the web pages do: the lj_mobile cookie on the login URL; null logs out. */
    public static void login(String mobile) {
        // Clearing every cookie first keeps one test's login from carrying into the next; the null
        // callback means no completion is awaited.
        CookieManager.getInstance().removeAllCookies(null);
        if (mobile != null) {
            CookieManager.getInstance().setCookie(ApiUrls.getLoginAjaxUrl(), "lj_mobile=" + mobile);
        }
    }

    /** The web view that AgentWeb put into the given parent. */
    public static WebView webView(Activity activity, int parentId) {
        // Goes from the parent to its first child, then to that child's first child. The casts
        // fail if that nesting changes.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(parentId)).getChildAt(0)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads; 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Posted tasks run before each check. Because the deadline is tested only after the
            // check, a condition that is met on the last pass still wins.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                // The 20 ms pause lets background threads progress between passes instead of
                // spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
