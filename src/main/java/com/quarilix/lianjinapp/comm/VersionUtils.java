/*
 * Reads the app's own versionCode from the package manager and returns 0 when its package info
 * cannot be found.
 */
package com.quarilix.lianjinapp.comm;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {
    // 当前版本号, 取不到时为 0
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
