/*
 * Drives the real-name page's identity calls through the "merchant" JavaScript interface and
 * checks what comes back to the page or the system. Each test opens MerchantActivity in redirect
 * mode 2 against the local server and takes the interface off its WebView. It calls the interface
 * as the page would, then waits for the javascript:operateError(...) URL the activity loads back.
 * pageCall resets the WebView to about:blank after each read, so a later wait can't match an
 * earlier call. The face-check tests grant camera and storage before calling checkMegLive.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.megvii.idcardlib.IDCardScanActivity;
import com.quarilix.lianjinapp.comm.AndroidMerchantInterface;
import com.quarilix.lianjinapp.comm.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The ID card scan and the face check, as the real-name page calls them. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    /**
     * Server base URL from startServer, kept so faceCheckFailures can put AppConfig.baseUrl back
     * after pointing it elsewhere.
     */
    private String base;
    private Activity activity;
    private WebView web;
    private AndroidMerchantInterface merchant;

    @Before
    public void openPage() {
        base = AppTestSupport.startServer();
        // open takes extras as key, value pairs: here isRedirect 2 with redirectUrl realName.
        activity = MerchantPageTest.open("isRedirect", "2", "redirectUrl", "realName");
        web = AppTestSupport.webView(activity, R.id.webViewShowId);
        merchant = (AndroidMerchantInterface) shadowOf(web).getJavascriptInterface("merchant");
    }

    /** Waits for the page to be called with javascript:fn(...) and returns that call. */
    private String pageCall(String fn) {
        // String.valueOf turns a not-yet-loaded null URL into the text "null", so the prefix test
        // returns false instead of throwing.
        AppTestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:" + fn));
        String call = shadowOf(web).getLastLoadedUrl();
        // Because of this reset, two identical errors in a row each need a fresh load before they
        // are seen.
        web.loadUrl("about:blank");
        return call;
    }

    @Test
    public void idCardScanIsRefusedWithoutLicence() {
        merchant.uploadIdCardFont();
        assertEquals("javascript:operateError('联网授权失败！请检查网络或找服务商')", pageCall("operateError"));
        merchant.uploadIdCardBack();
        assertEquals("javascript:operateError('联网授权失败！请检查网络或找服务商')", pageCall("operateError"));
        // After uploadIdCardBack, getIdType reports 1, the same value the scan intent carries as
        // "side" in cameraAnswerForTheScan.
        assertEquals(1, merchant.getIdType());
    }

    @Test
    public void cameraAnswerForTheScan() {
        merchant.uploadIdCardBack();
        pageCall("operateError");
        String[] camera = {Manifest.permission.CAMERA};
        // Request code 10 is answered for the scan's camera request; a denial only shows a toast
        // and starts no activity.
        activity.onRequestPermissionsResult(10, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("调取摄像头权限失败", ShadowToast.getTextOfLatestToast());

        // The permission is granted in the shadow application as well as in the callback, so any
        // recheck inside the handler also passes.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        activity.onRequestPermissionsResult(10, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper runs work the permission handler posted before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IDCardScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // 1000 is the request code that MerchantPageTest.activityResults feeds back with scan
        // data.
        assertEquals(1000, scan.requestCode);
        assertEquals(1, scan.intent.getIntExtra("side", -1));
    }

    @Test
    public void faceCheckEndsWithTheServersVerifyDesc() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        merchant.checkMegLive("张三", "110101199001011234");
        // The expected call wraps the message in double quotes, unlike the single-quoted
        // fixed-text errors.
        assertEquals("javascript:operateError(\"人脸比对服务不可用\")", pageCall("operateError"));
    }

    @Test
    public void faceCheckFailures() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty name makes the token step fail, so signing is never reached.
        merchant.checkMegLive("", "110101199001011234");
        assertEquals("javascript:operateError('获取BizToken失败')", pageCall("operateError"));

        // Nothing listens on loopback port 1, so the signing request fails. AppConfig.baseUrl is a
        // static field shared by all tests, which is why the finally block restores it.
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        try {
            merchant.checkMegLive("张三", "110101199001011234");
            assertEquals("javascript:operateError('签名异常')", pageCall("operateError"));
        } finally {
            AppConfig.baseUrl = base;
        }
    }
}
