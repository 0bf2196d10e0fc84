/*
 * Reads device and app facts used for risk checks and returns each one as a string. One instance
 * per process wraps the application context. Getters that may lack a permission, hardware or a
 * network catch the failure and return an empty string instead of throwing. Multi-value checks,
 * such as emulator and root detection, build a comma-separated list and then cut the trailing
 * comma.
 */
package com.garvira.pay.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 从设备接口读取风控所需的设备信息.
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    private Context context;

    private DeviceInfo(Context context) {
        // Keeps the application context, so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The context passed on the first call wins, and later contexts are ignored.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /** 终端流水号. */
    public String getTerminalFlowNo() {
        // A 17-digit value down to milliseconds, so two calls within the same millisecond return
        // the same value.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
    }

    public String getImei() {
        try {
            // getDeviceId needs phone-state permission. Without it, the SecurityException becomes
            // an empty string.
            return telephony().getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getImsi() {
        try {
            return telephony().getSubscriberId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /** 由ANDROID_ID得出的UUID. */
    public String getMachineId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A name-based UUID of the ANDROID_ID bytes, so the same id always maps to the same UUID.
        // A null id gives an empty string.
        return androidId == null ? "" : UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
    }

    public String getMacAddress() {
        WifiInfo info = wifiInfo();
        return info == null ? "" : info.getMacAddress();
    }

    public String getDeviceCodeInfo() {
        // Brand, model and OS release joined with "|".
        return Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
    }

    /** 命中的模拟器特征，逗号分隔. */
    public String getEmulatorMatchedFeatures() {
        StringBuilder sb = new StringBuilder();
        if (Build.FINGERPRINT.startsWith("generic")) {
            sb.append("fingerprint,");
        }
        if ("goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)) {
            sb.append("hardware,");
        }
        if (Build.PRODUCT.contains("sdk")) {
            sb.append("product,");
        }
        if (new File("/dev/qemu_pipe").exists()) {
            sb.append("qemu_pipe,");
        }
        // Cuts the trailing comma. Matches on fingerprint and hardware give
        // "fingerprint,hardware", and no match gives an empty string.
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }

    /** 命中的root特征，逗号分隔. */
    public String getRootMatchedFeatures() {
        StringBuilder sb = new StringBuilder();
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            sb.append("test-keys,");
        }
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                // Each su binary found is listed by its own path, not by a short label.
                sb.append(path).append(",");
            }
        }
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }

    /** 当前WiFi名称（不带引号）. */
    public String getWifiName() {
        // getSSID returns the network name wrapped in double quotes, and those quotes are removed
        // here.
        return getCurrentSsid().replace("\"", "");
    }

    public String getCurrentSsid() {
        WifiInfo info = wifiInfo();
        return info == null || info.getSSID() == null ? "" : info.getSSID();
    }

    /** 最近位置：经度,纬度. */
    public String getLbsInfo() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Reads only the network provider's cached fix and requests no new location, so the
            // value may be stale or missing. Longitude comes before latitude.
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location == null ? "" : location.getLongitude() + "," + location.getLatitude();
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getPackName() {
        return context.getPackageName();
    }

    /** 应用签名证书的SHA-256. */
    public String getCheckSum() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Hashes the hex string form of the first signing certificate. Any failure, including
            // an unknown package, gives an empty string.
            return HashUtils.sha256(info.signatures[0].toCharsString());
        } catch (Exception e) {
            return "";
        }
    }

    public String getIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Returns the first non-loopback address whose raw form is 4 bytes, which is
                    // the first IPv4 address in interface order.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // 取不到IP
        }
        return "";
    }

    /** 各网卡MAC，逗号分隔. */
    public String getMacList() {
        StringBuilder sb = new StringBuilder();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String mac = mac(ni);
                // Interfaces without a hardware address give an empty string and are left out of
                // the list.
                if (mac.length() > 0) {
                    sb.append(mac).append(",");
                }
            }
        } catch (Exception e) {
            // 取不到网卡
        }
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }

    /** wlan0网卡MAC. */
    public String getMacInfo() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            return ni == null ? "" : mac(ni);
        } catch (Exception e) {
            return "";
        }
    }

    public String getDeviceSn() {
        return Build.SERIAL;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private WifiInfo wifiInfo() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    private static String mac(NetworkInterface ni) throws Exception {
        byte[] bytes = ni.getHardwareAddress();
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masks each byte to the range 0 to 255 and prints it as two uppercase hex digits
            // followed by a colon. The last colon is then cut, so bytes 0x0A and 0xFF give
            // "0A:FF".
            sb.append(String.format("%02X:", b & 0xff));
        }
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }
}
