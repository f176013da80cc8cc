/*
 * Text field that checks incoming text against a list of TextFilter rules before accepting it.
 * Keyboard input is checked in commitText of a wrapping input connection, and pasted text is
 * checked in onTextContextMenuItem. Both paths go through checkConstraints, which passes the
 * current text and cursor position to each filter in turn. On the first rejection it shows the
 * filter's reason as a toast and blocks the insert. The field also registers itself as its own
 * editor-action listener.
 */
package com.mivaria.operate.component;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.TextFilter;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {

    /**
     * Null means no checks at all; an empty array also lets everything through, and then no
     * wrapping connection is created.
     */
    public TextFilter[] constraints;
    public int constraintLength;

    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setOnEditorActionListener(this);
    }

    @Nullable
    private String getCopied() {
        // Only the first item of the primary clip is read; the result is null when there is no
        // clipboard service or no clip.
        final ClipboardManager clipboard = (ClipboardManager) OperateSdk.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            // a clip holding only a URI or an intent has no text
            final CharSequence copiedText = clipboard.getPrimaryClip().getItemAt(0).getText();
            return copiedText == null ? null : copiedText.toString();
        }
        return null;
    }

    public static boolean canCommitText(ConstraintEditText view, CharSequence text) {
        return view.checkConstraints(text);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection superConnection = super.onCreateInputConnection(outAttrs);
        // The wrapper is chosen when an input method connects, so constraints set afterwards only
        // affect keyboard input from the next connection, while paste checks read the field's
        // current constraints each time.
        if (constraints != null && constraints.length > 0) {
            return new ConstraintInputConnection(superConnection, true);
        } else {
            return superConnection;
        }
    }

    public void setConstraints(TextFilter... constraints) {
        this.constraints = constraints;
    }

    public void setConstraintLength(int constraintLength) {
        this.constraintLength = constraintLength;
    }

    public int getConstraintLength() {
        return constraintLength;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            final String content = getCopied();
            if (!TextUtils.isEmpty(content)) {
                // Returning true consumes the paste, so the base class never inserts the text; an
                // empty clipboard skips the checks and lets the default paste run.
                if (!checkConstraints(content)) return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }

    public final boolean checkConstraints(CharSequence text) {
        if (constraints == null) {
            return true;
        }
        Editable content = getText();
        int pos = getSelectionStart();
        String reason;
        for (TextFilter filter : constraints) {
            // A filter rejects only when it both accepts the input and returns a non-empty reason:
            // accept true with reason "" passes the text on to the next filter. The first
            // rejection wins, and later filters are not asked.
            if (filter.accept(content, pos, text.toString())
                    && !TextUtils.isEmpty(reason = filter.filter(content, pos, text.toString()))) {
                ActivityHelper.showToast(reason);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves every editor action to the default handling.
        return false;
    }

    public class ConstraintInputConnection extends InputConnectionWrapper {

        public ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (canCommitText(ConstraintEditText.this, text)) {
                return super.commitText(text, newCursorPosition);
            }
            // Returning false tells the input method the text was not committed, so the rejected
            // input is dropped.
            return false;
        }

    }
}
