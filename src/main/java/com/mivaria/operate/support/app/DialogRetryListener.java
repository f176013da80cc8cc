/*
 * Calls goBack on the dialog's AlWebView when clicked; DialogWebClient binds it to the return
 * button when the web view can go back.
 */
package com.mivaria.operate.support.app;

import android.view.View;

public class DialogRetryListener implements View.OnClickListener {
    public final DialogWebClient client;

    public DialogRetryListener(DialogWebClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.dialog.webView.goBack();
    }
}
