/*
 * Wraps an Android SharedPreferences file so keys are stored through DesCipher.encrypt, and String
 * values are encrypted the same way and decrypted on read; other types, including string sets, are
 * stored as given under the encrypted key. The static save and remove helpers work on the default
 * file, named after the SDK name plus "_pref", and each builds a fresh instance and applies its
 * single change at once. Instance puts, removes and clear collect in one lazily created editor
 * until apply is called.
 */
package com.mivaria.operate;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Set;

public class EncryptedPrefs {
    /**
     * Set by getDefault or open right after construction; every getter and getEditor dereference
     * it.
     */
    public SharedPreferences prefs;

    public static void saveString(String key, String value) {
        EncryptedPrefs.getDefault().putString(key, value).apply();
    }

    public static String loadString(String key, String defaultValue) {
        return EncryptedPrefs.getDefault().getString(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {
        EncryptedPrefs.getDefault().putBoolean(key, value).apply();
    }

    public static boolean loadBoolean(String key, boolean defaultValue) {
        return EncryptedPrefs.getDefault().getBoolean(key, defaultValue);
    }

    public static void saveInt(String key, int value) {
        EncryptedPrefs.getDefault().putInt(key, value).apply();
    }

    public static int loadInt(String key, int defaultValue) {
        return EncryptedPrefs.getDefault().getInt(key, defaultValue);
    }

    public static void saveFloat(String key, float value) {
        EncryptedPrefs.getDefault().putFloat(key, value).apply();
    }

    public static float loadFloat(String key, float defaultValue) {
        return EncryptedPrefs.getDefault().getFloat(key, defaultValue);
    }

    public static void removeKey(String key) {
        EncryptedPrefs.getDefault().remove(key).apply();
    }

    /**
     * A new wrapper is built on each call, so separate calls never share an editor batch.
     */
    public static EncryptedPrefs getDefault() {
        EncryptedPrefs store = new EncryptedPrefs();
        String prefName = OperateSdk.getOptions().sdkName + "_pref";
        // Needs OperateSdk's options and app context to be in place; the file is opened private to
        // the app.
        store.prefs = OperateSdk.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        return store;
    }

    public static EncryptedPrefs open(@NonNull String name) {
        EncryptedPrefs store = new EncryptedPrefs();
        store.prefs = OperateSdk.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);

        return store;
    }

    public SharedPreferences.Editor editor;
    /**
     * Created lazily and kept after apply, so all puts on one instance share one editor batch.
     */
    public final SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = prefs.edit();
        }

        return editor;
    }

    public static String encryptKey(String key) {
        return DesCipher.encrypt(key);
    }

    public static String decryptKey(String key) {
        return DesCipher.decrypt(key);
    }

    @Nullable
    public String getString(String key, @Nullable String defValue) {
        // The contains check means defValue is returned as is and never passed through decryptKey;
        // a stored value is decrypted with the same cipher used for keys.
        if (prefs.contains(encryptKey(key))) {
            return decryptKey(prefs.getString(encryptKey(key), defValue));
        }
        return defValue;
    }

    @Nullable
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        // Set members come back exactly as stored, without decryption.
        return prefs.getStringSet(encryptKey(key), defValues);
    }

    public int getInt(String key, int defValue) {
        // Reading a key with a getter of a different type than it was stored with throws
        // ClassCastException, as SharedPreferences does.
        return prefs.getInt(encryptKey(key), defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(encryptKey(key), defValue);
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(encryptKey(key), defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(encryptKey(key), defValue);
    }

    public boolean contains(String key) {
        return prefs.contains(encryptKey(key));
    }

    public EncryptedPrefs putString(String key, @Nullable String value) {
        if (value != null) {
            // A null value is ignored rather than removing the key.
            getEditor().putString(encryptKey(key), encryptKey(value));
        }
        return this;
    }

    public EncryptedPrefs putStringSet(String key, @Nullable Set<String> value) {
        if (value != null) {
            getEditor().putStringSet(encryptKey(key), value);
        }
        return this;
    }

    public EncryptedPrefs putInt(String key, int value) {
        getEditor().putInt(encryptKey(key), value);
        return this;
    }

    public EncryptedPrefs putLong(String key, long value) {
        getEditor().putLong(encryptKey(key), value);
        return this;
    }

    public EncryptedPrefs putFloat(String key, float value) {
        getEditor().putFloat(encryptKey(key), value);
        return this;
    }

    public EncryptedPrefs putBoolean(String key, boolean value) {
        getEditor().putBoolean(encryptKey(key), value);
        return this;
    }

    public EncryptedPrefs remove(String key) {
        getEditor().remove(encryptKey(key));
        return this;
    }

    public void apply() {
        // Nothing put on this instance is saved before this call, and SharedPreferences writes it
        // to disk asynchronously.
        getEditor().apply();
    }

    /**
     * Takes effect only on apply, and then removes every key in the file.
     */
    public EncryptedPrefs clear() {
        getEditor().clear();
        return this;
    }
}
