/*
 * Hosts the app's main screen: a bottom tab bar over a single embedded web view that loads the
 * mall, finance or personal-centre page, plus native flows that the web pages start through the JS
 * bridge. initLayout reads the requested tab from the launching intent and hands it to selectTab,
 * which builds the AgentWeb instance on its first call and only reloads a URL on later calls.
 * onActivityResult chains the native steps by request code: the recorder result opens the music
 * list, whose result saves a cover frame and opens the publish page, and a picked image is cropped
 * and then uploaded. Upload progress and the new head-image URL are pushed back into the page by
 * calling JS functions.
 */
package com.quarilix.lianjinapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.demo.recorder.AliyunVideoRecorder;
import com.aliyun.struct.recorder.CameraType;
import com.aliyun.struct.recorder.FlashType;
import com.aliyun.struct.snap.AliyunSnapVideoParam;
import com.google.gson.Gson;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.ProgressCallback;
import com.just.agentweb.AgentWeb;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.comm.AndroidInterface;
import com.quarilix.lianjinapp.comm.ActivityStack;
import com.quarilix.lianjinapp.comm.ApiUrls;
import com.quarilix.lianjinapp.comm.CookieUtils;
import com.quarilix.lianjinapp.comm.ImageUtils;
import com.quarilix.lianjinapp.comm.NetworkUtils;
import com.quarilix.lianjinapp.comm.PermissionUtils;
import com.quarilix.lianjinapp.comm.SpUtils;
import com.quarilix.lianjinapp.comm.TabNames;
import com.quarilix.lianjinapp.comm.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends HygBaseActivity {
    /**
     * Set to this activity in onCreate before initLayout runs, so the web client callbacks and the
     * JS interface built in selectTab can use it.
     */
    private Context context;
    /**
     * Starts at 0, so the first back press always finds a gap above 2000 ms and only shows the
     * hint toast.
     */
    private long lastBackTime = 0;
    /**
     * Assigned only inside the branch of selectTab that creates the web view, which is always
     * taken on the first call because agentWeb starts null.
     */
    TextView titleText;
    private View rootView;

    /**
     * Created lazily by the first selectTab call and then reused for every tab switch; onPause and
     * onResume dereference it without a null check, relying on onCreate having built it.
     */
    private AgentWeb agentWeb;


    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When there is no network, only a toast is shown and the base callback is skipped.
            if (!NetworkUtils.isNetworkConnected(context)) {
                Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
            } else {
                super.onPageStarted(view, url, favicon);
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = view.getTitle();
            // Shortens long titles for the header: an eight-character title keeps its first six
            // characters and gains "...", while a title of six or fewer characters is shown
            // unchanged.
            if (title != null && title.length() > 6) {
                title = title.substring(0, 6) + "...";
            }
            titleText.setText(title);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load instead of proceeding.
            handler.cancel();
        }


    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity so that the double back press can later close every registered
        // activity at once.
        ActivityStack.getInstance().pushActivity(this);
        context = this;

        // The proxy warning is only informational; the layout is built whether or not a proxy is
        // set.
        boolean isProxyEnable = NetworkUtils.isProxyEnabled(context);
        if(isProxyEnable){
            Toast.makeText(context,"您正在使用代理网络，请注意数据安全",Toast.LENGTH_LONG).show();
        }

        initLayout();
    }

    @Override
    protected void onPause() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onDestroy();
        }

        ActivityStack.getInstance().finishActivity(this);

        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        ActivityStack.getInstance().pushActivity(this);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A press that comes within 2000 ms of the previous hint closes every activity; for
            // example, hint at 10000 ms and second press at 11500 ms gives 1500, which is not
            // above 2000, so all activities finish, while a second press at 12500 ms only shows
            // the hint again and restarts the window. Returning true stops the default back
            // behaviour in both cases.
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackTime= System.currentTimeMillis();
            } else {
                ActivityStack.getInstance().finishAllActivities();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void initLayout() {
        rootView = View.inflate(this, R.layout.activity_main, null);
        setContentView(rootView);
        //默认商城
        Intent intent = getIntent();
        // Defaults to 2 when the launching intent carries no index, and selectTab treats 2 like
        // any value other than 4 or 5, so it opens the mall tab.
        int menuIndex = intent.getIntExtra("menuIndex", 2);
        selectTab(menuIndex);
    }


    public void toShortVideo(View view) {
        Intent intent = new Intent(this, ShortVideoActivity.class);
        startActivity(intent);
        // Passing zero for both animations switches screens with no transition, and finish removes
        // this screen so it is not left behind the video screen.
        overridePendingTransition(0,0);
        finish();
    }

    public void toInterest(View view) {
        selectTab(2);
    }

    public void toRec(View view) {
        String mobile = CookieUtils.getMobileFromCookie(context);
        // isEmpty covers both a null and an empty mobile value, so a visitor without a stored
        // mobile number is sent to the short-video page instead of the points description.
        if (TextUtils.isEmpty(mobile)) {
            MerchantActivity.startWithRedirect(context, "2", "app/shortVideo");
        } else {
            MerchantActivity.startWithRedirect(context, "2", "app/pointDesc");
        }
    }

    public void toFinance(View view) {
        selectTab(4);
    }

    public void toOwn(View view) {
        selectTab(5);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 2001 is the one passed to the recorder in onRequestPermissionsResult.
            case 2001:
                //录制结果
                if (resultCode == RESULT_OK && data != null) {
                    int resultType = data.getIntExtra("result_type", 0);
                    // Both result types open the same music list with request code 9555; they
                    // differ only in which extra holds the video path, crop_path or output_path.
                    if(resultType == 4001){
                        //裁剪视频
                        String cropPath = data.getStringExtra("crop_path");

                        Intent intent = new Intent(this,MusicListActivity.class);
                        intent.putExtra("shortVideoPath",cropPath);
                        startActivityForResult(intent,9555);

                    }else if(resultType == 4002){

                        //不裁剪视频
                        String outPutPath = data.getStringExtra("output_path");

                        Intent intent = new Intent(this,MusicListActivity.class);
                        intent.putExtra("shortVideoPath",outPutPath);
                        startActivityForResult(intent,9555);
                    }
                }else if(resultCode == RESULT_CANCELED){
                    ToastUtils.showToast(this,"用户取消录制");
                }

                break;
            case 5001:
                //选取图片后进行裁剪
                if (resultCode == RESULT_OK) {
                    Uri inputUri = data.getData();
                    cropImage(inputUri);
                }

                break;
            case 5003:
                //处理图片裁剪结果
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The cropped image is read from the extras under "data" because cropImage
                        // asks the cropper to return the bitmap itself rather than write a file.
                        Bitmap photo = extras.getParcelable("data");

                        //把图片保存在文件中
                        String headImageName = "headImage" + System.currentTimeMillis();
                        String headImagePath = ImageUtils.saveBitmapToFilesDir(context, headImageName, photo);


                        Map<String, String> headMap = new HashMap<>();
                        String mobile = CookieUtils.getMobileFromCookie(context);
                        headMap.put("mobile", mobile);

                        HttpInfo uploadRequest = HttpInfo
                                .builder()
                                .setUrl(ApiUrls.getUploadHeadImageUrl())
                                .addParams(headMap)
                                .addUploadFile("file",headImagePath,new ProgressCallback() {

                                    @Override
                                    public void onProgress(int progress, long total, long currentRequestContentLength, boolean done) {
                                        // Each progress update calls the page's JS function
                                        // "percent" with the progress value as text, so the page
                                        // can draw upload progress.
                                        agentWeb.getJsAccessEntrace().quickCallJs("percent",""+progress);
                                    }

                                    @Override
                                    public void onSuccess(String url, HttpInfo response) {

                                        String json = response.getResponseText();
                                        Gson gson = new Gson();
                                        Map map = gson.fromJson(json, Map.class);
                                        // Only the exact string "01" counts as failure; a missing
                                        // code becomes the string "null", and Gson parses a
                                        // numeric code into a Double such as "1.0", so both of
                                        // those take the success branch.
                                        String code = "" + map.get("code");

                                        if ("01".equals(code)) {
                                            ToastUtils.showToast(MainActivity.this, "上传失败");
                                        } else {
                                            String headImageUrl = "" + map.get("headImageUrl");
                                            // Passes the new image URL to the page's JS function,
                                            // spelled exactly as the page defines it.
                                            agentWeb.getJsAccessEntrace().quickCallJs("chageHeadImageUrl",headImageUrl);
                                        }

                                    }
                                })
                                .build();

                        HttpUtil.builder().build(this).doUploadFileAsync(uploadRequest);
                    }
                }
                break;

            // Request code 9555 is used for both MusicListActivity launches above; the result
            // carries the video path, the chosen music name and the music URL.
            case 9555:
                //从音乐列表页面回退回来的
                //视频的存放路径
                String shortVideoPath = data.getStringExtra("shortVideoPath");
                //视频配乐名称
                String musicName = data.getStringExtra("musicName");
                String musicUrl = data.getStringExtra("musicUrl");

                //生成视频封面图并保存
                Bitmap videoFrame = ImageUtils.getVideoFrame(shortVideoPath);
                // The first frame grabbed from the video is saved as a JPEG, and both paths are
                // stored in shared preferences under short_video_path and short_image_path before
                // the publish page opens.
                String videoFramePath = ImageUtils.saveBitmapAsJpg(context, videoFrame);

                SpUtils.putString(context,"short_video_path",shortVideoPath);
                SpUtils.putString(context,"short_image_path",videoFramePath);


                //跳转到上传界面
                MerchantActivity.startWithMusic(context, "2", "publishShortVideo", shortVideoPath,musicName,musicUrl);
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 10000: {
                boolean isAllIsAccept = true;
                // Stops at the first permission that was not granted; an empty results array
                // leaves the flag true, so the recorder is started.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAllIsAccept = false;
                        break;
                    }

                }

                if (isAllIsAccept) {
                    // All Permissions Granted
                    int maxDuration = 30 * 1000;
                    int minDuration = 5 * 1000;

                    AliyunSnapVideoParam recordParam = new AliyunSnapVideoParam.Builder()
                            .setResolutionMode(3)
                            .setRatioMode(2)
                            .setRecordMode(0)
                            .setBeautyLevel(60)
                            .setBeautyStatus(true)
                            .setCameraType(CameraType.FRONT)
                            .setFlashType(FlashType.ON)
                            .setMaxDuration(maxDuration)
                            .setMinDuration(minDuration)
                            .setSortMode(0)
                            .build();

                    //展示短视频页面
                    AliyunVideoRecorder.startRecordForResult(this, 2001, recordParam);
                } else {
                    // Permission Denied
                    PermissionUtils.showPermissionDialog(this,context);
                }
            }
            break;

            default:
                break;
        }
    }

    //个人中心更多
    public void ownCenterMore(View view) {

        MerchantActivity.startWithRedirect(context,"2","app/ownCenterDetail");
    }

    //调相册里面的裁剪程序
    private void cropImage(Uri inputUri) {
        // Uses the system crop intent; the read and write flags let the crop app open the picked
        // Uri.
        Intent intent = new Intent("com.android.camera.action.CROP");

        //授予读写 Uri 权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        //设置裁剪内容类型
        intent.setDataAndType(inputUri, "image/*");
        intent.putExtra("crop", "true");

        //裁剪框宽高比
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //输出尺寸
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);

        //用intent返回bitmap
        intent.putExtra("return-data", true);

        // The bitmap returned under 5003 is saved and uploaded in onActivityResult.
        startActivityForResult(intent, 5003);
    }

    private void selectTab(int posId) {
        TextView shopMenu = rootView.findViewById(R.id.shopMenuId);
        TextView financeMenu = rootView.findViewById(R.id.financeMenuId);
        TextView ownMenu = rootView.findViewById(R.id.ownMenuId);

        String mainUrl = ApiUrls.getHomeUrl();
        String tabName = TabNames.mallTab;

        // Only 4 selects finance and 5 selects the personal centre; every other value, including
        // the default 2, falls through to the mall with its URL and tab name set above.
        if (posId == 4) {
            mainUrl = ApiUrls.getFinanceUrl();
            tabName = TabNames.financeTab;

            shopMenu.setTextColor(getResources().getColor(R.color.color_888888));
            financeMenu.setTextColor(getResources().getColor(R.color.color_dd3c5a));
            ownMenu.setTextColor(getResources().getColor(R.color.color_888888));

        } else if (posId == 5) {
            mainUrl = ApiUrls.getOwnUrl();
            tabName = TabNames.mineTab;

            shopMenu.setTextColor(getResources().getColor(R.color.color_888888));
            financeMenu.setTextColor(getResources().getColor(R.color.color_888888));
            ownMenu.setTextColor(getResources().getColor(R.color.color_dd3c5a));
        } else {

            shopMenu.setTextColor(getResources().getColor(R.color.color_dd3c5a));
            financeMenu.setTextColor(getResources().getColor(R.color.color_888888));
            ownMenu.setTextColor(getResources().getColor(R.color.color_888888));
        }

        // The first call builds the web view with the URL of the selected tab and wires the
        // client, settings and JS interface; later calls only load the new URL into the same view,
        // so the client and bridge are configured once.
        if (agentWeb == null) {
            LinearLayout webViewParent = rootView.findViewById(R.id.webViewParentId);
            agentWeb = AgentWeb.with(this)
                    .setAgentWebParent(webViewParent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                    .useDefaultIndicator()
                    .setWebViewClient(webViewClient)
                    .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                    .setMainFrameErrorView(R.layout.web_error_page,-1)
                    .createAgentWeb()
                    .ready()
                    .go(mainUrl);

            //让网页自适应手机屏幕
            WebSettings webSettings = agentWeb.getAgentWebSettings().getWebSettings();

            // A wide viewport with overview mode scales the page to fit the screen width.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0,大于等于21
                // On API 21 and above, compatibility mode lets the WebView decide which mixed HTTP
                // and HTTPS content to load.
                agentWeb.getWebCreator().getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            //注册 JS 接口
            agentWeb.getJsInterfaceHolder().addJavaObject("android",new AndroidInterface(context,this));

            titleText = rootView.findViewById(R.id.mainTitleId);

        } else {
            agentWeb.getUrlLoader().loadUrl(mainUrl);
        }

        // Shows the tab name at once; onPageFinished later replaces it with the loaded page's
        // title.
        titleText.setText(tabName);
    }


}
