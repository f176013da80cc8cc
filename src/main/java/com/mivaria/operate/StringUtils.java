package com.mivaria.operate;

import android.text.TextUtils;

public class StringUtils {

    /**
     * True when no value is null or empty.
     */
    public static boolean allNotEmpty(CharSequence... values) {
        for (CharSequence value : values) {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }
}
