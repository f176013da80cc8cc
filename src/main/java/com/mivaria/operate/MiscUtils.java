/*
 * Small static helpers for parsing JSON, closing resources and printing Bundle contents.
 */
package com.mivaria.operate;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.util.Set;

import org.json.JSONObject;

public final class MiscUtils {

    /**
     * Any parse exception prints its stack trace and returns defaultValue, which may itself be
     * null.
     */
    public static JSONObject parseJsonOrDefault(String text, JSONObject defaultValue) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Catches Throwable, so even Errors thrown by close are discarded.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Entries follow keySet iteration order. index only records that the first entry has been
     * written, so every later entry gets a leading comma. Example: keys a=1 and b=2 give "{a=1,
     * b=2}", and a null bundle gives "{}".
     */
    public static String bundleToString(@Nullable Bundle bundle) {
        if (bundle != null) {
            StringBuilder builder = new StringBuilder();
            Set<String> keys = bundle.keySet();
            int index = 0;
            builder.append("{");
            for (String key : keys) {
                if (index != 0) {
                    builder.append(String.format(", %s=%s", key, bundle.get(key)));
                } else {
                    index++;
                    builder.append(String.format("%s=%s", key, bundle.get(key)));
                }
            }
            builder.append("}");
            return builder.toString();
        }
        return "{}";
    }
}
