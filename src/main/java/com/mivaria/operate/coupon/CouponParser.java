/*
 * Turns a coupon response into a CouponDetailConfig once the response has code 0 and a non-empty
 * "result". CouponConfig reads the popup's "config" object (title, first button, close flag, tips)
 * and its "list" of coupon items; any missing field falls back to 0, false or an empty string
 * through the opt getters.
 */
package com.mivaria.operate.coupon;

import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.ResponseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠券解析器，{@link CouponDialog} 解析
 */
public class CouponParser implements ResponseParser {

    /**
     * Filled by parse(); stays null until a response has been parsed.
     */
    public CouponUtils.CouponDetailConfig detailConfig;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        return new JsonChecker().addEquals(0, "code").addNotEmpty("result").validate(json);
    }

    @Override
    public void parse(JSONObject json) {
        // The JSON object that parse() receives is handed unchanged to parseConfig.
        detailConfig = new CouponUtils.CouponDetailConfig();
        detailConfig.parseConfig(json);

    }

    /**
     * 优惠券配置
     */
    public static class CouponConfig {

        public String title;

        /**
         * Kept so subclasses can read extra fields, such as the title array in CouponDetailConfig;
         * null when the response has no "config".
         */
        public JSONObject rawConfig;

        /**
         * Never null; every call to parseConfig appends to it, so parsing twice into the same
         * object duplicates the items.
         */
        public ArrayList<CouponItem> items = new ArrayList<>();

        // 第一个button的信息
        public String buttonName;
        public String buttonFunc;
        public String buttonUrl;
        public boolean hasCloseButton;  // 是否显示关闭按钮
        public int buttonType;

        public String tipsName;
        public String tipsFunc;
        public String tipsUrl;
        public String tipsMoney; // 当前内容推荐多少钱的优惠券

        public void parseConfig(JSONObject json) {
            JSONObject config = json.optJSONObject("config");
            this.rawConfig = config;

            if (config != null) {
                this.title = rawConfig.optString("title");

                JSONArray buttons = rawConfig.optJSONArray("buttons");
                // Only the first entry of "buttons" is read; any further buttons are ignored.
                if (buttons != null && buttons.optJSONObject(0) != null) {
                    JSONObject firstButton = buttons.optJSONObject(0);
                    this.buttonName = firstButton.optString("name");
                    this.buttonFunc = firstButton.optString("func");
                    this.buttonUrl = firstButton.optString("url");
                }
                // Only the presence of a "btn_x" object matters, not what it contains.
                this.hasCloseButton = rawConfig.optJSONObject("btn_x") != null;
                this.buttonType = rawConfig.optInt("btn_type");
                JSONObject tips = rawConfig.optJSONObject("tips");
                if (tips != null) {
                    this.tipsName = tips.optString("name");
                    this.tipsFunc = tips.optString("func");
                    this.tipsUrl = tips.optString("url");
                }
                this.tipsMoney = rawConfig.optString("tips_coupon_money");
            }

            // parse list
            JSONArray list = json.optJSONArray("list");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    CouponItem item = new CouponItem();
                    item.parseItem(list.optJSONObject(i));
                    this.items.add(item);
                }
            }
        }

        // 优惠券列表项
        public static class CouponItem {

            public int id;

            public int type;

            public int quota;

            public String name;

            public String minRechargeText;

            public String expireTimeText;

            public int iconType;

            public String iconTitle;

            public String buttonText;

            public int status;

            public String checkFalseMsg;

            public void parseItem(JSONObject json) {
                this.id = json.optInt("id");
                this.type = json.optInt("type");
                this.quota = json.optInt("quota");
                this.name = json.optString("name");
                this.minRechargeText = json.optString("min_recharge_txt");
                this.expireTimeText = json.optString("expire_time_txt");
                this.iconType = json.optInt("icon_type");
                this.iconTitle = json.optString("icon_title");
                this.buttonText = json.optString("button");
                this.status = json.optInt("status");
                this.checkFalseMsg = json.optString("check_false_msg");
            }
        }
    }
}
