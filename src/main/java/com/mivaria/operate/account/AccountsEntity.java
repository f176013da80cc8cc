/*
 * Parses an account-list response into AccountEntry items, each with its RoleEntity list. The
 * entity is itself the ArrayList, so parse appends to it. The selector dialog later reorders these
 * entries and sets the local flags that the JSON does not carry.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsEntity extends ArrayList<AccountsEntity.AccountEntry> implements ResponseParser {

  @Override
  public boolean isSuccess(int statusCode, JSONObject response) {
    return new JsonChecker()
        .addEquals(0, "code")
        .addNotEmpty("result")
        .validate(response);
  }

  /**
   * Appends rather than replaces, so parsing twice into the same instance lists each account
   * twice. List items that are not JSON objects are skipped.
   */
  @Override
  public void parse(final JSONObject result) {
    JSONArray list = result.optJSONArray("list");
    if (list != null && list.length() > 0) {
      for (int i = 0; i < list.length(); i++) {
        JSONObject json = list.optJSONObject(i);
        if (json != null) {
          add(new AccountEntry(json));
        }
      }
    }
  }

  public static class AccountEntry {
    public String alias;
    public String account;
    public String label;
    public boolean enabled;
    public long createAt;
    public long lastLoginAt;
    public boolean registered;
    public boolean isDefault;
    public List<RoleEntity> roles = new ArrayList<>();
    /**
     * Unlike the fields above, these four flags are set only through the setters below and never
     * from the JSON.
     */
    public boolean selected;
    public boolean current;
    public boolean keepFlag;
    public boolean loginFlag;

    /**
     * A numeric flag is true only when its value is exactly 1, so 0, 2 or a missing key all give
     * false. A missing timestamp gives 0, which the selector dialog treats as an account that was
     * never selected.
     */
    public AccountEntry(final JSONObject json) {
      this.alias = json.optString("alias");
      this.account = json.optString("account");
      this.label = json.optString("label");
      this.enabled = json.optInt("enable") == 1;
      this.createAt = json.optLong("create_at");
      this.lastLoginAt = json.optLong("last_login_at");
      this.registered = json.optInt("register") == 1;
      this.isDefault = json.optInt("default") == 1;
      JSONArray roles = json.optJSONArray("roles");
      if (roles != null && roles.length() > 0) {
        for (int i = 0; i < roles.length(); i++) {
          JSONObject role = roles.optJSONObject(i);
          if (role != null) {
            RoleEntity entity = new RoleEntity();
            entity.parse(role);
            this.roles.add(entity);
          }
        }
      }
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    public void setCurrent(boolean current) {
      this.current = current;
    }

    public void setDefaultFlag(boolean aDefault) {
      isDefault = aDefault;
    }

    public void setKeepFlag(boolean keepFlag) {
      this.keepFlag = keepFlag;
    }

    public void setLoginFlag(boolean loginFlag) {
      this.loginFlag = loginFlag;
    }
  }

  public static class RoleEntity {
    public String serve;
    public String nick;

    public void parse(JSONObject json) {
      this.nick = json.optString("nick");
      this.serve = json.optString("serve");
    }
  }

}
