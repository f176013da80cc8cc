package com.mivaria.operate.support;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap whose chain returns the map itself, so entries can be put in one expression.
 */
public class ChainedMap<K, V> extends HashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * Returns def when the key is missing or maps to null.
     */
    public V opt(K key, V def) {
        V value = get(key);
        return value == null ? def : value;
    }

    /**
     * Each entry formatted with format (key, then value), joined by separator, e.g.
     * string("%s=%s", "\n") gives "a=1\nb=2".
     */
    public String string(String format, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<K, V> entry : entrySet()) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(String.format(format, entry.getKey(), entry.getValue()));
        }
        return sb.toString();
    }
}
