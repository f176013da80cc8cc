/*
 * Abstract fragment with no view of its own: it has no layout id, onCreateView returns null and
 * initViews is empty. Its one working method, initSdk, builds the SDK options from resources and
 * fixed values and starts OperateSdk with them.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.app.AbsFragment;

public abstract class MediatorFragment extends AbsFragment {

    @Override
    public int getLayoutResId() {
        return 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void initViews() {

    }

    public void initSdk(Activity activity, @Nullable TheeOptions options) {
        OperateSdk.Options sdkOptions = new OperateSdk.Options(activity.getApplicationContext());
        // With null options the app id is null. The remaining values are fixed: release build
        // type, operate authority, full-screen theme, slide animations for enter, exit and back
        // navigation, and crash upload turned on.
        sdkOptions.setAppId(options == null ? null : options.getGameId())
                .setSdkName(AppComponents.sdkName)
                .setSdkRevision(ResUtil.getStringById(ResUtil.getStringResId("thee_ope_init_prompt_sdk_name")))
                .setSdkVersion(AppComponents.getSdkVersion())
                .setSdkBuildType("release")
                .setAuthority("operate")
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setEnterAnim(ResUtil.getAnimResId("thee_ope_support_slide_in_right"))
                .setExitAnim(ResUtil.getAnimResId("thee_ope_support_slide_out_left"))
                .setPopEnterAnim(ResUtil.getAnimResId("thee_ope_support_slide_in_left"))
                .setPopExitAnim(ResUtil.getAnimResId("thee_ope_support_slide_out_right"))
                .setWindowAnimations(ResUtil.getStyleResId("thee.Anim.Slide"))
                .setUploadCrash(true);
        // Initialisation uses only the options set by this point, so any new setting must go in
        // the chain above.
        OperateSdk.init(sdkOptions);
    }
}
