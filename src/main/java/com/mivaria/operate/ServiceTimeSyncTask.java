package com.mivaria.operate;

/**
 * Posted when an event report answers an update time newer than the one stored with the reporting
 * settings: the IM config is loaded again, which brings those settings and the stored time up to
 * date.
 */
public class ServiceTimeSyncTask implements Runnable {

    @Override
    public void run() {
        IMClient session = SdkEntry.helper.imClient.session;
        if (session != null) {
            session.queryConfig();
        }
    }
}
