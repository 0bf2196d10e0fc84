/*
 * Drives the page's android.editHeadImage bridge in MainActivity: pick an image, crop it, save it,
 * upload it with progress, and hand the new URL back to the page. editHeadImage answers the pick
 * and the crop with results, then runs the main looper one task at a time. Along the way it
 * records each distinct JavaScript call the WebView receives, percent('n') steps and at the end
 * chageHeadImageUrl('url'). When logged in, the served URL must return the same bytes as the saved
 * file. When logged out, a failure toast shows and no URL call reaches the page.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.quarilix.lianjinapp.activity.MainActivity;
import com.quarilix.lianjinapp.comm.AndroidInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The page's android.editHeadImage: pick, crop, save, upload with progress, new URL to the page. */
@RunWith(RobolectricTestRunner.class)
public class HeadImageTest {

    /** Calls editHeadImage as the page would and answers the pick (5001) and the crop (5003) as the system would. */
    private static List<String> editHeadImage(MainActivity a, BooleanSupplier done) throws Exception {
        // The WebView is the one the page's bridge object is registered on.
        WebView web = AppTestSupport.webView(a, R.id.webViewParentId);
        ((AndroidInterface) shadowOf(web).getJavascriptInterface("android")).editHeadImage();
        ShadowActivity sa = shadowOf(a);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The picked image comes back as a content URI, which the crop request must then carry as
        // its data.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP|" + image, crop.getAction() + "|" + crop.getData());
        // Opaque random pixels compress poorly, so the upload is large enough to report more than
        // one percent step. The fixed seed 7 makes the image the same on every run.
        Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        Random noise = new Random(7);
        for (int x = 0; x < 150; x++) {
            for (int y = 0; y < 150; y++) {
                photo.setPixel(x, y, 0xff000000 | noise.nextInt());
            }
        }
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // runs the main looper task by task, keeping each JS call the page gets
        List<String> js = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // Running one task at a time matters because the shadow keeps only the last evaluated
        // script. Idling the whole queue would overwrite intermediate percent calls. When the
        // queue is empty, the loop sleeps so the upload thread can post more.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            String last = shadowOf(web).getLastEvaluatedJavascript();
            // A script is added only when it differs from the last one kept, since the same last
            // value stays visible until a new call replaces it.
            if (last != null && (js.isEmpty() || !last.equals(js.get(js.size() - 1)))) {
                js.add(last);
            }
        }
        return js;
    }

    @Test
    public void uploadedImageUrlReachesThePage() throws Exception {
        String base = AppTestSupport.startServer();
        AppTestSupport.login("13800138001");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = AppTestSupport.webView(a, R.id.webViewParentId);
        // String.valueOf turns a null last script into "null", so the check is false until the URL
        // call arrives.
        List<String> js = editHeadImage(a, () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("chageHeadImageUrl"));

        String last = js.remove(js.size() - 1);
        // There must be several progress steps, all in the percent('n') form, and 100 among them.
        assertTrue(js.toString(), js.size() > 1 && js.contains("percent('100')"));
        for (String step : js) {
            assertTrue(step, step.matches("percent\\('\\d+'\\)"));
        }
        // Strips the leading "chageHeadImageUrl('" and the trailing "')", which is two characters,
        // leaving the URL.
        String url = last.substring("chageHeadImageUrl('".length(), last.length() - 2);
        assertTrue(url, url.startsWith(base + "upload/"));
        // Exactly one file named headImage-something is saved in the app's files directory.
        File[] saved = a.getFilesDir().listFiles((d, n) -> n.startsWith("headImage"));
        assertEquals(1, saved.length);
        // Fetching the URL must return the saved file byte for byte, so the upload sent that file
        // unchanged.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(saved[0].toPath()), in.readAllBytes());
        }
    }

    @Test
    public void refusedUploadShowsFailure() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.login(null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any toast ends the wait. Logged out, the upload is refused and the toast must read 上传失败.
        List<String> js = editHeadImage(a, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertFalse(js.toString(), js.toString().contains("chageHeadImageUrl"));
    }
}
