/*
 * Signer whose raw source is the wrapped token string. buildSource returns null and toJson returns
 * an empty object.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public class TokenInfo extends AbstractSigner {

    public final String value;

    public TokenInfo(String value) {
        this.value = value;
    }

    @Override
    public String getRawSource() {
        return value;
    }

    @Override
    public String buildSource(String source) {
        return null;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }
}
