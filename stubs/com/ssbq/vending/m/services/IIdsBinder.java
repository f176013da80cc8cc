package com.ssbq.vending.m.services;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vending app's ids service interface (AIDL): only the members the SDK calls.
 */
public interface IIdsBinder extends IInterface {
    String DESCRIPTOR = "com.ssbq.vending.m.services.IIdsBinder";

    String getIds() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IIdsBinder {
        public static IIdsBinder asInterface(IBinder binder) {
            return (IIdsBinder) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
