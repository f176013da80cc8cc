/*
 * HTML fragment that applies DisplayUtils full-screen handling to its activity when the view is
 * created, as long as isFullScreen returns true, which is the default here.
 */
package com.mivaria.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.mivaria.operate.DisplayUtils;
import com.mivaria.operate.support.app.HtmlFragment;

public class HtmlFullScreenFragment extends HtmlFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(isFullScreen()) {
            DisplayUtils.compatActivity(getActivity());
        }
    }

    @Override
    public void requestOrientation(int requestedOrientation) {
        super.requestOrientation(requestedOrientation);
        if(isFullScreen()) {
            // An orientation request changes the activity, so the display settings are applied and
            // adjusted again afterwards.
            DisplayUtils.applyActivity(getActivity());
            DisplayUtils.compatActivity(getActivity());
        }
    }

    public boolean isFullScreen(){
        return true;
    }
}
