/*
 * Tests the merchant bridge's wechatPay and riskInfo flows, both of which ask for permissions
 * before doing their work. Each test opens an order page in mode 2 and takes the "merchant"
 * interface. It makes the call, then answers the permission request by granting in the shadow
 * application and calling onRequestPermissionsResult with the matching code. wechatPay ends by
 * loading the wechat result page, which resultPage waits for. riskInfo ends by evaluating
 * riskInfoResult with serial, MAC address, model and the geocoded place, and PayGateway.markPaid
 * decides whether an order id is reported as paid.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.quarilix.lianjinapp.comm.AndroidMerchantInterface;
import com.quarilix.lianjinapp.comm.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import server.PayGateway;

/** The merchant bridge's wechatPay and riskInfo, with the permission answers the system gives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayRiskTest.BeijingGeocoder.class)
public class PayRiskTest {

    /** The geocoder: every place is in 北京市 朝阳区. */
    @Implements(Geocoder.class)
    public static class BeijingGeocoder {
        /**
         * Through the Config annotation, this replaces Geocoder lookups for every test in the
         * class, so the place never depends on the coordinates.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Only locality and sub-locality are set; riskInfo joins them with a space.
            Address address = new Address(Locale.CHINA);
            address.setLocality("北京市");
            address.setSubLocality("朝阳区");
            return Collections.singletonList(address);
        }
    }

    private String base;
    private Activity activity;
    private WebView web;
    private AndroidMerchantInterface merchant;

    @Before
    public void openPage() {
        base = AppTestSupport.startServer();
        activity = MerchantPageTest.open("isRedirect", "2", "redirectUrl", "order");
        web = AppTestSupport.webView(activity, R.id.webViewShowId);
        merchant = (AndroidMerchantInterface) shadowOf(web).getJavascriptInterface("merchant");
    }

    /** Waits for the wechat result page and returns its URL. */
    private String resultPage() {
        // Waits on the base-prefixed result page; the about:blank reset after each read keeps the
        // next wait from matching an old page.
        AppTestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(base + "app/wechatResult"));
        String page = shadowOf(web).getLastLoadedUrl();
        web.loadUrl("about:blank");
        return page;
    }

    @Test
    public void unpaidThenPaidOrder() throws Exception {
        merchant.wechatPay("wx-unpaid-1");
        // The wechatPay request uses code 13, and the test grants exactly what was asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(13, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(13, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // code=01 with no content means an unpaid order.
        assertEquals(base + "app/wechatResult?code=01", resultPage());

        // Marking the order paid first makes the second payment report code 00 with content.
        PayGateway.markPaid("wx-paid-2");
        merchant.wechatPay("wx-paid-2");
        String page = resultPage();
        String prefix = base + "app/wechatResult?code=00&content=";
        assertEquals(prefix, page.substring(0, prefix.length()));
        // The content parameter is URL-encoded JSON; it echoes the prepay id and reports
        // result_pay SUCCESS.
        JSONObject reply = new JSONObject(URLDecoder.decode(page.substring(prefix.length()), "utf-8"));
        assertEquals("wx-paid-2", reply.getString("prepay_id"));
        assertEquals("SUCCESS", reply.getString("result_pay"));
    }

    @Test
    public void phoneStateDenied() {
        merchant.wechatPay("wx-paid-3");
        // A denial shows a toast and loads no result page, so the WebView keeps its first URL.
        activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("调取通讯录权限失败", ShadowToast.getTextOfLatestToast());
        assertEquals(base + "app/merchant?redirectUrl=order", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void riskInfoWithLocationPermission() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.92);
        here.setLongitude(116.46);
        // Sets the last known network location, which the geocoder shadow then turns into the
        // place.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        merchant.riskInfo();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // riskInfo asks for two permissions under code 66, hence two grant results.
        assertEquals(66, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(66, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("riskInfoResult('" + Build.SERIAL + "','" + DeviceInfo.getMacAddress() + "','" + Build.MODEL
                + "','北京市 朝阳区')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void riskInfoWithoutLocation() {
        merchant.riskInfo();
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(66, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the denial no riskInfoResult is evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("调取位置信息失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // granted, but no location known yet: no province
        shadowOf(activity.getApplication()).grantPermissions(perms);
        merchant.riskInfo();
        shadowOf(Looper.getMainLooper()).idle();
        // With no known location the place argument is an empty string.
        assertEquals("riskInfoResult('" + Build.SERIAL + "','" + DeviceInfo.getMacAddress() + "','" + Build.MODEL
                + "','')", shadowOf(web).getLastEvaluatedJavascript());
    }
}
