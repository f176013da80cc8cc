/*
 * Decides whether a game-create reply succeeded and reads the new account name out of its result
 * object.
 */
package com.mivaria.operate;

import org.json.JSONObject;

/**
 * game-create reply: the new game account.
 */
public class CreatedAccountEntity implements ResponseParser {
    public String account = "";

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        // Success needs a code of 0 and a result that is not empty.
        return new JsonChecker()
                .addEquals(0, "code")
                .addNotEmpty("result")
                .validate(response);
    }

    @Override
    public void parse(JSONObject result) {
        account = result.optString("account");
    }
}
