/*
 * Real-name input field that limits length by a weighted count: each character matching
 * CHINESE_CHAR_REGEX counts as two units and every other character as one. The cap is twice the
 * constraint length from ConstraintEditText. The filter is rebuilt and installed each time an
 * input connection is created, so it reads the constraint length current at that moment.
 */
package com.mivaria.operate.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.mivaria.operate.ResUtil;
import com.mivaria.operate.TextFilter;
import com.mivaria.operate.component.ConstraintEditText;

/**
 * <!-- 真实姓名输入框 -->
 */
public class IdCardNameEditText extends ConstraintEditText {
    public static final String CHINESE_CHAR_REGEX = "[\u0391-\uffe5]";

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    @SuppressWarnings("SameParameterValue")
    public final TextFilter[] createConstraints() {
        return new TextFilter[]{new TextFilter() {
            @Override
            public String filter(Editable source, int start, String toBeAdded) {
                // 一个中文算两个字符
                if ((getConstraintLength() > 0) && ((getNameLength(source.toString()) + (getNameLength(toBeAdded)) > (getConstraintLength() * 2)))) {
                    // Example with constraint length 4: the cap is 8 units. Existing text of 6
                    // units plus one matching character (2) gives 8 and passes, while 8 units plus
                    // one letter gives 9 and returns the limit message formatted with 4 and 8. A
                    // constraint length of 0 or less skips the check.
                    return ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_anti_real_name_max"),
                            new Object[]{String.valueOf(getConstraintLength()), String.valueOf(getConstraintLength() * 2)});
                }
                // Empty string when the combined weighted length stays within the cap.
                return "";
            }
        }};
    }

    public static int getNameLength(String name) {
        return countNameLength(name);
    }

    /**
     * Tests each one-char substring against the pattern in turn. For example, two letters and one
     * matching character give 1 + 1 + 2 = 4, and an empty string gives 0.
     */
    public static int countNameLength(String name) {
        int length = 0;
        for (int i = 0; i < name.length(); i++) {
            String temp = name.substring(i, i + 1);
            if (temp.matches(CHINESE_CHAR_REGEX)) {
                // 中文字符长度为2
                length += 2;
            } else {
                // 其他字符长度为1
                length += 1;
            }
        }
        return length;
    }
}
