package com.mivaria.operate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * Returns null when the package is not found, so callers must check.
     */
    public static PackageInfo getPackageInfo2(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    public static String getPackageName(Context context) {
        PackageInfo info = getPackageInfo2(context);
        return info == null ? "" : info.packageName;
    }

    public static String getAppLabel(Context context) {
        String appName = null;

        try {

            PackageManager packageManager = context.getPackageManager();
            // The label may be any CharSequence, so it is converted with toString().
            CharSequence label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(getPackageName(context), 0));
            appName = label == null ? null : label.toString();

            if (appName != null)
                return appName;

            PackageInfo packageInfo = getPackageInfo2(context);
            if (packageInfo == null)
                return null;


            // Fallback: the label resource string of the package.
            appName = context.getResources().getString(packageInfo.applicationInfo.labelRes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return appName;
    }

    public static String getVersionString(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context);
            if (packageInfo == null)
                return "";

            // Format is the package name, "&", then the version name, e.g. "com.example&1.2.0".
            return getPackageName(context) + "&" + packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
