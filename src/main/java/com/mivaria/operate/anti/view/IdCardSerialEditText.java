/*
 * ID-number input field whose filter compares the plain char count of the current text plus the
 * insertion against the constraint length from ConstraintEditText. As in the name field, the
 * filter is recreated on every new input connection.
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
 * <!-- 身份证号输入框 -->
 */
public class IdCardSerialEditText extends ConstraintEditText {
    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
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
                // With a constraint length of 18, text of 17 chars accepts one more char (18), but
                // 18 plus one gives 19 and yields the limit message formatted with 18. A value of
                // 0 or less disables the check; otherwise an empty string is returned.
                if ((getConstraintLength() > 0) && (source.length() + toBeAdded.length() > getConstraintLength())) {
                    return ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_anti_id_card_max"),
                            new Object[]{String.valueOf(getConstraintLength())});
                }
                return "";
            }
        }};
    }
}
