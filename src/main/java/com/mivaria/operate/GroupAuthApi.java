/*
 * Requests a group authorization token. It posts the common parameters plus the uid, with the
 * token in an MTOKEN header, and delivers a parsed TokenModel to the callback asynchronously.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.RequestBuilder;

import org.json.JSONObject;

public class GroupAuthApi {

    public static final String GROUP_AUTH_PATH = "player/group/sdk/v2.0/group-auth";

    public static void requestGroupAuth(String uid, String token, AlResultCallback<TokenModel> rc) {
        ChainedMap params = AppComponents.getInstance().getCommonParams();
        params.put("uid", uid);

        // The full URL is the platform base URL joined directly to the relative path, so the base
        // must end with a slash.
        final String urlReadSMSCode = ApiConfig.platformApiUrl + GROUP_AUTH_PATH;

        RequestBuilder.post()
                .setUrl(urlReadSMSCode)
                .addHeader("MTOKEN", token)
                .addBodyParams(params)
                .executeAsync(TokenModel.class, rc);
    }

    public static class TokenModel implements ResponseParser {

        public String token;
        public String uid;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // Success needs HTTP 200 and, going by the checker calls, a code field equal to 0 and
            // a result field that is present.
            return statusCode == 200 && new JsonChecker()
                    .addEquals(0, "code")
                    .addExists("result")
                    .validate(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing fields become empty strings rather than null.
            token = json.optString("token", "");
            uid = json.optString("uid", "");
        }

        @NonNull
        @Override
        public String toString() {
            // The token is printed under the label value.
            return "TokenModel{" +
                    "value='" + token + '\'' +
                    ", uid='" + uid + '\'' +
                    '}';
        }
    }

}
