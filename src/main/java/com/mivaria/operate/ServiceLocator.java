/*
 * A lazily created singleton that holds the two event stores, which init builds over one shared
 * ReportDbHelper. Both getters return null until init runs, and calling init again replaces both
 * stores with new ones over a new helper.
 */
package com.mivaria.operate;

import android.content.Context;

public class ServiceLocator {
    public static volatile ServiceLocator instance;



    public RemoteEventStore userStore;



    public LocalEventStore dataStore;

    public static ServiceLocator getInstance() {
        // Double-checked creation: the volatile field publishes the finished instance to other
        // threads, and the second check inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (ReportDbHelper.class) {
                if (instance == null) {
                    instance = new ServiceLocator();
                }
            }
        }
        return instance;
    }

    public void init(Context appContext) {
        ReportDbHelper dbHelper = new ReportDbHelper(appContext);
        userStore = new RemoteEventStore(dbHelper);
        dataStore = new LocalEventStore(dbHelper);
    }


    public RemoteEventStore getUserStore() {
        return userStore;
    }


    public LocalEventStore getDataStore() {
        return dataStore;
    }
}
