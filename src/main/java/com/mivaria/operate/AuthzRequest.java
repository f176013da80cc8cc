/*
 * A request object carrying a path, a version, a payload string, a function type that starts as
 * "authz" and an optional userCapaid. toJson writes ver, data, userCapaid and funcType; the signer
 * base class gets the path as raw source.
 */
package com.mivaria.operate;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthzRequest extends AbstractSigner {
    public final String path;
    public final String version;
    public final String data;
    public String funcType = "authz";
    public String userCapaid;

    public AuthzRequest(String path, String version, String data) {
        this.path = path;
        this.version = version;
        this.data = data;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    public void setUserCapaid(String userCapaid) {
        this.userCapaid = userCapaid;
    }

    @Override
    public String getRawSource() {
        return path;
    }

    /**
     * Returns null instead of building a source from the given data.
     */
    @Override
    public String buildSource(String data) {
        return null;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("ver", version);
            object.put("data", data);
            // With org.json, put with a null value removes the key, so an unset userCapaid (or a
            // null version or data) leaves that key out of the JSON.
            object.put("userCapaid", userCapaid);
            object.put("funcType", funcType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
