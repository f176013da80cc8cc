/*
 * Builds a protobuf request header on each call from the four strings given at construction plus
 * app, device, network and time values read at call time. Values go into header fields exactly as
 * listed, for example appId into the device id field and Build.MODEL into the process name field,
 * so reordering these setters changes what the receiving side finds in each field.
 */
package com.mivaria.operate;

import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.support.Device;

public class HeaderBuilder implements ThrowingSupplier<PBThee.Header> {
    public final String appId;
    public final String appSecret;
    public final String uid;
    public final String token;

    public HeaderBuilder(String appId, String appSecret, String uid, String token) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.uid = uid;
        this.token = token;
    }

    @Override
    public PBThee.Header call() {
        // The timestamp (in seconds) and network type are read per call, so each call gives a new
        // header. Protobuf forNumber returns null for an unknown network code, and passing null to
        // a builder setter throws NullPointerException.
        return PBThee.Header.newBuilder()
                .setDeviceId(appId)
                .setBuildNumber(appSecret)
                .setUserAgent(uid)
                .setReferer(token)
                .setDeviceModel(PackageUtils.getAppVersionName())
                .setOsVersion(SdkEntry.getAppContext().getPackageName())
                .setAppVersion("")
                .setLocale(Build.VERSION.RELEASE)
                .setTimezone("1.0.0-SNAPSHOT")
                .setProtocolVersion(16)
                .setTimestamp(SdkEntry.currentTimeSeconds())
                .setPlatform(PBThee.Header.Platform.ANDROID)
                .setNetwork(PBThee.Header.Network.forNumber(Device.currentNetworkType().code))
                .setAppId(Build.BRAND)
                .setProcessName(Build.MODEL)
                .build();
    }
}
