/*
 * Answers two connectivity questions without keeping state: whether the active network reports
 * connected, and whether the JVM property http.proxyHost holds a non-empty host.
 */
package com.quarilix.lianjinapp.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class NetworkUtils {
    // 是否有可用网络
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 是否设置了代理
    public static boolean isProxyEnabled(Context context) {
        String host = System.getProperty("http.proxyHost");
        return !TextUtils.isEmpty(host);
    }
}
