/*
 * Fetches the include and exclude URI rule lists from the platform config endpoint and delivers
 * them asynchronously as a UriRules through the given callback. UriRules decides whether the
 * response counts as success and pulls the two arrays out of it.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.network.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnableUriRequest {

    public static final String ENABLE_URI_PATH = "stk/pc/v1.0/conf-enableUri";

    public void fetch(AlResultCallback<UriRules> callback) {
        RequestBuilder.post()
                .setUrl(ApiConfig.platformApiUrl + ENABLE_URI_PATH)
                .executeAsync(EnableUriRequest.UriRules.class, callback);
    }

    public static class UriRules implements ResponseParser {
        public JSONArray include; // 包含
        public JSONArray exclude; // 排除

        @Override
        public boolean isSuccess(int httpCode, JSONObject result) {
            // Success needs HTTP 200, a code of 0 and a result key that is present.
            return httpCode == 200 && new JsonChecker()
                    .addEquals(0, "code")
                    .addExists("result")
                    .validate(result);
        }

        @Override
        public void parse(JSONObject result) {
            JSONObject uri = result.optJSONObject("uri");
            // Without a uri object both arrays stay null, which hasIncludeRules treats as no
            // rules.
            if (uri != null) {
                include = uri.optJSONArray("include");
                exclude = uri.optJSONArray("exclude");
            }
        }

        public boolean hasIncludeRules() {
            // An empty array counts as no rules, the same as a missing one.
            return include != null && include.length() > 0;
        }
    }

}
