/*
 * HTML fragment that applies the DisplayUtils full-screen handling to its host activity. Forced
 * mode comes from isFullScreen, which returns false here and which subclasses can override.
 */
package com.mivaria.operate.component;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.mivaria.operate.DisplayUtils;
import com.mivaria.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {

    /**
     * Registered outside this class; onDestroy unregisters it from the activity and clears it so
     * it is not unregistered twice.
     */
    public BroadcastReceiver receiver;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DisplayUtils.compatActivity(getActivity());
    }

    @Override
    public void initViews() {
        super.initViews();
        DisplayUtils.setForced(isFullScreen());
        DisplayUtils.applyActivity(getActivity());
    }

    @Override
    public void onDestroy() {
        if(getActivity() != null && receiver != null){
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        // The forced flag is held in DisplayUtils rather than in this fragment, so it is reset
        // here before teardown.
        DisplayUtils.setForced(false);
        super.onDestroy();
    }

    @Override
    public void requestOrientation(int requestedOrientation) {
        super.requestOrientation(requestedOrientation);
        DisplayUtils.applyActivity(getActivity());
    }

    public boolean isFullScreen(){
        return false;
    }
}
