package com.mivaria.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.TextUtils;

/**
 * Reads the attributes of one view of a layout XML: accepts picks the view by id, and parse hands
 * each attribute's name, raw value and resource value to applyAttribute. Sizes are read as the
 * number written in the layout (dp or sp), references as resources.
 */
public abstract class AttributeParser {

    /**
     * The height in dp that the page's offsets are laid out against; nothing sets it, so it stays 0.
     */
    public static int baseSize;

    public abstract boolean accepts(int id);

    public abstract void applyAttribute(String name, String value, int valueResId);

    public void parse(XmlResourceParser parser) {
        for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
            applyAttribute(parser.getAttributeName(i), parser.getAttributeValue(i),
                    parser.getAttributeResourceValue(i, 0));
        }
    }

    /**
     * "#rrggbb" or "#aarrggbb", or a colour reference "@id"; anything else gives the default.
     */
    public static int parseColor(String value, int defaultColor) {
        try {
            if (value.startsWith("#")) {
                return Color.parseColor(value);
            } else if (value.startsWith("@")) {
                return ResUtil.getColorById(Integer.parseInt(value.substring(1)));
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
        return defaultColor;
    }

    /**
     * The number of a size such as "16.0dip" or "12sp"; anything else gives the default.
     */
    public static int parseDimension(String value, int defaultSize) {
        try {
            return (int) Float.parseFloat(value.replaceAll("[a-z]+$", ""));
        } catch (Exception e) {
            return defaultSize;
        }
    }

    public static int parseTextSize(String value, int defaultSize) {
        return parseDimension(value, defaultSize);
    }

    /**
     * A string reference "@id" or the literal text; empty text gives the default string.
     */
    public static String parseText(String value, int defaultResId) {
        if (TextUtils.isEmpty(value)) {
            return ResUtil.getStringById(defaultResId);
        } else if (value.startsWith("@")) {
            return ResUtil.getStringById(Integer.parseInt(value.substring(1)));
        }
        return value;
    }

    /**
     * The entry name of a resource id, or the default when the id is 0 or unknown.
     */
    public static String getResourceNameOrDefault(int resId, String defaultName) {
        try {
            return resId == 0 ? defaultName : ResUtil.getResources().getResourceEntryName(resId);
        } catch (Exception e) {
            return defaultName;
        }
    }
}
