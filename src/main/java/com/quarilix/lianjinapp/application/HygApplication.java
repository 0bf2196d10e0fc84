/*
 * Sets up process-wide services once, when the app process starts: Umeng analytics, the OkHttp
 * client settings, the native video libraries with their HTTP layer, and the LanSo video editor
 * SDK. onCreate runs each setup step in a fixed order after the base class has finished its own
 * start-up.
 */
package com.quarilix.lianjinapp.application;

import android.os.Environment;

import com.aliyun.common.httpfinal.QupaiHttpFinal;
import com.http.OkHttpConfig;
import com.lansosdk.videoeditor.LanSoEditor;
import com.mob.MobApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;

public class HygApplication extends MobApplication {

    @Override
    public void onCreate() {
        // The base class must initialise first, before any SDK is given this context.
        super.onCreate();
        umengInit();
        mobInit();
        okHttp3LibsInit();
        loadLibsInit();
        LanSoEditor.initSDK(getApplicationContext());
    }

    /**
     * 友盟初始化
     */
    private void umengInit(){
        UMConfigure.init(
                this,
                UMConfigure.DEVICE_TYPE_PHONE ,
                ""
        );
    }

    private void mobInit(){
        MobclickAgent.setScenarioType(
                this,
                MobclickAgent.EScenarioType.E_UM_NORMAL
        );
    }

    private void okHttp3LibsInit(){
        // The download path ends with a slash but the cache path does not, because the cache path
        // is wrapped in a File.
        String appDownLoadPath = Environment.getExternalStorageDirectory().getPath() + "/okHttp_download/";
        String diskCacheDir = Environment.getExternalStorageDirectory().getPath() + "/okHttp_cache";
        OkHttpConfig.with(this)
                .setConnectTimeout(15)
                .setReadTimeout(15)
                .setWriteTimeout(15)
                .setCacheSize(10 * 1024 * 1024)
                .setCacheTime(1)
                .setLogTag("HttpLog")
                .setDiskCacheEnabled(false)
                .setCookieEnabled(true)
                .setRetryOnFailure(false)
                .setLogEnabled(false)
                .setCacheDir(new File(diskCacheDir))
                .setDownloadPath(appDownLoadPath)
                .setCharset("UTF-8")
                .setFileCharset("UTF-8")
                .apply();
    }

    private void loadLibsInit(){
        // If any library cannot be found, loadLibrary throws UnsatisfiedLinkError, which aborts
        // app start-up. QuCore is loaded after its third-party dependency.
        System.loadLibrary("live-openh264");
        System.loadLibrary("QuCore-ThirdParty");
        System.loadLibrary("QuCore");
        // This runs only after the native libraries have loaded.
        QupaiHttpFinal.getInstance().initOkHttpFinal();
    }
}
