/*
 * Loads the resource text, then replaces each %n$s token with its argument's text and spans that
 * text with the argument's styles.
 */
package com.mivaria.operate;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Pair;

/**
 * 格式化字符串资源，并给第 i 个参数（%i$s）加上对应的样式。
 */
public class SpanFormatter {

    public static CharSequence format(int resId, Pair<String, CharacterStyle[]>[] args) {
        SpannableStringBuilder builder = new SpannableStringBuilder(ResUtil.getStringById(resId));
        for (int i = 0; i < args.length; i++) {
            String token = "%" + (i + 1) + "$s";
            // Only the first occurrence is replaced, and a missing token skips its argument.
            // Example: "Pay %1$s now" with "¥6" spans characters 4 to 6.
            int start = builder.toString().indexOf(token);
            if (start < 0) {
                continue;
            }
            builder.replace(start, start + token.length(), args[i].first);
            for (CharacterStyle style : args[i].second) {
                builder.setSpan(CharacterStyle.wrap(style), start, start + args[i].first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
