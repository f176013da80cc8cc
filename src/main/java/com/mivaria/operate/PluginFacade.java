/*
 * Static entry points that forward each call to the ImManager singleton. The nested Builder
 * collects the application context and two option objects, and apply hands the whole builder to
 * ImManager.init. When nothing was set, the Builder getters create a default object on each call
 * instead of storing it, so they never return null.
 */
package com.mivaria.operate;

import android.content.Context;

public class PluginFacade {
    public static void setUser(String clientId,String token) {
        ImManager.getInstance().changeUid(clientId,token);
    }

    public static void setUserId(String clientId) {
        ImManager.getInstance().changeClientId(clientId);
    }

    public static void showFloat() {
        ImManager.getInstance().start();
    }

    public static void setListener(StateListener listener) {
        ImManager.getInstance().setListener(listener);
    }

    public static void hideFloat() {
        ImManager.getInstance().stop();
    }

    public static void pay(PushCallback listener) {
        // This only adds the listener to ImManager. payNoUi removes a listener with false, and
        // clearPayResult calls removeListener with null and true.
        ImManager.getInstance().addListener(listener);
    }

    public static void payNoUi(PushCallback listener) {
        ImManager.getInstance().removeListener(listener, false);
    }

    public static void clearPayResult() {
        ImManager.getInstance().removeListener(null, true);
    }

    public static boolean isReady() {
        return ImManager.getInstance().isConfigured();
    }

    public static void release() {
        ImManager.getInstance().logout();
    }

    public static String getSdkVersion() {
        return ImManager.getVersion();
    }

    public static final class Builder {
        public final Context appContext;
        public SdkEntry.InitOptions payListener;
        public EnvConfig initListener;

        public Builder(Context context) {
            // Only the application context is kept, so the builder does not hold on to an Activity
            // that is passed in.
            this.appContext = context.getApplicationContext();
        }

        public Builder setPayListener(SdkEntry.InitOptions payListener) {
            this.payListener = payListener;
            return this;
        }

        public Builder setInitListener(EnvConfig l) {
            this.initListener = l;
            return this;
        }

        public Context getAppContext() {
            return appContext;
        }

        public EnvConfig getInitListener() {
            EnvConfig listener = initListener;
            // A missing listener is replaced by a new EnvConfig each time, so two calls return two
            // different objects and setInitListener is never filled in.
            if (listener == null) {
                listener = new EnvConfig();
            }
            return listener;
        }

        public SdkEntry.InitOptions getPayListener() {
            SdkEntry.InitOptions listener = payListener;
            if (listener == null) {
                // The default InitOptions is built from the stored application context.
                listener = new SdkEntry.InitOptions(appContext);
            }
            return listener;
        }

        public void apply() {
            ImManager.getInstance().init(this);
        }

    }

}
