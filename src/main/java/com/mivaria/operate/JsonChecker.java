package com.mivaria.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects rules on the keys of a JSON object; validate passes only when every rule holds.
 * Values are compared as text, so 0 matches both an int and a long 0.
 */
public class JsonChecker {

    private final List<Object[]> equalsRules = new ArrayList<>();
    private final List<String> existsKeys = new ArrayList<>();
    private final List<String> notEmptyKeys = new ArrayList<>();

    public JsonChecker addEquals(Object value, String key) {
        equalsRules.add(new Object[]{key, value});
        return this;
    }

    /**
     * The key must be present; its value may be empty or null.
     */
    public JsonChecker addExists(String key) {
        existsKeys.add(key);
        return this;
    }

    /**
     * The value must be a non-empty string, object or array.
     */
    public JsonChecker addNotEmpty(String key) {
        notEmptyKeys.add(key);
        return this;
    }

    public boolean validate(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Object[] rule : equalsRules) {
            Object value = json.opt((String) rule[0]);
            if (value == null || !String.valueOf(rule[1]).equals(String.valueOf(value))) {
                return false;
            }
        }
        for (String key : existsKeys) {
            if (!json.has(key)) {
                return false;
            }
        }
        for (String key : notEmptyKeys) {
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                return false;
            }
            if (value instanceof JSONObject && ((JSONObject) value).length() == 0
                    || value instanceof JSONArray && ((JSONArray) value).length() == 0
                    || value.toString().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
