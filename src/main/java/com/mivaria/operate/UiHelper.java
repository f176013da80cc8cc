package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

/**
 * What the heartbeat's retry dialog does around a retry.
 */
public class UiHelper {

    /**
     * The retry dialog takes the place of the watch's popups.
     */
    public static void clear() {
        PopupManager popups = AppComponents.getInstance().getVerifyInfo().bannerHolder;
        if (popups != null) {
            popups.dismissAll();
        }
    }

    /**
     * A retry goes on only once the SDK has its config.
     */
    @SuppressWarnings("unchecked")
    public static void ensureReady(AlResultCallback<Void> callback) {
        callback.onResult(AppComponents.getInstance().isReady() ? AlResult.OK : AlResult.BAD);
    }
}
