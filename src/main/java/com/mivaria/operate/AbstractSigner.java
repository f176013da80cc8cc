/*
 * Subclasses build a source string from raw data; digest returns the lower-cased Md5Util.md5 of
 * that string.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public abstract class AbstractSigner {

    public abstract String getRawSource();

    public abstract JSONObject toJson();

    /**
     * 摘要签名
     */
    public String digest(String rawData) {
        return Md5Util.md5(buildSource(rawData)).toLowerCase();
    }

    public abstract String buildSource(String rawData);
}
