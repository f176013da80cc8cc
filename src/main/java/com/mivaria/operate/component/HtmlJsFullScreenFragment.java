/*
 * Full-screen HTML fragment that, after the parent's setup, exposes a BasicJsInterface to page
 * scripts as window.basicNativeApi.
 */
package com.mivaria.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.mivaria.operate.component.web.BasicJsInterface;

public class HtmlJsFullScreenFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.addJavascriptInterface(new BasicJsInterface(getActivity(), webView), "basicNativeApi");
    }
}
