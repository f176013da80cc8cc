/*
 * Gives web page scripts a key-value store with two layers: an in-memory table for the current
 * object's lifetime and a file-backed store under the unit name "native_storage". Writes go to
 * memory, and to the file only when asked; reads check memory first and fall back to the file;
 * removals clear both layers.
 */
package com.mivaria.operate.component.web;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.PropertyStore;

import java.util.Properties;

@Keep
public class StorageJsInterface {

    public static final String exposedName = "storageNativeApi";
    private final static String persistUnitName = "native_storage";
    /**
     * Opened once when the object is created; every persisting write or remove commits it straight
     * away.
     */
    private final PropertyStore fileProps = PropertyStore.open(persistUnitName);
    private final Properties memoryProps = new Properties();

    @Keep
    @JavascriptInterface
    public void setItem(String key, String value) {
        memoryProps.put(key, value);
    }

    @Keep
    @JavascriptInterface
    public void setItem(String key, String value, boolean persist) {
        memoryProps.put(key, value);
        if (persist) {
            fileProps.put(key, value);
            fileProps.commit();
        }
    }

    @Keep
    @JavascriptInterface
    public String getItem(String key) {
        if (memoryProps.containsKey(key)) {
            Object ret = memoryProps.get(key);
            if (ret != null) {
                return String.valueOf(ret);
            }
        }
        return fileProps.getString(key, "");
    }

    @Keep
    @JavascriptInterface
    public void removeItem(String key) {
        memoryProps.remove(key);
        fileProps.remove(key);
        fileProps.commit();
    }
}
