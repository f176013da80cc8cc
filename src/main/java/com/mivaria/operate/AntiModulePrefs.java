/*
 * Stores integer counters in a private SharedPreferences file named "sdk_anti_module" and reaches
 * it through the SDK's application context. While that context is null, every helper does nothing,
 * and getInt reads 0.
 */
package com.mivaria.operate;

import android.content.Context;
import android.content.SharedPreferences;

public final class AntiModulePrefs {

    public static SharedPreferences getPrefs() {
        Context context = OperateSdk.getAppContext();
        if (context == null) return null;
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    public static void putInt(String key, int value) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return;
        prefs.edit().putInt(key, value).apply();
    }

    public static int getInt(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return 0;
        return prefs.getInt(key, 0);
    }

    /**
     * Counts a missing key as 0 and writes back the sum; for example, stored 3 with delta -1
     * writes 2. The write goes through apply, which saves asynchronously.
     */
    public static void addInt(String key, int delta) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return;
        int next = prefs.getInt(key, 0) + delta;
        prefs.edit().putInt(key, next).apply();
    }

    public static void clearAll() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return;
        prefs.edit().clear().apply();
    }

}
