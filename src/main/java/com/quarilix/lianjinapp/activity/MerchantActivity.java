/*
 * Shows a web page in an AgentWeb WebView and connects that page to native features. The page URL
 * is chosen from intent extras. onCreate must run its steps in order: views are inflated, the
 * extras and the context field are read, the video upload client is created and initialized, and
 * only then is the WebView built. That last step hands the upload client to the JavaScript bridge
 * object registered as "merchant". Pages started from the web page (file pickers, ID card and face
 * capture, video recording, music choice) report back through onActivityResult, which pushes the
 * results into the page as JavaScript calls. Permission results resume the matching action on the
 * bridge object.
 */
package com.quarilix.lianjinapp.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClient;
import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClientImpl;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.comm.ActivityStack;
import com.quarilix.lianjinapp.comm.AndroidMerchantInterface;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.ImageUtils;
import com.quarilix.lianjinapp.comm.NetworkUtils;
import com.quarilix.lianjinapp.comm.SpUtils;
import com.quarilix.lianjinapp.comm.ToastUtils;
import com.quarilix.lianjinapp.comm.VideoRecordUtils;

public class MerchantActivity extends HygBaseActivity {

    private View rootView;
    private View webViewContainer;

    private AgentWeb agentWeb;

    private String title;
    private String productId;
    private String videoId;
    private String isRedirect;
    private String redirectUrl;
    private String otherParams;
    private String musicName;
    private String musicUrl;
    /**
     * Set to this in readIntentExtras, so it stays null until that method runs; onCreate therefore
     * creates the upload client only after reading the extras.
     */
    private Context context;
    /**
     * The URL built by setupWebView from the extras; onResume checks it again to decide whether to
     * reload.
     */
    private String targetUrl;

    private ImageView backHomeButton;
    private ImageView backHistoryButton;
    private TextView titleView;

