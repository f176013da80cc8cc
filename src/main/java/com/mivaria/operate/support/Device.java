/*
 * Reads fixed device facts from Build and classifies the active network through the
 * ConnectivityManager of OperateSdk's app context. activeNetwork is the one lookup that
 * isMobileNetwork and currentNetworkType share. Each call queries again, so no network state is
 * cached between calls. currentNetworkType maps the connection to one of the fixed NetworkType
 * instances, whose name is the text form and whose code is the number.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mivaria.operate.AppChecks;
import com.mivaria.operate.OperateSdk;

/**
 * Device facts and the network state, read through the SDK's app context.
 */
public class Device {

    /**
     * Read once, when the class loads.
     */
    public static final String MODEL = Build.MODEL;
    public static final String OS_VERSION = Build.VERSION.RELEASE;
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    /**
     * Same value as SDK_INT, under a second name.
     */
    public static final int sdkInt = SDK_INT;

    /**
     * name is sent as the network type text; code is the number of the network in event headers.
     */
    public static final class NetworkType {
        /**
         * The constructor is private, so these seven constants are the only instances and can be
         * compared with ==.
         */
        public static final NetworkType NONE = new NetworkType("NONE", 0);
        public static final NetworkType WIFI = new NetworkType("WIFI", 1);
        public static final NetworkType MOBILE_2G = new NetworkType("2G", 2);
        public static final NetworkType MOBILE_3G = new NetworkType("3G", 3);
        public static final NetworkType MOBILE_4G = new NetworkType("4G", 4);
        public static final NetworkType MOBILE_5G = new NetworkType("5G", 5);
        public static final NetworkType UNKNOWN = new NetworkType("UNKNOWN", 6);

        public final String name;
        public final int code;

        private NetworkType(String name, int code) {
            this.name = name;
            this.code = code;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Null when the connectivity service is absent or there is no active network; callers treat
     * both cases as no connection.
     */
    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) OperateSdk.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkUnavailable() {
        return !AppChecks.isNetworkAvailable();
    }

    /**
     * True only for a connected network of mobile type, so Wi-Fi or a mobile network that is not
     * connected gives false.
     */
    public static boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Checks run in order: no network or one not connected gives NONE, Wi-Fi gives WIFI, any other
     * non-mobile type gives UNKNOWN, and only mobile connections reach the subtype switch.
     */
    public static NetworkType currentNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.UNKNOWN;
        }
        // Groups radio subtypes by generation, with IWLAN counted as 4G. Any subtype not listed,
        // such as NETWORK_TYPE_UNKNOWN, falls to UNKNOWN. For example, an HSPAP connection returns
        // MOBILE_3G, whose code is 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_5G;
            default:
                return NetworkType.UNKNOWN;
        }
    }
}
