/*
 * Returns the first signing certificate's bytes for the calling app's own package. Any other
 * package name, or a failed lookup, gives null.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SignatureHelper {
    @SuppressLint("PackageManagerGetSignatures")
    public static byte[] getSignature(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        if (context.getPackageName().equalsIgnoreCase(pkgName)) {
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            // This check is exact, so a name that differs only in case passes the case-insensitive
            // test above but still returns null.
            if (packageInfo.packageName.equals(pkgName)) {
                return packageInfo.signatures[0].toByteArray();
            }
        }
        return null;
    }
}