    /**
     * Single-URI callback saved by openFileChooser; it is answered and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri> fileCallback;

    AndroidMerchantInterface merchantInterface;
    VODSVideoUploadClient videoUploadClient;

    /**
     * Multi-URI callback saved by onShowFileChooser; handleFileChooserResult answers and clears
     * it.
     */
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Both file choosers start their picker with this code, so onActivityResult can send the
     * result to whichever callback is waiting.
     */
    private int fileChooserRequestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().pushActivity(this);
        initViews();
        readIntentExtras();
        // context must already be set here, which is why readIntentExtras runs before this line.
        videoUploadClient = new VODSVideoUploadClientImpl(context);
        videoUploadClient.init();
        setupWebView();
        setupListeners();
    }

    @Override
    protected void onPause() {
        agentWeb.getWebCreator().getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        agentWeb.getWebCreator().getWebView().onResume();
        // Only a target ending in "app/finance" is reloaded. This also happens on the first resume
        // right after onCreate, so that page refreshes every time the user returns to it.
        if (!TextUtils.isEmpty(targetUrl) && targetUrl.endsWith("app/finance")) {
            agentWeb.getUrlLoader().loadUrl(targetUrl);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // agentWeb is built in setupWebView, so it is checked before the WebView lifecycle is
        // ended.
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onDestroy();
        }
        // Releases the upload client that onCreate initialized; the bridge object holds the same
        // instance.
        videoUploadClient.release();
        super.onDestroy();
    }

    private void initViews() {
        // The inflated root is not made the content view until the end of setupWebView, after the
        // WebView has been attached to its container.
        rootView = View.inflate(this, R.layout.activity_merchant, null);
        webViewContainer = rootView.findViewById(R.id.webViewShowId);
        backHomeButton = rootView.findViewById(R.id.backHomeId);
        backHistoryButton = rootView.findViewById(R.id.backHistoryId);
        titleView = rootView.findViewById(R.id.merchantTitleId);
    }

    public void readIntentExtras() {
        context = this;
        Intent intent = getIntent();
        // The title starts empty; onPageFinished later replaces it with the page's own title.
        this.title = "";
        this.productId = intent.getStringExtra("productId");
        this.videoId = intent.getStringExtra("videoId");
        this.isRedirect = intent.getStringExtra("isRedirect");
        this.redirectUrl = intent.getStringExtra("redirectUrl");
        this.otherParams = intent.getStringExtra("otherParams");
        this.musicName = intent.getStringExtra("musicName");
        this.musicUrl = intent.getStringExtra("musicUrl");
    }

    public void setupWebView() {
        titleView.setText(title);

        // isRedirect picks how the URL is built. With "1" the redirect URL is used as is. With
        // "2", for example redirectUrl "publishShortVideo" and otherParams ending in ".mp4", the
        // result is the merchant URL plus "?redirectUrl=publishShortVideo&otherParams=" plus the
        // encoded thumbnail data URI. With "3" the video id is sent. Any other value, including
        // null, sends the product id.
        if ("1".equals(isRedirect)) {
            targetUrl = redirectUrl;
        }else if ("2".equals(isRedirect)) {
            targetUrl = ApiUrls.getMerchantUrl() + "?redirectUrl=" + redirectUrl;
            if (!TextUtils.isEmpty(otherParams)) {
                // A video path is replaced by a 63x112 thumbnail encoded as a base64 data URI.
                // Uri.encode then escapes characters such as '+', '/' and '=' so the value
                // survives as one query parameter.
                if (otherParams.endsWith(".mp4")) {
                    Bitmap bitmap = ImageUtils.getVideoThumbnail(otherParams, 63, 112, 1);
                    String imgUrl = ImageUtils.bitmapToBase64DataUri(bitmap);
                    otherParams = imgUrl;
                }
                targetUrl += "&otherParams=" + Uri.encode(otherParams);
            }
        }else if ("3".equals(isRedirect)) {
            targetUrl = ApiUrls.getMerchantUrl() + "?videoId=" + videoId;
        } else {
            targetUrl = ApiUrls.getMerchantUrl() + "?productId=" + productId;
        }

        // Attaches the WebView to the container with full-size layout params and sets the progress
        // indicator, the two clients below, an error layout for main-frame failures, and
        // interception of unknown URL schemes; the page then loads targetUrl.
        agentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent((LinearLayout) webViewContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams
                .useDefaultIndicator()// 使用默认进度条,可以换成自定义的View
                .setWebViewClient(webViewClient)
                .setWebChromeClient(webChromeClient)
                .setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
                .setMainFrameErrorView(R.layout.web_error_page, -1)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .go(targetUrl);
        WebSettings webSettings = agentWeb.getAgentWebSettings().getWebSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // The WebView disk cache is cleared each time this activity builds its page.
        AgentWebConfig.clearDiskCache(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, HTTP subresources are blocked on HTTPS pages.
            agentWeb.getWebCreator().getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Page scripts reach native code through the object injected under the name "merchant";
        // permission callbacks below call back into this same instance.
        merchantInterface = new AndroidMerchantInterface(this, context, agentWeb, videoUploadClient);
        agentWeb.getJsInterfaceHolder().addJavaObject("merchant", merchantInterface);
        setContentView(rootView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // handleKeyEvent steps back through the web history first, and the activity closes only
        // when there is no history left. The key is always reported as consumed.
        if (!agentWeb.handleKeyEvent(keyCode, event)) {
            finish();
        }
        return true;
    }

    private void setupListeners() {
        backHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home button closes the page without walking the web history.
                MerchantActivity.this.finish();
            }
        });

        backHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back() returns false when there is no earlier page, and the activity then closes
                // instead.
                if (!agentWeb.back()) {
                    MerchantActivity.this.finish();
                }
            }
        });
    }

    /**
     * Leaves isRedirect unset, so setupWebView loads the merchant URL with productId.
     */
    public static void startWithProduct(Context context, String productId) {
        Intent intent = new Intent(context, MerchantActivity.class);
        intent.putExtra("productId", productId);
        context.startActivity(intent);
    }

    public static void startWithVideo(Context context, String isRedirect, String videoId) {
        Intent intent = new Intent(context, MerchantActivity.class);
        intent.putExtra("isRedirect", isRedirect);
        intent.putExtra("videoId", videoId);
        context.startActivity(intent);
    }

    public static void startWithRedirect(Context context, String isRedirect, String redirectUrl) {
        Intent intent = new Intent(context, MerchantActivity.class);
        intent.putExtra("redirectUrl", redirectUrl);
        intent.putExtra("isRedirect", isRedirect);
        context.startActivity(intent);
    }

    public static void startWithRedirectParams(Context context, String isRedirect, String redirectUrl, String otherParams) {
        Intent intent = new Intent(context, MerchantActivity.class);
        intent.putExtra("redirectUrl", redirectUrl);
        intent.putExtra("isRedirect", isRedirect);
        intent.putExtra("otherParams", otherParams);
        context.startActivity(intent);
    }

    /**
     * musicName and musicUrl are used only once the loaded URL contains "publishShortVideo", where
     * onPageFinished passes them to the page's selectMusic.
     */
    public static void startWithMusic(Context context, String isRedirect, String redirectUrl, String otherParams, String musicName, String musicUrl) {
        Intent intent = new Intent(context, MerchantActivity.class);
        intent.putExtra("redirectUrl", redirectUrl);
        intent.putExtra("isRedirect", isRedirect);
        intent.putExtra("otherParams", otherParams);
        intent.putExtra("musicName", musicName);
        intent.putExtra("musicUrl", musicUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == fileChooserRequestCode) {
            // Runs only when a chooser callback is waiting; the URI is null for a cancelled pick
            // or when no data comes back.
            if (this.fileCallback != null || this.filePathCallbacks != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                // The multi-URI callback is served first; the single-URI callback gets the one URI
                // only when no multi-URI callback exists.
                if (this.filePathCallbacks != null) {
                    this.handleFileChooserResult(requestCode, resultCode, data);
                }else if (this.fileCallback != null){
                    this.fileCallback.onReceiveValue(result);
                    this.fileCallback = null;
                }
            }
        } else if (requestCode == 0) {
            if (this.fileCallback != null) {
                this.fileCallback.onReceiveValue(null);
                this.fileCallback = null;
            }
        } else if (requestCode == 3001 && data != null) {
            String productUrl = data.getStringExtra("productUrl");
            String merchantName = data.getStringExtra("merchantName");
            if (!TextUtils.isEmpty(productUrl) && !TextUtils.isEmpty(merchantName)) {
                agentWeb.getJsAccessEntrace().quickCallJs("publishProductUrl", productUrl, merchantName);
            }
        } else {
            // The image byte arrays are Base64-encoded and placed as quoted string arguments in a
            // javascript: URL. Side 0 also sends the portrait image to the front-side callback;
            // any other side sends the card image alone.
            if (requestCode == AndroidMerchantInterface.INTO_IDCARDSCAN_PAGE) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        byte[] idCardImg = data.getByteArrayExtra("idcardImg");
                        String idCardImgStr = Base64.encodeToString(idCardImg, Base64.DEFAULT);
                        Log.v("appIdCardImgStr", "length " + idCardImgStr.length());
                        int side = data.getIntExtra("side", 0);
                        if (side == 0) {
                            byte[] portraitImg = data.getByteArrayExtra("portraitImg");
                            String portraitImgStr = Base64.encodeToString(portraitImg, Base64.DEFAULT);
                            Log.v("appPortraitImgStr", "length " + portraitImgStr.length());
                            agentWeb.getWebCreator().getWebView().loadUrl("javascript:uploadIdCardFontCallback('" + idCardImgStr + "','" + portraitImgStr + "')");
                        } else {
                            agentWeb.getWebCreator().getWebView().loadUrl("javascript:uploadIdCardBackCallback('" + idCardImgStr + "')");
                        }
                    }
                } else {
                    // Any non-OK result, including a cancel, shows the camera-permission toast.
                    ToastUtils.showToast(this, "摄像头权限未开启");
                }
            }

            if (requestCode == 1001) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        byte[] bestImage = data.getByteArrayExtra("image_best");
                        byte[] envImage = data.getByteArrayExtra("image_env");
                        String image_best = Base64.encodeToString(bestImage, Base64.DEFAULT);
                        String image_env = Base64.encodeToString(envImage, Base64.DEFAULT);
                        String delta = data.getStringExtra("delta");

                        Log.v("appImage_best", "length " + image_best.length());
                        Log.v("appImage_envStr", "length " + image_env.length());

                        // Passes the two encoded images and the delta string to the page's
                        // megliveCallback in that order.
                        agentWeb.getWebCreator().getWebView().loadUrl("javascript:megliveCallback('" + image_best + "','" + image_env + "','" + delta + "')");
                    }
                } else {
                    ToastUtils.showToast(this, "摄像头权限未开启");
                }
            }

            if (requestCode == 2001) {
                if (resultCode == RESULT_OK && data != null) {
                    int type = data.getIntExtra("result_type", 0);
                    // result_type decides which extra holds the video path: "crop_path" for 4001,
                    // "output_path" for 4002. Both then open MusicListActivity with the path so
                    // music can be chosen.
                    if (type == 4001) {
                        String mp4 = data.getStringExtra("crop_path");
                        Intent intent = new Intent(this, MusicListActivity.class);
                        intent.putExtra("shortVideoPath", mp4);
                        startActivityForResult(intent, 9555);
                    } else if (type == 4002) {
                        String mp4 = data.getStringExtra("output_path");
                        Intent intent = new Intent(this, MusicListActivity.class);
                        intent.putExtra("shortVideoPath", mp4);
                        startActivityForResult(intent, 9555);
                    }
                }else if (resultCode == RESULT_CANCELED) {
                    ToastUtils.showToast(this, "用户取消录制");
                }
            }else if (requestCode == 9555 && data != null) {
                String shortVideoPath = data.getStringExtra("shortVideoPath");
                String musicName = data.getStringExtra("musicName");
                String musicUrl = data.getStringExtra("musicUrl");
                // A frame of the video is saved as a JPEG, and both paths are stored in
                // preferences. A new merchant page is then opened with mode "2". Because the video
                // path usually ends in ".mp4", setupWebView turns it into a thumbnail, and the
                // music choice reaches the page through onPageFinished.
                Bitmap bitmap = ImageUtils.getVideoFrame(shortVideoPath);
                String shortImagePath = ImageUtils.saveBitmapAsJpg(context, bitmap);
                SpUtils.putString(context, "short_video_path", shortVideoPath);
                SpUtils.putString(context, "short_image_path", shortImagePath);
                MerchantActivity.startWithMusic(context, "2", "publishShortVideo", shortVideoPath, musicName, musicUrl);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Ignores results from other requests, and results that arrive when no multi-URI callback
        // is waiting.
        if (requestCode != fileChooserRequestCode || this.filePathCallbacks == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            // A multi-select result arrives as ClipData with one URI per item.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            // When the intent also carries a single data string, it replaces the ClipData list
            // with just that one URI.
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }
        // A null array tells the WebView the pick was cancelled; clearing the field keeps one
        // callback from being answered twice.
        filePathCallbacks.onReceiveValue(results);
        filePathCallbacks = null;
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        // Carries no @Override because it is not part of the public WebChromeClient API. It keeps
        // the single-URI callback and opens a picker for any openable file type.
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            fileCallback = valueCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(intent, "File Browser"),
                    fileChooserRequestCode);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true means this activity now owns the callback and must answer it in
            // handleFileChooserResult.
            filePathCallbacks = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(intent, "File Browser"),
                    fileChooserRequestCode);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
            Uri uri = Uri.parse(message);
            if ("js".equals(uri.getScheme())) {
                if ("webview".equals(uri.getAuthority())) {
                    ClipboardManager cmb = (ClipboardManager) MerchantActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("text", uri.getQueryParameter("cardNum")));
                    jsPromptResult.confirm("js调用了Android的方法成功啦");
                }
                return true;
            }
            return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When offline, a toast is shown and the superclass call is skipped.
            if (!NetworkUtils.isNetworkConnected(context)) {
                Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String webTitle = view.getTitle();
            // Titles longer than six characters are cut, for example "ABCDEFGH" becomes
            // "ABCDEF...".
            if (webTitle != null && webTitle.length() > 6) {
                webTitle = webTitle.substring(0, 6) + "...";
            }
            titleView.setText(webTitle);

            // Sends the music chosen in MusicListActivity, received as extras, to the page's
            // selectMusic.
            if (url.contains("publishShortVideo")) {
                agentWeb.getJsAccessEntrace().quickCallJs("selectMusic", musicName, musicUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load, and no prompt is shown.
            handler.cancel();
        }

    };

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch treats the request as granted only if every entry in grantResults is
        // granted. This branch then starts video recording through VideoRecordUtils.
        if (requestCode == 10000) {
            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                VideoRecordUtils.startVideoRecord(this, MerchantActivity.this.context);
            } else {
                ToastUtils.showToast(this, "调取摄像头权限失败");
            }
        } else if (requestCode == AndroidMerchantInterface.READ_PHONE_STATE_PERMISSION_REQUEST_CODE) {
            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                // Retries the payment with the parameters the bridge object stored before it asked
                // for permission.
                merchantInterface.wechatPay(merchantInterface.getPayParams());
            } else {
                ToastUtils.showToast(this, "调取通讯录权限失败");
            }
        } else if (requestCode == AndroidMerchantInterface.EXTERNAL_STORAGE_REQ_CAMERA_CODE) { // 实名认证权限检测回调
            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                // Resumes identity capture on the bridge object, using the id type it stored
                // before the permission request.
                merchantInterface.UIAuthState(true, merchantInterface.getIdType());   //摄像头权限开启
            }
            else {
                ToastUtils.showToast(this, "调取摄像头权限失败");
            }
        } else if (requestCode == AndroidMerchantInterface.ACCESS_LOCATION_CODE) {
            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                // With location allowed, the bridge object's riskInfo runs.
                merchantInterface.riskInfo();   //地址授权开启
            }
            else {
                ToastUtils.showToast(this, "调取位置信息失败");
            }
        }
    }
}
