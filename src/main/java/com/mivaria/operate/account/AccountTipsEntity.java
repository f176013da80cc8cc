/*
 * Parsed form of the account tips response: the tip text and the label of its button, which the
 * selector dialog's tip view shows. Both default to empty strings until parse runs.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.ResponseParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountTipsEntity implements Serializable, ResponseParser {
  String content = "";
  String btnText = "";

  public AccountTipsEntity() {
  }

  @Override
  public boolean isSuccess(int statusCode, JSONObject response) {
    return new JsonChecker()
        .addEquals(0, "code")
        .addNotEmpty("result")
        .validate(response);
  }

  /**
   * Only the first entry of buttons is read. A missing array or entry leaves btnText empty, and a
   * missing content key gives the empty string from optString.
   */
  @Override
  public void parse(JSONObject result) {
    JSONArray btns = result.optJSONArray("buttons");
    if (btns != null) {
      JSONObject btn = btns.optJSONObject(0);
      if (btn != null) {
        btnText = btn.optString("name");
      }
    }
    content = result.optString("content");
  }
}
