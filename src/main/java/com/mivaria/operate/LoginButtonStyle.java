/*
 * Collects the layout attributes of the login button view into pixel and resource fields, taking
 * one attribute name and value per applyAttribute call.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

public class LoginButtonStyle extends AttributeParser {
    /**
     * button_height，默认 42
     */
    public int height;

    /**
     * 距离顶部的偏移
     */
    public int marginTop;

    /**
     * 距离左边的偏移
     */
    public int marginLeft;

    /**
     * 距离右边的偏移
     */
    public int marginRight;

    /***
     * button_background
     */
    public String background;

    @Override
    public boolean accepts(int id) {
        // Only the view whose id matches the ct_account_login_btn resource is handled.
        return ResUtil.getIdResId("ct_account_login_btn") == id;
    }

    @Override
    public void applyAttribute(String n, String v, int valueResId) {
        if ("layout_height".equals(n)) {
            height = parseDimension(v, 42);
        } else if ("background".equals(n)) {
            background = getResourceNameOrDefault(valueResId, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(n)) {
            // This dimension is handed to parseDimension as the fallback for v.
            int base = ResUtil.getDimenPixelSizeById(ResUtil.getDimenResId("ct_margin_top_app_logo"));
            base = parseDimension(v, base);
            // Adds a quarter of the shared baseSize and 48; with baseSize 400 and base 30 the
            // result is 100 + 30 + 48 = 178.
            marginTop = (AttributeParser.baseSize >> 2) + base + 48;
        } else if ("layout_marginLeft".equals(n)) {
            marginLeft = parseDimension(v, 20);
        } else if ("layout_marginRight".equals(n)) {
            marginRight = parseDimension(v, 20);
        }

        // Runs after every attribute, so marginTop is filled even when no marginTop attribute
        // arrives; with baseSize 400 it becomes 100 + 84 = 184, and a later explicit margin
        // overwrites it.
        if (marginTop == 0) {
            marginTop = (AttributeParser.baseSize >> 2) + 84;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "LoginButtonStyle{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + background + '\'' +
                '}';
    }
}
