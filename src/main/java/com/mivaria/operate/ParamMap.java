/*
 * Collects string request parameters in a HashMap through chainable put and putAll, where a
 * repeated key keeps the last value.
 */
package com.mivaria.operate;

import java.util.HashMap;
import java.util.Map;

public class ParamMap {
    public final Map<String, String> params = new HashMap<>();
    public ParamMap put(String key, String value) {
        this.params.put(key, value);
        return this;
    }
    public ParamMap putAll(Map<String, String> map) {
        this.params.putAll(map);
        return this;
    }
    public Map<String, String> getParams() {
        return params;
    }
}
