/*
 * Sets cookies on the login URL through the WebView CookieManager. It checks that
 * CookieUtils.getMobileFromCookie picks lj_mobile out from among other cookies, and that it
 * returns an empty string when lj_mobile is missing or has no value.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.webkit.CookieManager;

import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.CookieUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CookieUtils.getMobileFromCookie reads lj_mobile from the login URL's cookies. */
@RunWith(RobolectricTestRunner.class)
public class CookieTest {

    @Test
    public void mobileFromLoginCookie() {
        Context context = RuntimeEnvironment.getApplication();
        AppTestSupport.login("13800138001");
        // A second cookie sits beside lj_mobile, so the reader has to pick its cookie out of
        // several.
        CookieManager.getInstance().setCookie(ApiUrls.getLoginAjaxUrl(), "sid=a1b2");
        assertEquals("13800138001", CookieUtils.getMobileFromCookie(context));

        // Logging out clears every cookie, so only sid remains and no lj_mobile is left.
        AppTestSupport.login(null);
        CookieManager.getInstance().setCookie(ApiUrls.getLoginAjaxUrl(), "sid=a1b2");
        assertEquals("", CookieUtils.getMobileFromCookie(context));
        // An lj_mobile cookie with an empty value reads the same as no cookie at all.
        CookieManager.getInstance().setCookie(ApiUrls.getLoginAjaxUrl(), "lj_mobile=");
        assertEquals("", CookieUtils.getMobileFromCookie(context));
    }
}
