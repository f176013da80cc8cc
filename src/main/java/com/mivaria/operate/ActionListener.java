/*
 * Callbacks fired on open and on close, each given a context and JSON extras.
 */
package com.mivaria.operate;

import android.content.Context;

import org.json.JSONObject;

public interface ActionListener {
    public void onOpen(Context context, JSONObject extra);

    public void onClose(Context context, JSONObject extra);
}
