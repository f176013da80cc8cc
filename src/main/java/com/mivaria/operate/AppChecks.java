/*
 * Answers yes-or-no questions about the device and this app. It checks whether given packages are
 * installed, whether an intent has a matching activity, whether an activity is still usable,
 * whether a network is up and whether permissions are granted. All checks except the two alive
 * tests read the application context from OperateSdk, so OperateSdk must already hold a context
 * when they run.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

public class AppChecks {

    /**
     * Package names passed to isPackageInstalled by the three shortcut methods below;
     * isWeChatInstalled is what the pay channel checks before paying.
     */
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String VENDING_PACKAGE = "com.ssbq.vending";

    public static boolean isVendingInstalled() {
        return isPackageInstalled(VENDING_PACKAGE);
    }

    public static boolean isQqInstalled() {
        return isPackageInstalled(QQ_PACKAGE);
    }

    public static boolean isWeChatInstalled() {
        return isPackageInstalled(WECHAT_PACKAGE);
    }

    /**
     * Installed means getApplicationInfo returned non-null for the name.
     */
    public static boolean isPackageInstalled(String pkgName) {
        // A failed lookup is logged inside PackageUtils and reaches the caller here only as false.
        return PackageUtils.getApplicationInfo(pkgName) != null;
    }

    /**
     * resolveActivity returns null when no installed activity matches, so true means startActivity
     * has a target at this moment.
     */
    public static boolean canResolve(Intent it) {
        return it.resolveActivity(OperateSdk.getAppContext().getPackageManager()) != null;
    }

    /**
     * A null or empty action yields false without building an intent.
     */
    public static boolean canResolveAction(String action) {
        if (!TextUtils.isEmpty(action)) {
            Intent it = new Intent(action);
            return canResolve(it);
        }
        return false;
    }

    /**
     * Works like canResolveAction but only matches activities of pkgn; a null pkgn removes that
     * limit.
     */
    public static boolean canResolveActionInPackage(String action, String pkgn) {
        if (!TextUtils.isEmpty(action)) {
            Intent it = new Intent(action);
            it.setPackage(pkgn);
            return canResolve(it);
        }
        return false;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Unlike isActivityAlive, any Context that is not an Activity, such as the application
     * context, counts as not alive, and so does null.
     */
    public static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return false;
    }


    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) OperateSdk.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isAvailable();
        }
    }

    /**
     * Below Android M permissions are granted at install time, so true is returned without
     * checking. With no arguments the loop never runs, and the result is also true. Only an
     * explicit PERMISSION_DENIED fails the check.
     */
    public static boolean hasPermissions(String... permission) {
        if (isRuntimePermissionSupported()) {
            for (String p : permission) {
                int auth = ActivityCompat.checkSelfPermission(OperateSdk.getAppContext(), p);
                if (auth == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressLint("AnnotateVersionCheck")
    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
