package com.mivaria.operate;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Styles China Mobile's auth page from the same OneKeyAuthPageConfig as the China Telecom one: the
 * app name as its title and the status bar colour as its bar.
 */
public class AuthPageBuilder {

    public String appName;

    public void buildAuthPage(OneKeyAuthPageConfig config) {
        appName = !TextUtils.isEmpty(config.getAppName()) ? config.getAppName()
                : ResUtil.getStringById(config.getAppNameRes());
    }

    public UiConfig.Builder setupActivityViews(Activity activity, OneKeyAuthPageConfig config) {
        activity.setTitle(appName);
        return new UiConfig.Builder()
                .setNavText(appName)
                .setNavColor(config.getStatusBarColor());
    }
}
