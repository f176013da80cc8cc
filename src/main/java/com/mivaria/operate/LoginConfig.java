/*
 * Holds the one-key login page settings parsed from a server response: entry labels, help and tip
 * texts, tips and protocols per operator, the accept-protocol dialog and the order of the entries.
 * isSuccess checks the response envelope and parse fills the fields, leaving each missing string
 * field empty rather than null.
 */
package com.mivaria.operate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 一键登录的配置信息
public class LoginConfig implements ResponseParser {

    public String quickEntry = ""; // 快速登录
    public String phoneEntry = ""; // 手机号登录
    public String onekeyEntry = ""; // 一键登录
    public String protocolText = ""; // 协议文本
    public String helpText = ""; // 需要帮助 文本
    public String tipsText = ""; // 提示信息文本
    public String cmccTip = "";
    public String cuccTip = "";
    public String ctccTip = "";
    public String cmccProtocol = "";
    public String cuccProtocol = "";
    public String ctccProtocol = "";
    public boolean operatorOnekey; // 一键登录类型是否为运营商
    public boolean quickForce; // 快速登录强制登录
    public List<String> enterSort = new ArrayList<String>(); // 登录入口排序
    public AcceptProtocolConfig acceptProtocol;

    @Override
    public boolean isSuccess(int httpCode, JSONObject parsed) {
        // httpCode is not checked; success needs code 0 and a non-empty result.
        return new JsonChecker()
                .addEquals(0, "code")
                .addNotEmpty("result")
                .validate(parsed);
    }

    @Override
    public void parse(JSONObject result) {
        // Each optional group is read only when its object exists; otherwise those fields keep
        // their empty defaults.
        JSONObject enters = result.optJSONObject("enter");
        if (enters != null) {
            quickEntry = enters.optString("quick", "");
            phoneEntry = enters.optString("phone", "");
            onekeyEntry = enters.optString("onekey", "");
        }

        protocolText = result.optString("protocol", "");
        helpText = result.optString("help", "");
        tipsText = result.optString("tips", "");

        // The enters variable is reused for the operator tip and protocol objects.
        enters = result.optJSONObject("onekey_tips");
        if (enters != null) {
            cmccTip = enters.optString("cmcc", "");
            cuccTip = enters.optString("cucc", "");
            ctccTip = enters.optString("ctcc", "");
        }

        enters = result.optJSONObject("onekey_protocol");
        if (enters != null) {
            cmccProtocol = enters.optString("cmcc", "");
            cuccProtocol = enters.optString("cucc", "");
            ctccProtocol = enters.optString("ctcc", "");
        }

        // A missing onekey_type counts as operator, and any other value makes this false.
        operatorOnekey = result.optString("onekey_type", "operator").equals("operator");

        JSONObject acceptProtocol = result.optJSONObject("accept_protocol");
        // Always non-null: an absent accept_protocol gives a config with empty strings.
        this.acceptProtocol = new AcceptProtocolConfig(acceptProtocol);

        // An absent quick_force reads as false.
        quickForce = result.optBoolean("quick_force");

        JSONArray sort = result.optJSONArray("enter_sort");

        // Items are appended to the existing list, so parsing twice into one instance repeats the
        // order.
        if (sort != null && sort.length() > 0) {
            for (int i = 0; i < sort.length(); i++) {
                enterSort.add(sort.optString(i));
            }
        }
    }

    public static class AcceptProtocolConfig {
        public String title = "";
        public String tips = "";
        public String buttonName = "";

        public AcceptProtocolConfig(JSONObject jo) {
            if (jo != null) {
                title = jo.optString("title", "");
                tips = jo.optString("tips", "");
                JSONArray button = jo.optJSONArray("buttons");
                if (button != null) {
                    // Only the first button is read. An empty or missing array leaves buttonName
                    // empty, and a first button without a name gives an empty string.
                    JSONObject firstButton = button.optJSONObject(0);
                    if (firstButton != null) {
                        buttonName = firstButton.optString("name");
                    }
                }
            }
        }
    }

}
