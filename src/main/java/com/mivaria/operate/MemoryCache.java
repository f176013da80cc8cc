/*
 * An in-memory key-value store over one ConcurrentHashMap, with typed put and get pairs for bytes,
 * strings, booleans, ints and longs, plus two objects under fixed keys. Puts skip null keys and
 * null values, which ConcurrentHashMap would reject; getters return a default when the key is null
 * or absent. Values are cast on read, so reading a key through a getter of another type throws
 * ClassCastException.
 */
package com.mivaria.operate;

import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache {
    public ConcurrentHashMap<String, Object> store;

    public MemoryCache(int initialCapacity) {
        store = new ConcurrentHashMap<>(initialCapacity);
    }

    public void putBytes(String key, byte[] value) {
        if (key != null && value != null) {
            store.put(key, value);
        }
    }

    public byte[] getBytes(String key) {
        // A null key and an absent key both give null.
        return key != null ? (byte[]) store.get(key) : null;
    }

    public void putString(String key, String value) {
        if (key != null && value != null) {
            store.put(key, value);
        }
    }

    public String getString(String key) {
        // Missing or null keys read as an empty string.
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        if (key != null && store.containsKey(key)) {
            return (String) store.get(key);
        }
        return defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        if (key != null) {
            store.put(key, value);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (key != null && store.containsKey(key)) {
            // The stored Boolean is unboxed; a key written by another typed put fails the cast.
            return (Boolean) store.get(key);
        }
        return defaultValue;
    }

    public void putInt(String key, int value) {
        if (key != null) {
            store.put(key, value);
        }
    }

    public int getInt(String key) {
        // Missing or null keys read as 0.
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        if (key != null && store.containsKey(key)) {
            return (Integer) store.get(key);
        }
        return defaultValue;
    }

    public void putLong(String key, long value) {
        if (key != null) {
            store.put(key, value);
        }
    }

    public long getLong(String key, long defaultValue) {
        if (key != null && store.containsKey(key)) {
            return (Long) store.get(key);
        }
        return defaultValue;
    }

    public void setLogBean(LogBean logBean) {
        if (logBean != null) {
            store.put("logBean", logBean);
        }
    }

    public LogBean getLogBean() {
        // A missing entry gives a fresh LogBean on each call that is not stored, so changes to it
        // are lost unless passed to setLogBean.
        LogBean logBean = (LogBean) store.get("logBean");
        if (logBean != null) {
            return logBean;
        }
        return new LogBean();
    }

    public void setConfig(ServerConfig umcConfigBean) {
        if (umcConfigBean != null) {
            store.put("current_config", umcConfigBean);
        }
    }

    public ServerConfig getConfig() {
        ServerConfig config = (ServerConfig) store.get("current_config");
        if (config != null) {
            return config;
        }
        LogUtil.log("UmcConfigBean为空", "请核查");
        // As with getLogBean, the default-built config is returned after a log line but not
        // stored.
        return new ServerConfig.ServerConfigBuilder().build();
    }
}
