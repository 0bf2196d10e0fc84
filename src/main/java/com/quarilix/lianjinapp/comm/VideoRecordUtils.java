/*
 * Starts video recording only when camera, microphone and external storage permissions are all
 * held, and otherwise asks for them. The calling page must handle two results:
 * onRequestPermissionsResult with code 10000 and onActivityResult with code 2001. Nothing here
 * retries after a grant, so the page has to call startVideoRecord again itself.
 */
package com.quarilix.lianjinapp.comm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.aliyun.demo.recorder.AliyunVideoRecorder;
import com.aliyun.struct.recorder.CameraType;
import com.aliyun.struct.recorder.FlashType;
import com.aliyun.struct.snap.AliyunSnapVideoParam;

public class VideoRecordUtils {
    // 录制所需权限, 结果在页面的 onRequestPermissionsResult(10000) 里处理
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // 已有权限时打开录制页面, 结果在 onActivityResult(2001) 里处理
    public static void startVideoRecord(Activity activity, Context context) {
        if (PermissionUtils.checkPermissions(context, PERMISSIONS)) {
            // The builder sets the front camera, flash on, beauty on at level 60 and a duration
            // range of 5000 to 30000; every call uses the same settings.
            AliyunSnapVideoParam recordParam = new AliyunSnapVideoParam.Builder()
                    .setResolutionMode(3)
                    .setRatioMode(2)
                    .setRecordMode(0)
                    .setBeautyLevel(60)
                    .setBeautyStatus(true)
                    .setCameraType(CameraType.FRONT)
                    .setFlashType(FlashType.ON)
                    .setMinDuration(5000)
                    .setMaxDuration(30000)
                    .setSortMode(0)
                    .build();
            AliyunVideoRecorder.startRecordForResult(activity, 2001, recordParam);
        } else {
            PermissionUtils.requestPermissions(activity, PERMISSIONS, 10000);
        }
    }
}
