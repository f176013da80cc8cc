package com.mivaria.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    /**
     * Puts plain text on the system clipboard through the app context.
     */
    public static void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) OperateSdk.getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
