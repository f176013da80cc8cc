/*
 * Opens a named properties file in the SDK main directory, loads it into a Properties map, and
 * serves typed reads and writes against that in-memory map. A lookup encrypts the name once for
 * containsKey and again for getProperty, then decrypts the stored value before parsing it. put and
 * remove change only the map, and commit writes the whole map back over the file. Every read and
 * write first calls isAvailable, so a store whose file could not be created, or has since been
 * deleted, returns defaults and drops writes.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Key-value file under the SDK main dir. Keys and values both pass through EncryptedPrefs.encryptKey
 * on write. Lookups encrypt the name and match it against stored keys, and only values go through
 * decryptKey.
 */
public class PropertyStore {
    public static final String PROPERTIES_EXTENSION = ".properties";
    public Properties properties;
    public String filePath;

    /**
     * Appends ".properties" unless it is already there, so "cfg" opens "cfg.properties". If
     * createFile fails, properties and filePath stay null and the store is unavailable.
     */
    public static PropertyStore open(String name) {
        PropertyStore store = new PropertyStore();
        if (!name.endsWith(PROPERTIES_EXTENSION)) {
            name += PROPERTIES_EXTENSION;
        }
        File fd = new File(OperateSdk.getOptions().getMainDir(), name);
        if (FileUtils.createFile(fd)) {
            store.properties = loadProperties(fd);
            store.filePath = fd.getAbsolutePath();
        }
        return store;
    }

    /**
     * Read errors are printed and swallowed, and the result then holds whatever loaded before the
     * failure, possibly nothing.
     */
    public static Properties loadProperties(File file) {
        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            prop.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return prop;
    }

    /**
     * Does nothing when the file is missing, so it never creates one; commit calls createFile
     * first.
     */
    public static void saveProperties(File file, Properties prop) {
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                return;
            }
            fos = new FileOutputStream(file);
            prop.store(fos, "");
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * put stores String.valueOf(value), so put("n", 5) reads back as 5. put("n", null) stores
     * "null", which fails parsing and yields defValue.
     */
    public Integer getInt(String name, Integer defValue) {
        if (isAvailable()) {
            if (properties.containsKey(EncryptedPrefs.encryptKey(name))) {
                String str = EncryptedPrefs.decryptKey(properties.getProperty(EncryptedPrefs.encryptKey(name)));
                try {
                    return Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    return defValue;
                }
            }
        }
        return defValue;
    }

    public Long getLong(String name, Long defValue) {
        if (isAvailable()) {
            if (properties.containsKey(EncryptedPrefs.encryptKey(name))) {
                String str = EncryptedPrefs.decryptKey(properties.getProperty(EncryptedPrefs.encryptKey(name)));
                try {
                    return Long.parseLong(str);
                } catch (NumberFormatException e) {
                    return defValue;
                }
            }
        }
        return defValue;
    }

    public Float getFloat(String name, Float defValue) {
        if (isAvailable()) {
            if (properties.containsKey(EncryptedPrefs.encryptKey(name))) {
                String str = EncryptedPrefs.decryptKey(properties.getProperty(EncryptedPrefs.encryptKey(name)));
                try {
                    return Float.parseFloat(str);
                } catch (NumberFormatException e) {
                    return defValue;
                }
            }
        }
        return defValue;
    }

    /**
     * parseBoolean never throws. Any stored value other than "true", ignoring case, gives false
     * rather than defValue.
     */
    public Boolean getBoolean(String name, Boolean defValue) {
        if (isAvailable()) {
            if (properties.containsKey(EncryptedPrefs.encryptKey(name))) {
                String str = EncryptedPrefs.decryptKey(properties.getProperty(EncryptedPrefs.encryptKey(name)));
                return Boolean.parseBoolean(str);
            }
        }
        return defValue;
    }

    /**
     * A value put as null comes back as the string "null", not as defValue.
     */
    public String getString(String name, String defValue) {
        if (isAvailable()) {
            if (properties.containsKey(EncryptedPrefs.encryptKey(name))) {
                return EncryptedPrefs.decryptKey(properties.getProperty(EncryptedPrefs.encryptKey(name)));
            }
        }
        return defValue;
    }

    /**
     * Returns this for chaining, and nothing reaches the file until commit.
     */
    public PropertyStore put(String key, Object value) {
        if (isAvailable()) {
            properties.put(EncryptedPrefs.encryptKey(key), EncryptedPrefs.encryptKey(String.valueOf(value)));
        }
        return this;
    }

    public void remove(String key) {
        if (isAvailable()) {
            properties.remove(EncryptedPrefs.encryptKey(key));
        }
    }

    /**
     * Rewrites the file with the full map, so entries dropped with remove disappear from the file
     * too.
     */
    public void commit() {
        if (isAvailable()) {
            File file = new File(filePath);
            if (FileUtils.createFile(file)) {
                saveProperties(file, properties);
            }
        }
    }

    public final boolean isAvailable() {
        // Checks the file on every call, so deleting it from disk disables a store that is already
        // open.
        return properties != null && !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }
}
