/*
 * Calls the merchant bridge's shortVideoUpload straight from the test and checks the publishResult
 * call it sends back to the WebView. Each test starts the local test server and opens the merchant
 * screen on publishShortVideo. record saves a small video and cover in the cache folder under the
 * path keys the upload reads. publishResult waits for the result URL, returns its code, video id
 * and message, and blanks the page for the next wait.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.quarilix.lianjinapp.comm.AndroidMerchantInterface;
import com.quarilix.lianjinapp.comm.AppConfig;
import com.quarilix.lianjinapp.comm.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The merchant bridge's shortVideoUpload as the publish page calls it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * URL of the local test server, joined directly with paths such as media/piano.wav; the
     * offline case puts it back into AppConfig.baseUrl.
     */
    private String base;
    private Activity activity;
    private WebView web;
    private AndroidMerchantInterface merchant;

    @Before
    public void openPublishPage() {
        base = AppTestSupport.startServer();
        // The same isRedirect "2" plus page path that the android bridge's toCurrentUrl sends, so
        // this opens the merchant screen on the publish page.
        activity = MerchantPageTest.open("isRedirect", "2", "redirectUrl", "publishShortVideo");
        web = AppTestSupport.webView(activity, R.id.webViewShowId);
        merchant = (AndroidMerchantInterface) shadowOf(web).getJavascriptInterface("merchant");
    }

    /** A recorded video and its cover, where the music list's result stores their paths. */
    private File record(String name) throws Exception {
        // Distinct text per name lets the stored copy be compared byte for byte with this
        // recording.
        File video = new File(activity.getCacheDir(), name + ".mp4");
        Files.write(video.toPath(), ("video " + name).getBytes());
        File cover = new File(activity.getCacheDir(), name + ".jpg");
        Files.write(cover.toPath(), ("cover " + name).getBytes());
        SpUtils.putString(activity, "short_video_path", video.getPath());
        SpUtils.putString(activity, "short_image_path", cover.getPath());
        return video;
    }

    /** Waits for the page's publishResult call and returns its three arguments. */
    private String[] publishResult() {
        // String.valueOf turns a null URL (nothing loaded yet) into "null", so the check keeps
        // waiting instead of throwing.
        AppTestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:publishResult"));
        // Greedy groups for the three quoted arguments; e.g.
        // javascript:publishResult("101","abc","成功") gives {"101", "abc", "成功"}.
        Matcher m = Pattern.compile("javascript:publishResult\\(\"(.*)\",\"(.*)\",\"(.*)\"\\)").matcher(shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl(), m.matches());
        // Clearing the last loaded URL keeps the next call of this helper from matching the result
        // it just read; the upload loop calls it three times.
        web.loadUrl("about:blank");
        return new String[]{m.group(1), m.group(2), m.group(3)};
    }

    @Test
    public void uploadsWithAndWithoutMusic() throws Exception {
        AppTestSupport.login("13800138001");
        // a music file that fails to download: the video is published without it
        for (String bgm : new String[]{base + "media/piano.wav", base + "media/none.mp3", ""}) {
            // Both music cases reuse the name "music", which works because each upload removes the
            // recording, as checked at the end of the loop.
            File video = record(bgm.isEmpty() ? "plain" : "music");
            // Read before the upload, because the upload removes the file.
            byte[] recorded = Files.readAllBytes(video.toPath());
            merchant.shortVideoUpload("火锅探店", bgm);
            String[] result = publishResult();
            // "101" is success; result[1] is the new video id, which names both stored files.
            assertEquals("101", result[0]);
            assertEquals("成功", result[2]);
            File stored = new File(activity.getFilesDir(), "vod-store/" + result[1] + ".mp4");
            // Even with music, the stored video matches the recording byte for byte.
            assertArrayEquals(recorded, Files.readAllBytes(stored.toPath()));
            assertTrue(new File(activity.getFilesDir(), "vod-store/" + result[1] + ".jpg").isFile());
            assertFalse(video.exists());
            // No temporary merge_ files may be left in the cache folder after an upload.
            assertEquals(0, video.getParentFile().list((d, n) -> n.startsWith("merge_")).length);
        }
    }

    @Test
    public void emptyMobileIsRefused() {
        AppTestSupport.login(null);
        merchant.shortVideoUpload("火锅探店", "");
        // The refusal is posted to the main looper, and idling runs it. It arrives through
        // evaluateJavascript with single quotes rather than as a javascript: URL, so publishResult
        // cannot wait for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("publishResult('-1','','手机号为空')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void failedUploadsReportMinusOne() throws Exception {
        AppTestSupport.login("13800138001");
        // nothing recorded yet: the stored paths are empty
        merchant.shortVideoUpload("火锅探店", "");
        String[] noFile = publishResult();
        // Joined so that one assert checks both the code "-1" and the empty video id.
        assertEquals("-1 ", noFile[0] + " " + noFile[1]);
        assertEquals("not a file: ", noFile[2]);

        record("offline");
        // A local address whose connection is refused, so the request fails with a
        // ConnectException.
        AppConfig.baseUrl = "http://127.0.0.1:1/";
        try {
            merchant.shortVideoUpload("火锅探店", "");
            String[] offline = publishResult();
            assertEquals("-1", offline[0]);
            assertTrue(offline[2], offline[2].contains("ConnectException"));
        } finally {
            AppConfig.baseUrl = base;
        }
    }
}
