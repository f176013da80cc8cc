/*
 * Collects text size and color attributes for the view with id ct_account_insensitive_phone, and
 * ignores other ids and attribute names.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

public final class TextStyleAttributes extends AttributeParser {
    public int textSize;
    public int textColor;
    /**
     * A quarter of baseSize, read at construction; for example, baseSize 48 gives 12.
     */
    public final int marginTop = AttributeParser.baseSize >> 2;
    @Override
    public boolean accepts(int id) {
        return ResUtil.getIdResId("ct_account_insensitive_phone") == id;
    }

    @Override
    public void applyAttribute(String name, String value, final int baseValue) {
        if ("textSize".equals(name)) {
            // The parse defaults are size 20 and opaque black for color.
            textSize = AttributeParser.parseTextSize(value, 20);
        } else if ("textColor".equals(name)) {
            textColor = AttributeParser.parseColor(value, 0xFF000000);
        }
    }


    @NonNull
    @Override
    public String toString() {
        return "TextStyleAttributes{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }
}
