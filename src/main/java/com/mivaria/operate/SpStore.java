/*
 * Static wrapper over private SharedPreferences, by default the "ssoconfigs" file, that runs every
 * key through Md5Util.md5 before reading or writing. init must run first to set appContext, since
 * every method reads it. One-shot writes (putString, putAll, remove) commit synchronously, while
 * edit and editFile hand out a ConfigEditor whose staged changes persist only on its apply or
 * commit.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Suppresses the lint warning for calling commit rather than apply.
 */
@SuppressLint("ApplySharedPref")
public class SpStore {

    private static final String SSO_SHARED_PREFERENCES_NAME = "ssoconfigs";

    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Keeps the application context, not the passed one, so this static field does not hold an
     * Activity.
     */
    public static void init(Context applicationContext) {
        appContext = applicationContext.getApplicationContext();
    }

    /**
     * 获取当前配置项
     *
     * @param key          String
     * @param defaultValue int
     */
    public static int getInt(String key, int defaultValue) {
        return getInt(SSO_SHARED_PREFERENCES_NAME, key, defaultValue);
    }

    public static int getInt(String name, String key, int defaultValue) {
        // Values must be read with the getter matching their stored type; because keys are hashed,
        // entries written without Md5Util.md5 are not found.
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(Md5Util.md5(key), defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getLong(SSO_SHARED_PREFERENCES_NAME, key, defaultValue);
    }

    public static long getLong(String name, String key, long defaultValue) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(Md5Util.md5(key), defaultValue);
    }

    /**
     * 存储字符串，并覆盖原字符串
     *
     * @param key   String
     * @param value String
     */
    public static void putString(String key, String value) {
        final SharedPreferences sp = appContext.getSharedPreferences(SSO_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(Md5Util.md5(key), value).commit();
    }

    public static void putAll(Map<String, Object> values) {
        // A null or empty map writes nothing; all supported entries land in a single commit.
        if (values != null && !values.isEmpty()) {
            SharedPreferences sp = appContext.getSharedPreferences(SSO_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            for (String key : values.keySet()) {
                Object value = values.get(key);
                String md5Key = Md5Util.md5(key);
                // Only String, Integer, Long and Boolean values are stored; any other type, or a
                // null value, is skipped silently.
                if (value instanceof String) {
                    edit.putString(md5Key, (String) value);
                } else if (value instanceof Integer) {
                    edit.putInt(md5Key, (Integer) value);
                } else if (value instanceof Long) {
                    edit.putLong(md5Key, (Long) value);
                } else if (value instanceof Boolean) {
                    edit.putBoolean(md5Key, (Boolean) value);
                }
            }
            edit.commit();
        }
    }

    /**
     * 获取当前配置项
     *
     * @param key          String
     * @param defaultValue String
     */
    public static String getString(String key, String defaultValue) {
        return getString(SSO_SHARED_PREFERENCES_NAME, key, defaultValue);
    }

    public static String getString(String name, String key, String defaultValue) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE).getString(Md5Util.md5(key), defaultValue);
    }

    /**
     * 移除配置
     *
     * @param key String
     */
    public static void remove(String key) {
        final SharedPreferences sp = appContext.getSharedPreferences(SSO_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(Md5Util.md5(key)).commit();
    }

    /**
     * 获取配置工具对象
     */
    public static ConfigEditor edit() {
        final SharedPreferences preferences = appContext.getSharedPreferences(SSO_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Nothing is committed here; callers must call apply or commit on the returned
        // ConfigEditor.
        return new ConfigEditor(preferences.edit());
    }

    public static ConfigEditor editFile(String name) {
        final SharedPreferences preferences = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        return new ConfigEditor(preferences.edit());
    }

    /**
     * 配置工具
     */
    public static class ConfigEditor {
        /**
         * Staged edits whose keys are hashed the same way as SpStore's getters, so they can be
         * read back through them.
         */
        public final SharedPreferences.Editor editor;

        public ConfigEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void putString(String key, String value) {
            editor.putString(Md5Util.md5(key), value);
        }

        public void putLong(String key, long value) {
            editor.putLong(Md5Util.md5(key), value);
        }

        public void putInt(String key, int value) {
            editor.putInt(Md5Util.md5(key), value);
        }

        public void apply() {
            editor.apply();
        }

        public void commit() {
            editor.commit();
        }

        /**
         * Per SharedPreferences.Editor, a clear is applied before the other staged edits on
         * commit, whatever the call order.
         */
        public void clear() {
            editor.clear();
        }

        public void remove(String key) {
            editor.remove(Md5Util.md5(key));
        }
    }

}
