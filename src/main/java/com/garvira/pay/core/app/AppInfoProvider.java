/*
 * Holds the SDK environment mode as a static, which PayEntry.pay sets, and looks up the host app's
 * own PackageInfo. The lookup returns null when the package manager cannot find the package.
 */
package com.garvira.pay.core.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 接入应用的信息与SDK环境.
 */
public class AppInfoProvider {

    /** 环境：1为生产，其他为测试. */
    public static int envMode = 0;

    public static PackageInfo getAppInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getEnvMode() {
        return envMode;
    }
}
