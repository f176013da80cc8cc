/*
 * Starts the SDK from a context: stores the context, restores and applies saved options, and only
 * when those are valid registers receivers and connects the IM service.
 */
package com.mivaria.operate;

import android.content.Context;

public class SdkInitializer {

    public void initSdk(Context context) {
        if (context == null) {
            return;
        }
        SdkEntry.setAppContext(context);
        final SdkEntry.InitOptions options = ServiceLauncher.restoreSettings(context);
        SdkEntry.init(options);
        // Invalid options are still passed to SdkEntry.init; the failure is only logged.
        if (!options.isValid()) {
            Logger.logError((Object) options.toString());
            return;
        }

        ImServiceController imService = SdkEntry.getHelper();
        // Event logging starts only when isRegistered returns false, before the receivers are
        // registered below.
        if (!imService.isRegistered()) {
            EventLogger.start();
        }

        imService.registerReceivers();
        SdkEntry.getHelper().connect();
    }

}
