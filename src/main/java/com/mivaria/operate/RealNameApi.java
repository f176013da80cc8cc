/*
 * Posts the real name and ID card number as body params to the realname-edit endpoint, with the
 * logged-in user's token in the MTOKEN header. The response is judged by RealNameHandler.
 */
package com.mivaria.operate;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.HashMap;

import org.json.JSONObject;

public class RealNameApi {
    public static final String REALNAME_EDIT_URL = ApiConfig.PLATFORM_API_URL + "udb/info/sdk/v2.0/realname-edit";

    public static void submitRealName(String name, String idcard, AlResultCallback<RealNameHandler> callback) {
        UserProvider userProvider = AppComponents.getInstance().getUserProvider();
        HashMap<String, String> params = new HashMap<>();
        params.put("realname", name);
        params.put("idcard", idcard);
        RequestBuilder.post()
                .addHeader("MTOKEN", userProvider.getLoginInfo().getToken())
                .setUrl(REALNAME_EDIT_URL)
                .addBodyParams(params)
                .executeAsync(RealNameHandler.class, callback);
    }

    public static class RealNameHandler implements ResponseParser {

        @Override
        public boolean isSuccess(int status, JSONObject rspJson) {
            // Success depends only on the body's "code" being 0, whatever the HTTP status.
            return new JsonChecker().addEquals(0, "code").validate(rspJson);
        }

        /**
         * Reads nothing from the body.
         */
        @Override
        public void parse(JSONObject rspJson) {
        }
    }
}
