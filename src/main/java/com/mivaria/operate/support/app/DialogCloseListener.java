/*
 * Dismisses the HtmlDialog held by the given DialogWebClient when clicked; that client binds it as
 * the navigation bar's close handler.
 */
package com.mivaria.operate.support.app;

import android.view.View;

public class DialogCloseListener implements View.OnClickListener {
    public final DialogWebClient client;

    public DialogCloseListener(DialogWebClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.dialog.dismissDialog();
    }
}
