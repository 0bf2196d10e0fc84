/*
 * Bridges the merchant WebView's page script to native features: screen navigation, sharing,
 * analytics events, payment, device risk data, ID-card scanning, liveness face verification and
 * short-video upload. Page script calls the @JavascriptInterface methods, and results go back
 * either through AgentWeb's quickCallJs or by loading javascript: URLs that call page functions
 * such as operateError, megliveCallback, publishResult and riskInfoResult. Network and SDK
 * callbacks post Messages to mHandler, which updates the page from the handler's own thread.
 * Several flows stop after asking for a runtime permission; the public request codes and the
 * payParams and idType getters let the host activity pick the flow up again. Face verification is
 * a fixed chain: fetch sign, camera then storage permission, biz token, pre-detect, detect,
 * verify.
 */
package com.quarilix.lianjinapp.comm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.sdk.android.vod.upload.VODSVideoUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClient;
import com.alibaba.sdk.android.vod.upload.model.SvideoInfo;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;
import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;
import com.garvira.pay.PayEntry;
import com.google.gson.Gson;
import com.http.DownloadFileInfo;
import com.http.HttpInfo;
import com.http.HttpUtil;
import com.http.callback.DownloadCallback;
import com.http.callback.HttpCallback;
import com.just.agentweb.AgentWeb;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.lansosdk.videoeditor.LanSongMergeAV;
import com.quarilix.lianjinapp.activity.MainActivity;
import com.quarilix.lianjinapp.activity.MerchantActivity;
import com.quarilix.lianjinapp.activity.OtherWebViewActivity;
import com.quarilix.lianjinapp.activity.ShortVideoActivity;
import com.megvii.idcardlib.IDCardScanActivity;
import com.megvii.idcardlib.util.Util;
import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.licensemanager.Manager;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AndroidMerchantInterface {
    private Context context;
    private Activity activity;
    private AgentWeb mAgentWeb;
    /**
     * Assigned in checkMegLive and read later inside the biz-token callbacks, so checkMegLive must
     * run before any detection step.
     */
    private MegLiveManager megLiveManager ;
    /**
     * Becomes true after one successful license check, so later card scans skip the network
     * license fetch; it is written on a background thread and read from bridge calls.
     */
    private boolean checkStatus = false; // 校验授权状态
    /**
     * Filled by the first request in checkMegLive and sent with both the biz-token and verify
     * requests, so those requests only run after it has arrived.
     */
    private String sign;
    /**
     * These three are fixed form values for the biz-token request; comparisonType is sent as text,
     * for example 1 becomes "1".
     */
    private String sign_version = "hmac_sha1";
    private String livenessType = "meglive";
    private int comparisonType = 1;
    /**
     * Kept so the prepay ID outlives a READ_PHONE_STATE permission prompt; getPayParams hands it
     * back to the host.
     */
    private String payParams = "";
    /**
     * Set before the license check and the camera prompt, so getIdType reports the side of the
     * most recent scan request.
     */
    private int idType = 0; // 0身份证正面 1代表身份证反面
    /**
     * Supplied by the caller and used both for uploads and for refreshing the upload token.
     */
    private VODSVideoUploadClient vodsVideoUploadClient;
    // 调用三方 模块传入的参数
    public static final int INTO_IDCARDSCAN_PAGE = 1000;
    /**
     * Request codes for permission and activity-result calls; they must differ from each other and
     * from 11, 12 and 3001 below so the host activity can tell the results apart.
     */
    public static final int ACCESS_LOCATION_CODE = 66;
    static public final int EXTERNAL_STORAGE_REQ_CAMERA_CODE = 10;
    public static final int READ_PHONE_STATE_PERMISSION_REQUEST_CODE = 13;

    public AndroidMerchantInterface(Activity activity, Context context, AgentWeb mAgentWeb, VODSVideoUploadClient vodsVideoUploadClient) {
        this.context = context;
        this.activity = activity;
        this.mAgentWeb = mAgentWeb;
        this.vodsVideoUploadClient = vodsVideoUploadClient;
    }

    public String getPayParams() {
        return payParams;
    }

    public int getIdType() {
        return idType;
    }

    @JavascriptInterface
    public void returnOwn() {
        // Opens the main screen on menu index 5 and finishes this activity, so back does not
        // return to the merchant page.
        Intent mainIntent = new Intent(this.activity, MainActivity.class);
        mainIntent.putExtra("menuIndex", 5);
        this.activity.startActivity(mainIntent);
        this.activity.finish();
    }

    @JavascriptInterface
    public void toRec() {
        VideoRecordUtils.startVideoRecord(this.activity, this.context);
    }

    @JavascriptInterface
    public void toUM(String umKey) {
        // The event always carries userId; it is the empty string when no lj_mobile cookie is
        // present.
        HashMap<String, String> map = new HashMap();
        map.put("userId", CookieUtils.getMobileFromCookie(this.context));
        MobclickAgent.onEvent(this.context, umKey, map);

    }
    @JavascriptInterface
    public void toFinanceRedirect(String url) {
        // The second argument selects the redirect mode: "1" here, "2" in toFinanceCurrent, with
        // the same URL handling otherwise.
        MerchantActivity.startWithRedirect(this.context,"1",url);
    }
    @JavascriptInterface
    public void toFinanceCurrent(String url) {
        MerchantActivity.startWithRedirect(this.context,"2",url);
    }
    @JavascriptInterface
    public void toFinanceLocal(String keyword) {
       MerchantActivity.startWithProduct(this.context,keyword);
    }


    @JavascriptInterface
    public void riskInfo() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both fine and coarse location must be granted; otherwise nothing is reported and only
        // the permission request is made.
        if(PermissionUtils.checkPermissions(this.context,perms)) {
            List<Address> addressList = DeviceInfo.getAddressFromLocation(this.context);
            String province = "";
            // Only the first address is used; a locality "A" with no sub-locality gives "A null",
            // because string concatenation turns a null into the text "null".
            if(addressList != null && addressList.size() >0){
                province = addressList.get(0).getLocality() + " " +addressList.get(0).getSubLocality();
             }
            String serial = DeviceInfo.getSerialNumber();
            String mac = DeviceInfo.getMacAddress();
            String model = DeviceInfo.getPlatformName();
            // The page's riskInfoResult receives the arguments in this order: serial, MAC, model,
            // province.
            mAgentWeb.getJsAccessEntrace().quickCallJs("riskInfoResult",serial,mac,model,province);
        }else{
            // After the request no result is sent to the page, so the page has to call riskInfo
            // again once permission is granted.
            PermissionUtils.requestPermissions(this.activity,perms,ACCESS_LOCATION_CODE);
        }

    }

    @JavascriptInterface
    public void wechatPay(String prepayId) {
        // Stored before the permission check so the prepay ID is still available if the payment
        // has to wait for the permission result.
        payParams = prepayId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //校验是否已具有读取手机状态权限
            if (this.activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // When permission is missing the payment is not started here; only the permission
                // request with code 13 is made.
                this.activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION_REQUEST_CODE);
            } else {
                // mHandler is passed in, and handleMessage's what 1 branch turns a JSONObject
                // result into the result page URL.
                PayEntry.pay(this.context,mHandler,prepayId,1,1);
            }
        } else {
            PayEntry.pay(this.context,mHandler,prepayId,1,1);
        }
    }

    @JavascriptInterface
    public void returnShortVideo() {
        Intent mainIntent = new Intent(this.activity, ShortVideoActivity.class);
        this.activity.startActivity(mainIntent);
        // Finishing after the start replaces this screen with the short-video screen instead of
        // stacking it.
        this.activity.finish();
    }

    /**
     * 关闭当前窗口返回上页
     */
    @JavascriptInterface
    public void toBack() {
        this.activity.finish();
    }

    @JavascriptInterface
    public void toShare(String title, String content, String icon, String link) {
        ShareUtils.share(this.context, title, content, icon, link);
    }


    @JavascriptInterface
    public void selectPlatformUrl(String url) {
        // The page passes a path relative to ApiUrls.getBaseUrl(); the new screen is started with
        // request code 3001.
        OtherWebViewActivity.start(this.context, this.activity, ApiUrls.getBaseUrl() + url, 3001);
    }

    @JavascriptInterface
    public void uploadIdCardFont() {
       // Side 0 is the card front; it is set first so idType matches this request even if the
       // license check fails.
       idType=0;
       // A license already obtained earlier skips the network fetch and goes straight to the
       // camera check on the UI thread.
       if(checkStatus){
           UIAuthState(true, 0);
       }else{
           // The license fetch is a network call, so it runs on a new thread, and the result
           // returns through UIAuthState.
           new Thread(new Runnable() {
               @Override
               public void run() {
                   Manager manager = new Manager(activity);
                   IDCardQualityLicenseManager idCardLicenseManager = new IDCardQualityLicenseManager(activity);
                   manager.registerLicenseManager(idCardLicenseManager);
                   String uuid = Util.getUUIDString(activity);
                   manager.takeLicenseFromNetwork(uuid);
                   // A positive value from checkCachedLicense is treated as a usable license; zero
                   // or less reports the network failure to the page.
                   if (idCardLicenseManager.checkCachedLicense() > 0) {
                       checkStatus = true;
                       UIAuthState(true, 0);
                   }
                   else {
                       UIAuthState(false, 0);
                   }
               }
           }).start();

       }

    }
    @JavascriptInterface
    public void uploadIdCardBack() {
        // Same flow as uploadIdCardFont except for side 1, the card back.
        idType=1;
        if(checkStatus){
            UIAuthState(true, 1);
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Manager manager = new Manager(activity);
                    IDCardQualityLicenseManager idCardLicenseManager = new IDCardQualityLicenseManager(activity);
                    manager.registerLicenseManager(idCardLicenseManager);
                    String uuid = Util.getUUIDString(activity);
                    manager.takeLicenseFromNetwork(uuid);
                    if (idCardLicenseManager.checkCachedLicense() > 0) {
                        checkStatus = true;
                        UIAuthState(true, 1);
                    }
                    else {
                        UIAuthState(false, 1);
                    }
                }
            }).start();

        }
    }
    @JavascriptInterface
    public void checkMegLive(String name,final String idCard) {
        megLiveManager =MegLiveManager.getInstance();
        // First step of the face chain: fetch the signature, which getBizToken and verify need.
        HttpUtil.builder().setRequestMode(1)
                .build(this)
                .doGetAsync(HttpInfo.builder().setUrl(ApiUrls.getFacePpSignUrl()).build(), new HttpCallback() {
                    @Override
                    public void onSuccess(HttpInfo response) {
                        String data = response.getResponseText();
                        Gson gson = new Gson();
                        // Gson parses into a Map; a missing "sign" key becomes the text "null"
                        // through the + "" concatenation rather than a null value.
                        Map<String, Object> map = gson.fromJson(data,Map.class);
                        sign = map.get("sign")+"";
                        requestCameraPerm(name,idCard);
                    }
                    @Override
                    public void onFailure(HttpInfo response) {
                        // A failed signature request ends the chain; the page only sees
                        // operateError.
                        mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:operateError('签名异常')");
                    }
                });
    }
    /**
     * On API 23 and above, each missing permission triggers one request and ends the chain; below
     * 23 the chain skips both checks and goes straight to detection.
     */
    private void requestCameraPerm(String name,final String idCard) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The chain stops here; nothing in this class resumes it after the permission
                // result, which arrives with request code 11.
                this.activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                requestWriteExternalPerm(name,idCard);
            }
        } else {
            beginDetect(name,idCard);
        }
    }

    private void requestWriteExternalPerm(String name,String idCard) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.activity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE);
            } else {
                beginDetect(name,idCard);
            }
        } else {
            beginDetect(name,idCard);
        }
    }
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 11;
    private static final int EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE = 12;

    /**
     * Detection always starts by fetching a biz token; the token carries the name and ID number
     * that the face is compared against.
     */
    private void beginDetect(String name,String idCard) {
        getBizToken(name,idCard);
    }

    private void getBizToken(final String name,final String idCard) {
        // Posts the signature, liveness and comparison settings plus the name and ID number; the
        // server returns a biz token for the SDK.
        HttpUtil.builder().setRequestMode(1)
                .build(this)
                .doPostAsync(HttpInfo.builder().setUrl(ApiUrls.getBizTokenUrl()).
                        addParam("sign",sign).
                        addParam("sign_version",sign_version).
                        addParam("liveness_type",livenessType).
                        addParam("comparison_type",comparisonType+"").
                        addParam("idcard_name",name).
                        addParam("idcard_number",idCard).
                        build(), new HttpCallback() {
                    @Override
                    public void onSuccess(HttpInfo response) {
                        String data = response.getResponseText();
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson(data,Map.class);
                        // A response code of "01" means failure; any other code is read as
                        // success, and the token is read from data.biz_token.
                        if("01".equals(map.get("code"))){
                            mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:operateError('获取BizToken失败')");
                        }else {
                            Map<String, Object> bodyData = (Map<String, Object>)map.get("data");
                            String biztoken = bodyData.get("biz_token")+"";
                            // preDetect needs the activity; its result code decides whether the
                            // camera detection starts.
                            megLiveManager.preDetect(activity,biztoken, new PreCallback() {
                                @Override
                                public void onPreStart() {

                                }
                                @Override
                                public void onPreFinish(final String bizToken, int code, String message) {
                                    // 1000 is the success code for both preDetect and startDetect;
                                    // any other code goes to the page as 验证失败[code].
                                    if(code==1000) {
                                        megLiveManager.startDetect(new DetectCallback() {
                                            @Override
                                            public void onDetectFinish(String token, int code, String message, String livenessData) {
                                                if(code==1000){
                                                    // The liveness data string is turned into bytes with
                                                    // the platform default charset and Base64-encoded in
                                                    // verify.
                                                    verify(token,livenessData.getBytes(),idCard);
                                                }else{
                                                    // The failure code travels through mHandler in
                                                    // bundle key "one", so the WebView is updated from
                                                    // the handler's thread.
                                                    Message msg = new Message();
                                                    msg.what = 3;
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("one", ""+code);
                                                    msg.setData(bundle);
                                                    mHandler.sendMessage(msg);
                                                }

                                            }
                                        });

                                    }else{
                                        Message msg = new Message();
                                        msg.what = 3;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("one", ""+code);
                                        msg.setData(bundle);
                                        mHandler.sendMessage(msg);
                                    }

                                }
                            });
                        }

                    }
                    @Override
                    public void onFailure(HttpInfo response) {
                        mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:operateError('获取BizToken失败')");
                    }
                });
    }

    private void verify(String bizToken, byte[] livenessData,String idCard) {
        // Base64.DEFAULT inserts line breaks every 76 characters; the encoded text is sent as the
        // meglive_data form field.
        String data = Base64.encodeToString(livenessData, Base64.DEFAULT);
        HttpUtil.builder().setRequestMode(1)
                .build(this)
                .doPostAsync(HttpInfo.builder().setUrl(ApiUrls.getVerifyV3Url()).
                        addParam("sign",sign).
                        addParam("sign_version",sign_version).
                        addParam("biz_token",bizToken).
                        addParam("meglive_data",data).
                        addParam("idCardNum",idCard).
                        build(), new HttpCallback() {
                    @Override
                    public void onSuccess(HttpInfo response) {
                        String data = response.getResponseText();
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson(data,Map.class);
                        // On a "01" code the server's desc text is passed to operateError, quoted
                        // through jsString.
                        if("01".equals(map.get("code"))){
                            mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:operateError("+jsString(map.get("desc"))+")");
                        }else{
                            // Gson turns JSON numbers into doubles, so a confidence of 97 arrives
                            // at the page as "97.0".
                            String imageBest = map.get("image_best")+"";
                            String confidence = map.get("confidence")+"";
                            String idCardNum = map.get("idCardNum")+"";
                            mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:megliveCallback("+jsString(imageBest)+","+jsString(confidence)+","+jsString(idCardNum)+")");
                        }
                    }
                    @Override
                    public void onFailure(HttpInfo response) {
                        mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:operateError('获取BizToken失败')");
                    }
                });
    }

    @JavascriptInterface
    public void shortVideoUpload(final String title,String bgm) {
        // The upload is tied to the logged-in mobile number; without it the page gets
        // publishResult("-1", "", "手机号为空") and nothing is uploaded.
        final String phone = CookieUtils.getMobileFromCookie(this.context);
        if(TextUtils.isEmpty(phone)){
            mAgentWeb.getJsAccessEntrace().quickCallJs("publishResult","-1","","手机号为空");
        }else{
            // Path of the recorded video saved earlier under short_video_path; an empty value is
            // passed on unchanged.
            final String shortVideoPath =  SpUtils.getString(this.context,"short_video_path","");
            if(!TextUtils.isEmpty(bgm)){
                try {
                    // Clears any earlier temp_1.mp3 so the new download is not mixed up with a
                    // file left from a previous upload.
                    LanSongFileUtil.deleteFile(Environment.getExternalStorageDirectory().getPath()+"/okHttp_download/temp_1.mp3");
                    DownloadFileInfo fileDownloadRequest =new DownloadFileInfo(bgm, "temp_1.mp3", new DownloadCallback() {
                        @Override
                        public void onFinish(String fileName, HttpInfo response) {
                           if(response.isSuccessful()){
                               LanSongMergeAV mergeAV =  new LanSongMergeAV();
                               // The download response text is used as the path of the audio file;
                               // the merge returns the path of the new combined video.
                               String videoDistPath = mergeAV.mergeAudioVideo(response.getResponseText(), shortVideoPath);
                               Log.i("videoDistPath",videoDistPath);
                               // The flag is true because the merged file is a separate copy,
                               // which may be deleted if the upload fails.
                               shortVideoUploadOperate(phone,title,shortVideoPath,videoDistPath,true);
                               // The upload is asynchronous, so the temporary audio is deleted as
                               // soon as the merge has returned, not when the upload ends.
                               LanSongFileUtil.deleteFile(Environment.getExternalStorageDirectory().getPath()+"/okHttp_download/temp_1.mp3");
                           }else{
                               // If the download fails the original recording is uploaded without
                               // music; the false flag keeps it on failure.
                               shortVideoUploadOperate(phone,title,shortVideoPath,shortVideoPath,false);
                           }
                        }
                    });
                    HttpInfo request = HttpInfo.builder().addDownloadFile(fileDownloadRequest).build();
                    // A 120 timeout is set for the download; a failure reaches the onFinish
                    // callback above as an unsuccessful response.
                    HttpUtil.builder().setTimeout(120).build(this).doDownloadFileAsync(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while setting up the download falls back to uploading the
                    // recording without music.
                    shortVideoUploadOperate(phone,title,shortVideoPath,shortVideoPath,false);
                }

            }else{
                shortVideoUploadOperate(phone,title,shortVideoPath,shortVideoPath,false);
            }

        }
    }



    /**
     * Always posts to the UI thread, because the license check calls this from a worker thread and
     * authState starts activities and touches the WebView.
     */
    public void UIAuthState(final boolean bNetwork, final int side) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                authState(bNetwork,side);
            }
        });
    }

    private void authState(boolean bNetwork, int side) {
        // A false bNetwork means the license fetch failed; the page is told through operateError
        // and the scanner does not open.
        if (bNetwork) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the camera permission only the request with code 10 is made; the scanner
                // opens on a later call once the permission is granted.
                if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this.activity,
                            new String[]{Manifest.permission.CAMERA},
                            EXTERNAL_STORAGE_REQ_CAMERA_CODE);
                }else{
                    enterNextPage(side);
                }
            }else {
                enterNextPage(side);
            }

        }
        else {
            mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:operateError('联网授权失败！请检查网络或找服务商')");
        }
    }
    private static String jsString(Object value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    private void enterNextPage(int side) {
        Intent intent = new Intent(this.activity, IDCardScanActivity.class);
        // The scan screen reads the card side (0 front, 1 back) and isvertical 0; its result comes
        // back with request code 1000.
        intent.putExtra("side", side);
        intent.putExtra("isvertical", 0);
        this.activity.startActivityForResult(intent, INTO_IDCARDSCAN_PAGE);
    }

    /**
     * Created when this object is built, so it runs on the thread that built it; the SDK and
     * network callbacks send results here instead of touching the WebView directly.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            // what 3: a liveness step failed; bundle key "one" holds the SDK code shown to the
            // user.
            if(msg.what == 3){
                bundle = msg.getData();
                String code = bundle.getString("one");
                mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:operateError('验证失败["+code+"]')");
            }else if(msg.what==2){
                bundle = msg.getData();
                String code = bundle.getString("one");
                String mediaId = bundle.getString("two");
                String desc = bundle.getString("three");
                mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:publishResult("+jsString(code)+","+jsString(mediaId)+","+jsString(desc)+")");
            }else if(msg.what == 1) {
                JSONObject jsonObject = (JSONObject)msg.obj;
                // A null or empty result opens the result page with code=01; otherwise code=00 and
                // the JSON text goes in content.
                if (jsonObject == null || jsonObject.length() == 0){
                    mAgentWeb.getUrlLoader().loadUrl(ApiUrls.getWechatResultUrl()+"?code=01");
                }else{
                    String content = msg.obj.toString();
                    try {
                        // The JSON is URL-encoded so its braces, quotes and ampersands survive as
                        // one query value; if encoding fails, the raw text is sent.
                        content = URLEncoder.encode(content,"utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mAgentWeb.getUrlLoader().loadUrl(ApiUrls.getWechatResultUrl()+"?code=00&content="+content);
                }

            }
        }
    };
    /*
    * videoFileName 录制的原视频路径
    * videoDistPath 实际上传的视频路径
    * delVideoFlag  上传失败时是否删除 videoDistPath
    * */
    private void shortVideoUploadOperate(String phone,final String title,final String videoFileName,final String videoDistPath,final boolean delVideoFlag){
        // 这里通过网络请求，从用户的AppServer取得上传凭证
        String url = ApiUrls.getAliAuthUrl()+"?mobile="+phone;
        // First fetches temporary upload credentials for this mobile number; the upload only
        // starts once they arrive.
        HttpUtil.builder().setRequestMode(1)
                .build(this)
                .doGetAsync(HttpInfo.builder().setUrl(url).build(), new HttpCallback() {
                    @Override
                    public void onSuccess(HttpInfo response) {
                        String data = response.getResponseText();
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson(data,Map.class);
                        String requestId=map.get("requestId")+"";
                        final String securityToken=map.get("securityToken")+"";
                        final String accessKeyId=map.get("accessKeyId")+"";
                        final String accessKeySecret=map.get("accessKeySecret")+"";
                        // The expiry is read from the key expriedTime, spelled as the response
                        // gives it; a missing key becomes "null".
                        final String expiredTime=map.get("expriedTime")+"";

                        // The SDK retries up to 3 times, with 30-second connect and socket
                        // timeouts.
                        VodHttpClientConfig vodHttpClientConfig = new VodHttpClientConfig.Builder()
                                    .setMaxRetryCount(3) // 设置网络重试的次数。当网络异常时，最多重试此设置的次数
                                    .setConnectionTimeout(30 * 1000)  //设置网络连接的超时时间
                                    .setSocketTimeout(30 * 1000)  //设置网络传输的超时时间
                                    .build();
                        //视频信息
                        SvideoInfo svideoInfo = new SvideoInfo();
                        svideoInfo.setTitle(title);  //设置视频的标题
                        svideoInfo.setDesc(title);  //设置视频的描述
                        svideoInfo.setCateId(1); //设置视频的分类

                        // The cover image path is read from short_image_path each time, not passed
                        // in by the caller.
                        final String imagePath = SpUtils.getString(context,"short_image_path","");
                        final VodSessionCreateInfo vodSessionCreateInfo = new VodSessionCreateInfo.Builder()
                                    .setImagePath(imagePath)  //设置上传封面图片路径
                                    .setVideoPath(videoDistPath)  //设置上传的视频文件路径
                                    .setAccessKeyId(accessKeyId)  //设置AK
                                    .setAccessKeySecret(accessKeySecret) //设置SK
                                    .setSecurityToken(securityToken) //设置STS鉴权的SecurityToken
                                    .setExpriedTime(expiredTime) // 设置STS的过期时间
                                    .setRequestID(requestId) //设置STS的请求Id
                                    .setIsTranscode(true)  //设置是否转码
                                    .setSvideoInfo(svideoInfo)  //设置视频的信息
                                    .setVodHttpClientConfig(vodHttpClientConfig)   //设置网络请求相关的超时时间、重试次数等参数
                                    .build();
                        vodsVideoUploadClient.uploadWithVideoAndImg(vodSessionCreateInfo, new VODSVideoUploadCallback() {
                            @Override
                            public void onUploadSucceed(String videoId, String imageUrl) {
                                Log.i("uploadResult","上传成功");
                                // On success both files are deleted; when no music was added they
                                // are the same path, and deleting it a second time has nothing
                                // left to remove.
                                LanSongFileUtil.deleteFile(videoFileName);
                                LanSongFileUtil.deleteFile(videoDistPath);
                                Message msg = new Message();
                                msg.what = 2;
                                Bundle bundle = new Bundle();// 存放数据
                                // Status "101" marks success for the page's publishResult; every
                                // failure path uses "-1".
                                bundle.putString("one", "101");
                                bundle.putString("two", videoId);
                                bundle.putString("three", "成功");
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }

                            @Override
                            public void onUploadFailed(String code, String message) {
                                ToastUtils.showToast(activity,"上传失败:"+message);
                                Log.e("uploadResult","上传失败:"+message);
                                // Only a merged copy is deleted on failure; with no music
                                // videoDistPath is the recording itself, and the false flag keeps
                                // it so the user can retry.
                                if(delVideoFlag){
                                    LanSongFileUtil.deleteFile(videoDistPath);
                                }
                                Message msg = new Message();
                                msg.what = 2;
                                Bundle bundle = new Bundle();// 存放数据
                                bundle.putString("one", "-1");
                                bundle.putString("two", "");
                                bundle.putString("three", message);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }

                            @Override
                            public void onUploadProgress(long uploaded, long total) {
                                // Integer percent, truncated: 512 of 2048 bytes gives 100*512/2048
                                // = 25.
                                long uploadPrecent =  100*uploaded/total;
                                Log.i("uploadProgress", "onUploadProgress" + uploadPrecent);
                            }

                            @Override
                            public void onSTSTokenExpried() {
                                Log.i("app_upload_tag", "onSTSTokenExpried");
                                // Refreshes with the same credentials captured from the first
                                // response; no new credential request is made.
                                vodsVideoUploadClient.refreshSTSToken(accessKeyId,accessKeySecret,securityToken,expiredTime);
                            }

                            @Override
                            public void onUploadRetry(String code, String message) {
                                Log.i("app_upload_tag", "onUploadRetry");
                            }

                            @Override
                            public void onUploadRetryResume() {
                                Log.i("app_upload_tag", "onUploadRetryResume");
                            }
                        });
                    }
                    @Override
                    public void onFailure(HttpInfo response) {
                        // A failed credential request is reported like a failed upload: status
                        // "-1" with the HTTP error text as the message.
                        Log.i("uploadResult","异常:"+response.getErrorText());
                        Message msg = new Message();
                        msg.what = 2;
                        Bundle bundle = new Bundle();// 存放数据
                        bundle.putString("one", "-1");
                        bundle.putString("two", "");
                        bundle.putString("three", response.getErrorText());
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);                    }
                });
    }
}
