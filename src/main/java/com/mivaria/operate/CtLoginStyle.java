/*
 * Collects style values for the view whose id matches the ct_account_login_text resource: accepts
 * filters by that id, applyAttribute fills the public fields one attribute at a time, and toString
 * prints them.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

public final class CtLoginStyle extends AttributeParser {
    public int marginLeft;
    public int  marginRight;
    public String text;
    public int textSize;
    public int textColor;

    @Override
    public boolean accepts(int id) {
        return ResUtil.getIdResId("ct_account_login_text") == id;
    }

    /**
     * Unknown names are ignored; each known name goes through an inherited parse helper with a
     * fixed second argument: 10, 16, a string resource id, or opaque white 0xffffffff.
     */
    @Override
    public void applyAttribute(String name, String value, int index) {
        if ("layout_marginLeft".equals(name)){
            marginLeft = parseDimension(value, 10);
        } else if ("layout_marginRight".equals(name)){
            marginRight = parseDimension(value, 10);
        } else if ("text".equals(name)){
            text = parseText(value, ResUtil.getStringResId("ct_account_label_login_one_tap"));
        }else if("textSize".equals(name)){
            textSize = parseTextSize(value, 16);
        } else if("textColor".equals(name)){
            textColor = parseColor(value, 0xffffffff);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "CtLoginStyle{" +
               "marginLeft=" + marginLeft +
               ", marginRight=" + marginRight +
               ", text='" + text + '\'' +
               ", textSize=" + textSize +
               ", textColor=" + textColor +
               '}';
    }
}
