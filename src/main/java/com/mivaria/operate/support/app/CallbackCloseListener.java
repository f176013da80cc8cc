/*
 * Closes the owning HtmlFragment when clicked, reaching it through the FragmentCallbackWebClient
 * that created this listener.
 */
package com.mivaria.operate.support.app;

import android.view.View;

public class CallbackCloseListener implements View.OnClickListener {
    public final FragmentCallbackWebClient client;

    public CallbackCloseListener(FragmentCallbackWebClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.close();
    }
}
