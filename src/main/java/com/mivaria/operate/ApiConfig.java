package com.mivaria.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Base URLs of the platform API and the SDK API. The hosts are not part of the SDK: a game names
 * its backend in the manifest meta-data {@link #META_API_URL}, and a run on a desktop JVM in the
 * system property of the same name. Both bases end with "/".
 */
public class ApiConfig {
    public static final String META_API_URL = "operate.api.url";
    public static final String DEFAULT_API_URL = "http://localhost:8480/";

    /**
     * Not compile-time constants: classes that copy these into their own static finals must load
     * after {@link #initDomain()} has run.
     */
    public static String platformApiUrl;
    public static String sdkApiUrl;
    public static String PLATFORM_API_URL;

    static {
        setBase(System.getProperty(META_API_URL, DEFAULT_API_URL));
    }

    public static void setBase(String base) {
        if (!base.endsWith("/")) {
            base += "/";
        }
        platformApiUrl = base;
        PLATFORM_API_URL = base;
        sdkApiUrl = base + "sdk/";
    }

    /**
     * Takes the backend from the app's manifest meta-data when it names one; otherwise the base
     * stays as the system property set it.
     */
    public static void initDomain() {
        Context context = OperateSdk.getContext();
        if (context == null) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(META_API_URL) != null) {
                setBase(info.metaData.getString(META_API_URL));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(e);
        }
    }

    /**
     * 0 online, 1 and 2 the test environments (see SdkStartup.buildRequestHeaders).
     */
    public static int getEnvironment() {
        return EncryptedPrefs.loadInt(SdkStartup.API_ENV_KEY, 0);
    }
}
