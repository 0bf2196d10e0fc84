/*
 * Covers how MerchantActivity picks the URL it loads from its intent extras, and how it answers
 * back keys, the WebView's file chooser and js prompt, and results from scanners and other
 * screens. The static helpers are shared with the other tests in the package. open builds the
 * activity from key, value pairs, web finds its WebView, and url reads the WebView's last loaded
 * URL. video registers metadata and frames with Robolectric's media retriever for a file path, so
 * code that reads a recorded video finds one.
 */
package com.quarilix.lianjinapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quarilix.lianjinapp.activity.MerchantActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The merchant page's target URL, back buttons, file chooser, js prompt and activity results. */
@RunWith(RobolectricTestRunner.class)
public class MerchantPageTest {

    private String base;

    @Before
    public void setUp() {
        base = AppTestSupport.startServer();
    }

    /**
     * Extras come in pairs, key first; an odd count reads past the array's end and throws.
     */
    static MerchantActivity open(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MerchantActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup runs create, start and resume, so the page's first load has already happened when
        // this returns.
        return Robolectric.buildActivity(MerchantActivity.class, intent).setup().get();
    }

    static WebView web(Activity activity) {
        return AppTestSupport.webView(activity, R.id.webViewShowId);
    }

    static String url(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** A recorded video as the media retriever sees it: 320x240, 1 s, frames for the cover and the thumbnail. */
    static String video(String name) {
        // No file is written; the retriever shadow matches metadata and frames by this path.
        String mp4 = new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getAbsolutePath();
        DataSource source = DataSource.toDataSource(mp4);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // Duration is in milliseconds, so the video lasts 1 s.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Frame times are in microseconds: one frame at 1 and one at 500000, half a second in.
        ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(source, 500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return mp4;
    }

    @Test
    public void targetUrlPerMode() {
        String mp4 = video("rec.mp4");
        assertEquals(base + "app/pointDesc", url(open("isRedirect", "1", "redirectUrl", base + "app/pointDesc")));
        // For publishShortVideo the video path becomes a JPEG data URL, percent-encoded so
        // "data:image/jpeg;base64," reads data%3Aimage%2Fjpeg%3Bbase64%2C. Only the prefix is
        // compared because the Base64 part depends on the frame image.
        assertTrue(url(open("isRedirect", "2", "redirectUrl", "publishShortVideo", "otherParams", mp4))
                .startsWith(base + "app/merchant?redirectUrl=publishShortVideo&otherParams=data%3Aimage%2Fjpeg%3Bbase64%2C"));
        // Other otherParams are encoded as plain text: "a b+c" becomes a%20b%2Bc, with the space
        // as %20 rather than +.
        assertEquals(base + "app/merchant?redirectUrl=app/shortVideo&otherParams=a%20b%2Bc",
                url(open("isRedirect", "2", "redirectUrl", "app/shortVideo", "otherParams", "a b+c")));
        // Mode 3 passes videoId; with no isRedirect at all, productId is used instead.
        assertEquals(base + "app/merchant?videoId=v2", url(open("isRedirect", "3", "videoId", "v2")));
        MerchantActivity product = open("productId", "p9");
        assertEquals(base + "app/merchant?productId=p9", url(product));
        // The product page's WebView refuses mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(product).getSettings().getMixedContentMode());
        // mistake: mode 2 with no otherParams leaves them out
        assertEquals(base + "app/merchant?redirectUrl=app/shortVideo", url(open("isRedirect", "2", "redirectUrl", "app/shortVideo")));
    }

    @Test
    public void backButtons() {
        MerchantActivity a = open("productId", "p1");
        // Two history entries, the loaded page and a second page, give the first tap something to
        // go back to.
        shadowOf(web(a)).pushEntryToHistory(url(a));
        shadowOf(web(a)).pushEntryToHistory(base + "app/merchant?page=2");
        a.findViewById(R.id.backHistoryId).performClick();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With one entry left there is nothing to go back to, so the same button finishes the
        // page.
        a.findViewById(R.id.backHistoryId).performClick();
        assertTrue(a.isFinishing());
        MerchantActivity b = open("productId", "p1");
        // The home button finishes the page straight away, whatever the history holds.
        b.findViewById(R.id.backHomeId).performClick();
        assertTrue(b.isFinishing());
        MerchantActivity c = open("productId", "p1");
        // Keys other than back return false, leaving them to the system, and the page stays open.
        assertFalse(c.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(c.isFinishing());
        // Back with no history finishes the page.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(c.isFinishing());
    }

    @Test
    public void fileChooserResults() {
        MerchantActivity a = open("productId", "p1");
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        // One-element arrays let the anonymous callback and the lambda below store values that the
        // test then reads.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        };
        Uri photo = Uri.parse("content://media/1");
        // Even with null chooser params, the activity starts a chooser intent and waits for its
        // result.
        chrome.onShowFileChooser(web(a), callback, null);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picked item's data URI reaches the callback wrapped in a one-element array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, got[0]);
        // cancelled: the page gets null
        chrome.onShowFileChooser(web(a), callback, null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void jsPromptCopiesCardNum() {
        MerchantActivity a = open("productId", "p1");
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        final String[] confirmed = new String[1];
        // The lambda runs when the handler confirms the prompt and records the string it confirmed
        // with.
        JsPromptResult result = new JsPromptResult(r -> confirmed[0] = ((JsPromptResult) r).getStringResult());
        assertTrue(chrome.onJsPrompt(web(a), base, "js://webview?cardNum=6222020000001234", "", result));
        ClipboardManager cmb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("6222020000001234", cmb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("js调用了Android的方法成功啦", confirmed[0]);
        // another js:// authority is swallowed, the clipboard stays
        assertTrue(chrome.onJsPrompt(web(a), base, "js://other?cardNum=1", "", result));
        assertEquals("6222020000001234", cmb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void activityResults() {
        MerchantActivity a = open("productId", "p1");
        // side 0 with a card image and a portrait is the front of the card.
        Intent front = new Intent().putExtra("idcardImg", new byte[]{1, 2}).putExtra("portraitImg", new byte[]{3}).putExtra("side", 0);
        shadowOf(a).callOnActivityResult(1000, Activity.RESULT_OK, front);
        // Byte arrays reach the page as Base64 with a trailing line break: {1, 2} becomes AQI= and
        // {3} becomes Aw==, card image first, then portrait.
        assertEquals("javascript:uploadIdCardFontCallback('AQI=\n','Aw==\n')", url(a));
        // No log line may contain the encoded card image.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains("AQI="));
        }
        // side 1 sends only the card image, to the back callback.
        shadowOf(a).callOnActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("idcardImg", new byte[]{1, 2}).putExtra("side", 1));
        assertEquals("javascript:uploadIdCardBackCallback('AQI=\n')", url(a));
        Intent face = new Intent().putExtra("image_best", new byte[]{1}).putExtra("image_env", new byte[]{2}).putExtra("delta", "d1");
        // Code 1001 carries the face check: best image, environment image, then the delta string,
        // in that order.
        shadowOf(a).callOnActivityResult(1001, Activity.RESULT_OK, face);
        assertEquals("javascript:megliveCallback('AQ==\n','Ag==\n','d1')", url(a));
        // mistake: screens closed with no result
        shadowOf(a).callOnActivityResult(3001, Activity.RESULT_CANCELED, null);
        shadowOf(a).callOnActivityResult(9555, Activity.RESULT_CANCELED, null);
        // Neither 3001 nor an unknown request code without data starts another activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        // mistake: a cancelled scan
        shadowOf(a).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        // A cancelled 1001 shows a toast and loads nothing, so the last URL is still the earlier
        // face callback.
        assertEquals("摄像头权限未开启", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:megliveCallback('AQ==\n','Ag==\n','d1')", url(a));
    }
}
