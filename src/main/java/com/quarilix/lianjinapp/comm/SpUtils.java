/*
 * Reads and writes key/value pairs in one private SharedPreferences file named app_data, opened
 * through getSp on every call. put picks the typed setter from the value's runtime class, and a
 * value must be read back with the getter of that type. Writes use apply, which updates memory at
 * once and writes to disk in the background.
 */
package com.quarilix.lianjinapp.comm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 所有值都存在同一个 SharedPreferences 文件里
 */
public class SpUtils {
    private static final String FILE_NAME = "app_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).apply();
    }

    // 按值的类型保存
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSp(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other value, including Double and null, is stored as its String.valueOf text, so
            // null is saved as "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds another type, for example a
     * value that put saved as a String.
     */
    public static int getInt(Context context, String key, int defValue) {
        return getSp(context).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getSp(context).getBoolean(key, defValue);
    }
}
