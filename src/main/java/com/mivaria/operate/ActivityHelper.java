/*
 * Starts activities and shows short toasts for the SDK, taking the application context and
 * transition animations from OperateSdk. The activity path applies the configured enter and exit
 * animations right after launching. The context path launches without an activity. Both launch
 * methods return false instead of throwing when the launch fails, and toasts are skipped when no
 * application context is set.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class ActivityHelper {
    public static boolean startActivityWithAnim(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            OperateSdk.Options opt = OperateSdk.getOptions();
            if (opt != null) {
                // overridePendingTransition only affects the transition just requested, so it must
                // come after startActivity; with no options the system's default animation stays.
                activity.overridePendingTransition(opt.enterAnim, opt.exitAnim);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean startActivityFromContext(Intent intent) {
        try {
            // An application context is not an activity, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to launch from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            OperateSdk.getAppContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void showToast(CharSequence message) {
        // A null or empty message shows nothing.
        if (OperateSdk.getAppContext() == null || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(OperateSdk.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        if (OperateSdk.getAppContext() == null) {
            return;
        }
        Toast.makeText(OperateSdk.getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
