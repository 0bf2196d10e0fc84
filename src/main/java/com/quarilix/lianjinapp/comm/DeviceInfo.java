/*
 * Static helpers that gather risk-control data: an address for the last known location, the build
 * serial and model, and the wlan0 MAC. Failures fall back instead of throwing. No location or a
 * geocoder I/O error gives null, and an unreadable wlan0 gives a fixed placeholder MAC.
 */
package com.quarilix.lianjinapp.comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 风控信息: 位置、序列号、MAC、机型
 */
public class DeviceInfo {
    // 最近一次定位对应的地址, 没有定位时为 null
    @SuppressLint("MissingPermission")
    public static List<Address> getAddressFromLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Tries the network fix first and GPS only when that is missing. Neither provider is asked
        // for a fresh location.
        Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            return null;
        }
        try {
            // Asks for at most one result. The list may be empty when the geocoder finds no
            // address.
            return new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    // wlan0 的 MAC 地址
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if ("wlan0".equals(ni.getName()) && ni.getHardwareAddress() != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : ni.getHardwareAddress()) {
                        if (sb.length() > 0) {
                            sb.append(":");
                        }
                        // For a byte argument, %02X prints negative values as unsigned, so each
                        // byte is always two uppercase hex digits.
                        sb.append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when wlan0 is absent, has no hardware address, or interface enumeration fails.
        return "02:00:00:00:00:00";
    }

    public static String getPlatformName() {
        return Build.MODEL;
    }
}
