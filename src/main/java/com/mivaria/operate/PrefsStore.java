/*
 * Wraps one private SharedPreferences file with typed getters and setters. The preferences object
 * is looked up again on every call. All writes go through apply(), so they are committed in the
 * background rather than before the method returns.
 */
package com.mivaria.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 封装 SharedPreferences 配置项的读写。
 */
public class PrefsStore {

    public static SharedPreferences getPreferences() {
        // The file name replaces dots with underscores, so "com.mivaria.im" becomes "com_mivaria_im".
        String name = "com.mivaria.im";
        name = name.replaceAll("\\.", "_");
        return SdkEntry.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 根据 key 获取配置，配置不存在时返回默认值
     *
     * @param key           key
     * @param defaultResult 默认值
     * @return value
     */
    public static String getStringOrDefault(String key, String defaultResult) {
        // A stored empty string still wins over the default; only a missing key returns
        // defaultResult.
        final String value = getString(key);
        if (value != null) {
            defaultResult = value;
        }
        return defaultResult;
    }

    /**
     * Returns null rather than a default when the key is absent.
     */
    public static String getString(String key) {
        if (getPreferences().contains(key)) {
            return getPreferences().getString(key, null);
        }
        return null;
    }

    /**
     * 保存配置
     *
     * @param key   key
     * @param value value
     */
    public static void putString(String key, String value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Each entry is written with its own editor and apply() call, not as one batch.
     */
    public static void putAll(HashMap<String, String> map) {
        for (String key : map.keySet()) {
            putString(key, map.get(key));
        }
    }

    public static void putBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The contains check decides the result, so the fallback passed to the underlying getter is
     * never the value returned.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        if (getPreferences().contains(key)) {
            return getPreferences().getBoolean(key, false);
        }
        return defaultValue;
    }

    public static void putLong(String key, long value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(String key, long defaultValue) {
        if (getPreferences().contains(key)) {
            return getPreferences().getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public static void putInt(String key, int value) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(String key, int defaultValue) {
        if (getPreferences().contains(key)) {
            return getPreferences().getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * 清除数据
     */
    public static void clearString(String key) {
        // Stores an empty string instead of removing the key. Afterwards getString returns "" and
        // getStringOrDefault returns "" rather than its default; use remove to make the key
        // absent.
        putString(key, "");
    }

    public static Map<String, ?> getAll() {
        return getPreferences().getAll();
    }
}
