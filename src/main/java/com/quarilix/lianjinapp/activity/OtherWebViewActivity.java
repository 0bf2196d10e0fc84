/*
 * Shows an external web page in an AgentWeb view and hands the page the user settles on back to
 * the caller. start() launches it for a result, with the address in the "url" extra. onCreate then
 * inflates the views, reads that extra, builds the web view inside the inflated layout and wires
 * the buttons, in that order because each step uses fields set by the one before. The
 * WebViewClient keeps a shortened page title and the last finished URL. The copy button returns
 * that URL with the stored merchant name, and every exit sets result code 3002.
 */
package com.quarilix.lianjinapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.JsInterfaceHolder;
import com.quarilix.lianjinapp.R;
import com.quarilix.lianjinapp.comm.ActivityStack;
import com.quarilix.lianjinapp.comm.MerchantNameInterface;
import com.quarilix.lianjinapp.comm.NetworkUtils;
import com.quarilix.lianjinapp.comm.SpUtils;
import com.quarilix.lianjinapp.comm.ToastUtils;

public class OtherWebViewActivity  extends HygBaseActivity {

    // WebView控件展示的View
    private View webContainer;
    /**
     * Inflated once in initViews() but only passed to setContentView() at the end of
     * initAgentWeb(), after the web view has been attached inside it.
     */
    private View rootView;
    // 主页按钮
    private ImageView backHomeButton;
    // 后退按钮
    private ImageView backHistoryButton;

    // 当前环境
    private Context context;
    // 当前WebView的URL地址
    private String url;
    // 标题控件
    private TextView titleView;
    // WebView相关对象
    private AgentWeb agentWeb;
    // 拷贝提交商品地址的按钮
    private FloatingActionButton copyButton;
    // 当前页面的网址
    private String currentUrl;

    // 针对AgentWeb的WebViewClient
    private WebViewClient webViewClient = new WebViewClient() {
        // 在开始加载网页时会回调
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When offline, only a toast is shown and the superclass call is skipped; with a
            // connection the callback goes on to the default handling.
            boolean networkConnected = NetworkUtils.isNetworkConnected(context);
            if (!networkConnected) {
                Toast.makeText(context,"网络连接失败",Toast.LENGTH_SHORT).show();
            }else {
                super.onPageStarted(view,url,favicon);
            }
        }

        // 页面加载完成时会回调
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String webTitle = view.getTitle();
            // Titles longer than six characters are cut to their first six plus "...", so
            // "ABCDEFGHIJ" shows as "ABCDEF..."; shorter titles are shown whole.
            if (webTitle != null && webTitle.length()>6) {
                webTitle = webTitle.substring(0,6)+"...";
            }
            titleView.setText(webTitle);
            // Updated only when a load finishes, so the copy button returns the last fully loaded
            // page, not one that is still loading.
            currentUrl = url;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the WebView stop on any page whose certificate check fails instead
            // of proceeding.
            handler.cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().pushActivity(this);
        // Order matters: initAgentWeb() needs webContainer from initViews() and url from
        // initData(), and initListeners() uses agentWeb, which only exists after initAgentWeb().
        initViews();
        initData();
        initAgentWeb();
        initListeners();
    }

    // 初始化控件
    private void initViews() {
        rootView = View.inflate(this,R.layout.activity_other_web_view,null);
        webContainer = rootView.findViewById(R.id.otherWebViewShowId);
        backHomeButton = rootView.findViewById(R.id.otherBackHomeId);
        backHistoryButton = rootView.findViewById(R.id.otherBackHistoryId);
        titleView = rootView.findViewById(R.id.otherTitleId);
        copyButton = rootView.findViewById(R.id.copyButtonId);
    }

    private void initData() {
        context = this;
        url = getIntent().getStringExtra("url");
    }

    public void initAgentWeb() {
        // The container is cast to LinearLayout, so the otherWebViewShowId view in the layout must
        // be one; go(url) starts loading at once, and main-frame load failures show
        // web_error_page.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) webContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(webViewClient)
                .setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
                .setMainFrameErrorView(R.layout.web_error_page,-1)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .go(url);

        // 设置是否自动放大缩小
        WebSettings webSettings = agentWeb.getAgentWebSettings().getWebSettings();
        // Together these size the viewport to the page's declared width and start zoomed out, so
        // the whole page width fits the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //api21以及后面的版本会限制http与https的混合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With this mode an https page cannot load http sub-resources.
            agentWeb.getWebCreator().getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // 给H5页面提供可调用的接口
        JsInterfaceHolder jsInterfaceHolder = agentWeb.getJsInterfaceHolder();
        MerchantNameInterface merchantNameInterface = new MerchantNameInterface(context);
        // Page scripts reach MerchantNameInterface under the name "other".
        jsInterfaceHolder.addJavaObject("other",merchantNameInterface);

        setContentView(rootView);
    }

    /**
     * 本方法用于创建Intent对象，携带本activity需要的信息（URL），然后跳转到本界面
     * @param sourceContext
     * @param sourceActivity
     * @param url
     * @param requestCode
     */
    public static void start(Context sourceContext, Activity sourceActivity, String url, int requestCode){
        // sourceContext only builds the Intent; sourceActivity starts it, so the result comes back
        // to that activity's onActivityResult under requestCode.
        Intent intent = new Intent(sourceContext, OtherWebViewActivity.class);
        intent.putExtra("url",url);
        sourceActivity.startActivityForResult(intent,requestCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the lifecycle to the WebView so page activity pauses with the screen and
        // resumes again in onResume().
        agentWeb.getWebCreator().getWebView().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        agentWeb.getWebCreator().getWebView().onResume();
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the superclass teardown, and the reference is cleared.
        if (agentWeb != null) {
            agentWeb.destroy();
            agentWeb = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // handleKeyEvent() returns true when AgentWeb consumed the key, for example by stepping
        // back in page history; only when it does not consume it does the screen close, with an
        // empty result Intent. Returning true for every back press keeps the default back handling
        // from running.
        if (!agentWeb.handleKeyEvent(keyCode,event)) {
            // 回主界面
            setResult(3002,new Intent());
            finish();
        }
        return true;
    }

    private void initListeners() {
        // One Intent is shared by all three buttons. It only gains extras in the copy handler, and
        // that handler finishes at once, so the home and back buttons always return it empty.
        final Intent resultIntent = new Intent();
        // 返回主界面
        backHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 回主界面
                setResult(3002,resultIntent);
                finish();
            }
        });

        // 后退上一个界面
        backHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back() returns false when the web history has no earlier page; the screen then
                // closes just as the home button does.
                boolean back = agentWeb.back();
                // 已经到底了，不能再返回了
                if (!back) {
                    setResult(3002,resultIntent);
                    finish();
                }
            }
        });

        // 解析当前商品链接并返回
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays empty until some page has finished loading, so pressing copy early only
                // shows a toast and the screen stays open.
                if (TextUtils.isEmpty(currentUrl)) {
                    ToastUtils.showToast(OtherWebViewActivity.this,"未获取到当前商品链接");
                }else {
                    resultIntent.putExtra("productUrl",currentUrl);
                    // Read from shared preferences under "merchant_name", with an empty string
                    // when nothing is stored.
                    String merchantName = SpUtils.getString(context, "merchant_name", "");
                    resultIntent.putExtra("merchantName",merchantName);
                    setResult(3002,resultIntent);
                    finish();
                }
            }
        });

        // 新手引导
        NewbieGuide.with(this)
            .setLabel("guide1").addGuidePage(GuidePage.newInstance().addHighLight(copyButton)
                .setLayoutRes(R.layout.view_guide_1))
            .show();

    }
}
