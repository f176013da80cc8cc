/*
 * Watches connectivity broadcasts and tells a single static listener when the network type name
 * differs from the one last reported. register stores the listener and attaches the shared
 * receiver to the application context. The receiver compares Device.currentNetworkType().name with
 * the cached device string and, on a difference, calls the listener and then caches the new name.
 * unregister detaches the receiver only if register has run.
 */
package com.mivaria.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivaria.operate.support.Device;

/**
 * 网络监听类
 */
public class NetworkChangeMonitor {

        /**
         * Lets unregister skip detaching a receiver that was never registered.
         */
        public static  boolean registered = false;
        public static  NetworkChangeListener listener;
        /**
         * Null until the first change is delivered, so the first broadcast after register reaches
         * a set listener whatever the network type.
         */
        public static  String device;

        public interface NetworkChangeListener {
            void onDeviceChanged(String type);
        }

        /**
         * The application context is used, so the registration does not depend on the calling
         * activity's lifetime.
         */
        public static void register(Context context, NetworkChangeListener changeListener) {
            listener = changeListener;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.getApplicationContext().registerReceiver(receiver, intentFilter);
            registered = true;
        }

        public static final BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                    if (NetworkChangeMonitor.getDevice() != null
                            && NetworkChangeMonitor.getDevice().equals(Device.currentNetworkType().name)) {
                        // Same type name as last reported: the broadcast is dropped.
                        return;
                    }
                    if (NetworkChangeMonitor.getListener() != null) {
                        NetworkChangeMonitor.getListener().onDeviceChanged(Device.currentNetworkType().name);
                        // The cache is updated only when a listener exists, so with no listener
                        // each broadcast is compared against the old value.
                        NetworkChangeMonitor.setDevice((Device.currentNetworkType()).name);
                    }
                }
            }
        };

        public static void unregister(Context context) {
            try {
                if (registered) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                }
            } catch (Exception exception) {

            }
        }

        public static String getDevice() { return device; }

        public static NetworkChangeListener getListener() { return listener; }

        public static String setDevice(String device) {
            NetworkChangeMonitor.device = device;
            return device;
        }
}
