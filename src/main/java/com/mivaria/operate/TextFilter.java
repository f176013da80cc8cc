/*
 * Subclasses produce filtered text for an append at an index; accept allows every append unless
 * overridden.
 */
package com.mivaria.operate;

import android.text.Editable;

public abstract class TextFilter {

    public abstract String filter(Editable source, int index, String append);

    public boolean accept(Editable source, int index, String append) {
        return true;
    }
}
