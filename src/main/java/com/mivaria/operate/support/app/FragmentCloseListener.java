/*
 * Closes the owning HtmlFragment when clicked, reaching it through the FragmentWebClient that
 * created this listener.
 */
package com.mivaria.operate.support.app;

import android.view.View;

public class FragmentCloseListener implements View.OnClickListener {
    public final FragmentWebClient client;

    public FragmentCloseListener(FragmentWebClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.close();
    }
}
