package com.mivaria.operate.extension.fab;

import android.app.Activity;

public class FabSession {
    /**
     * Simple wrapper for storing a strong reference to an Activity.
     */
    public static class ActivityRef {
        /**
         * Holds a strong reference, so the activity stays reachable for as long as the popup keeps
         * this object.
         */
        public final Activity activity;

        public ActivityRef(Activity activity) {
            this.activity = activity;
        }
    }

    public interface FabCallback {
        void onTimeout();
    }

    public static ActivityRef wrap(Activity activity) {
        return new ActivityRef(activity);
    }
}
