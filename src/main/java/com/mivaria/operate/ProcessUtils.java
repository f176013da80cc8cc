/*
 * Static helpers about the running process: its name, taken from the platform on P and later or
 * else from the proc filesystem; its pid; and whether a given service class is running under this
 * app's uid.
 */
package com.mivaria.operate;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public final class ProcessUtils {

    /**
     * Before P, reads /proc/<pid>/cmdline. trim() removes the trailing NUL bytes that cmdline ends with,
     * since trim treats them as whitespace. An empty file or any read error returns null.
     */
    public static String getProcessName() {
        // Applications can query their own process name from P on (as OperateSdk.getProcessSuffix).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try {
            File file = new File("/proc/" + ProcessUtils.getProcessId() + "/" + "cmdline");
            // The finally closes the reader whether readLine succeeds or throws.
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            try {
                String processName = mBufferedReader.readLine().trim();

                return processName;
            } finally {
                mBufferedReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getProcessId() {
        return android.os.Process.myPid();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceName) {
        if (context == null) {
            return false;
        }
        boolean isRunning = false;

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the running services list without a size limit.
            List<RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

            int myUid = android.os.Process.myUid();
            for (RunningServiceInfo runningServiceInfo : serviceList) {
                // Both the uid and the class name must match, so a same-named service in another
                // app is not counted; the loop continues after a match.
                if (runningServiceInfo.uid == myUid && runningServiceInfo.service.getClassName().equals(serviceName.getName())) {
                    isRunning = true;
                }
            }
        }
        catch (Exception ex) {
            // Any exception gives the value found so far, false unless a match was already seen.
            return isRunning;
        }
        return isRunning;
    }

}
