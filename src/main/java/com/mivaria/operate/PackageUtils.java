/*
 * Collects package-manager helpers: reading info about this app and other packages, installing an
 * APK, and launching or exiting apps, plus two time-limited caches. Lookups for other packages log
 * a not-found error and return null instead of throwing. The static state is shared by all
 * callers. appInfo is filled lazily by the getApp getters, storeVersionCache serves the version of
 * the package read in its load, and foregroundCache holds whether this process currently ranks as
 * foreground. Most methods read the application context from OperateSdk.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * PackageUtils是一个实用工具类,提供了获取应用程序信息、安装和启动应用程序等功能。
 */
public class PackageUtils {

    /**
     * Returns null, after printing the stack trace, when the package manager does not know this
     * context's own package name.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Gives "" rather than null when the info lookup fails.
     */
    public static String getPackageName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.packageName;
    }

    public static String getAppLabel(Context context) {
        String appName = null;

        // Any exception, such as a missing package or a labelRes of 0 that Resources cannot
        // resolve, is printed. In that case the method returns null, because appName is still null
        // whenever a throwing call is reached.
        try {

            PackageManager packageManager = context.getPackageManager();
            // The label may be any CharSequence, so it is converted with toString().
            CharSequence label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(getPackageName(context), 0));
            appName = label == null ? null : label.toString();

            // A non-null label ends the search; otherwise the name is read from the string
            // resource labelRes.
            if (appName != null)
                return appName;

            PackageInfo packageInfo = getPackageInfo(context);
            if (packageInfo == null)
                return null;


            appName = context.getResources().getString(packageInfo.applicationInfo.labelRes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return appName;
    }

    /**
     * Joins the package name and the version name with '&'; for example, package "a.b" at version
     * "1.2" gives "a.b&1.2". Returns "" when the info is missing or anything throws.
     */
    public static String getVersionString(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo(context);
            if (packageInfo == null)
                return "";

            return getPackageName(context) + "&" + packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static final StoreVersionCache storeVersionCache = new StoreVersionCache();
    /**
     * Filled by AppInfo.create() on first use by the getters below. While create() returns null,
     * each getter calls it again and returns its own fallback value.
     */
    public static volatile AppInfo appInfo;
    public static volatile ForegroundCache foregroundCache;

    /**
     * 获取应用程序的包名。
     *
     * @return 应用程序的包名，如果应用程序信息不存在，则返回空字符串。
     */
    public static String getAppPackageName() {
        if (null == appInfo) {
            appInfo = AppInfo.create();
        }
        return null == appInfo ? "" : appInfo.packageName;
    }

    /**
     * 获取应用程序的版本名称。
     *
     * @return 应用程序的版本名称，如果应用程序信息不存在则返回空字符串。
     */
    public static String getAppVersionName() {
        if (null == appInfo) {
            appInfo = AppInfo.create();
        }
        return null == appInfo ? "" : appInfo.versionName;
    }

    /**
     * 获取应用程序的版本代码。
     *
     * @return 如果应用程序信息不存在，则返回-1；否则返回应用程序的版本代码。
     */
    public static int getAppVersionCode() {
        if (null == appInfo) {
            appInfo = AppInfo.create();
        }
        return null == appInfo ? -1 : appInfo.versionCode;
    }

    /**
     * 获取应用程序的渠道。
     *
     * @return 如果应用程序信息不存在，则返回"Origin"；否则返回应用程序的渠道。
     */
    public static String getAppChannel() {
        if (null == appInfo) {
            appInfo = AppInfo.create();
        }
        return null == appInfo ? "Origin" : appInfo.channel;
    }

    /**
     * 获取指定packageName的包信息。
     *
     * @param packageName 包名
     * @return PackageInfo对象，如果不存在则返回null
     */
    public static PackageInfo getPackageInfo(String packageName) {
        // Looks up any installed package by name with GET_CONFIGURATIONS; a missing package is
        // logged and gives null.
        PackageManager pm = OperateSdk.getAppContext().getPackageManager();
        try {
            return pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logErrorFormat("Package '%s' not found, %s", packageName, e.getMessage());
            return null;
        }
    }

    /**
     * 获取指定安装包文件的详细信息
     *
     * @param path 安装包文件的路径
     * @return 安装包文件的详细信息
     */
    public static PackageInfo getArchivePackageInfo(String path) {
        // getPackageArchiveInfo parses the APK file at path without installing it, and returns
        // null when the file cannot be parsed.
        PackageManager pm = OperateSdk.getAppContext().getPackageManager();
        return pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
    }

    /**
     * 获取当前应用程序的应用程序信息。
     *
     * @return 当前应用程序的应用程序信息。
     */
    public static ApplicationInfo getApplicationInfo() {
        // Null when OperateSdk holds no context yet.
        return OperateSdk.getAppContext() != null
                ? OperateSdk.getAppContext().getApplicationInfo() : null;
    }

    /**
     * 获取指定包名的应用程序信息。
     *
     * @param packageName 包名。
     * @return 应用程序信息，如果找不到指定包名的应用程序，则返回null。
     */
    public static ApplicationInfo getApplicationInfo(String packageName) {
        PackageManager pm = OperateSdk.getAppContext().getPackageManager();
        try {
            return pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logErrorFormat("Package '%s' not found, %s", packageName, e.getMessage());
            return null;
        }
    }

    /**
     * 安装APK文件
     *
     * @param file 待安装的APK文件
     * @return 是否成功启动安装流程，未必真实安装完毕
     */
    public static boolean installApk(File file) {
        return installApk(file.getAbsolutePath());
    }

    /**
     * 安装应用程序
     *
     * @param path 安装包路径
     * @return 是否成功启动安装流程
     */
    @SuppressWarnings("deprecation")
    public static boolean installApk(String path) {
        File targetApk = new File(path);
        // A file that does not exist returns false before any intent is built.
        if (!targetApk.exists()) return false;

        Context context = OperateSdk.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setFlags comes first and the grant flag is added later with addFlags, so both survive.
        // NEW_TASK is needed because the application context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Uri data;
            String type = "application/vnd.android.package-archive";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String hostName = context.getApplicationInfo().packageName;
                String authority = hostName + "." + OperateSdk.getOptions().authority + ".FileProvider";
                Logger.logInfoFormat("Target apk path: %s, hostName: %s, authority: %s", path, hostName, authority);
                data = FileProvider.getUriForFile(context, authority, targetApk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Logger.logInfoFormat("Target apk path: %s, apk exists? %s", path, targetApk.exists());
                data = Uri.fromFile(targetApk);
            }
            intent.setDataAndType(data, type);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorFormat("Install apk failed: %s, app package: %s, app targetSdkVersion: %s, system version: %s",
                    e.getMessage(), path, context.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT);
            return false;
        }

        return true;
    }

    /**
     * 启动应用程序。
     *
     * @param context 上下文对象
     * @param pkgName 应用程序包名
     * @return 如果成功启动应用程序，则返回true，否则返回false
     */
    public static boolean launchApp(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns null for packages that are missing or have no launcher
        // activity, which gives false.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(pkgName);
        if (launchIntent != null) {
            try {
                // Drops the package field; the component set on the launch intent still picks the
                // activity.
                launchIntent.setPackage(null);
                if (!(context instanceof Activity)) {
                    // A non-Activity context has no task of its own, so NEW_TASK is required;
                    // setFlags replaces any flags the launch intent already carried.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                context.startActivity(launchIntent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 退出应用程序
     *
     * @param activity 启动退出程序时的Activity
     */
    public static void exitApp(Activity activity) {
        // Finishes the activity only if it is not already finishing, then kills the current
        // process.
        if (AppChecks.isActivityAlive(activity)) activity.finish();
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取商店应用的版本名称
     */
    @NonNull
    public static String getStoreVersionName() {
        // Goes through refresh() of the cache, while getCachedVersionName uses getCached(). Either
        // way an absent store package yields "" and 0 from the VersionInfo defaults.
        return storeVersionCache.refresh().versionName;
    }

    /**
     * 获取商店应用的版本号
     */
    public static int getStoreVersionCode() {
        return storeVersionCache.refresh().versionCode;
    }

    /**
     * 获取缓存的商店应用版本名称
     */
    @NonNull
    public static String getCachedVersionName() {
        return storeVersionCache.getCached().versionName;
    }

    /**
     * 读取商店应用版本信息,带缓存
     */
    public static class StoreVersionCache extends ExpiringCache<VersionInfo> {
        public StoreVersionCache() {
            // 60000, in the same unit as the timeoutMs that ForegroundCache passes to the same
            // superclass constructor.
            super(60000);
        }

        @Override
        public VersionInfo load() {
            PackageInfo pi = getPackageInfo("com.ssbq.vending");
            VersionInfo info = new VersionInfo();
            if (pi != null) {
                info.versionName = pi.versionName;
                info.versionCode = pi.versionCode;
            }
            return info;
        }
    }

    /**
     * 版本名称和版本号实体类
     */
    public static class VersionInfo {
        public String versionName = "";
        public int versionCode = 0;
    }

    /**
     * Accepts exactly three codes: 100, 200 and 230. Every other value is false, including the 0
     * that queryProcessImportance returns on failure.
     */
    public static boolean isOkCode(int code) {
        return code == 100
                || code == 230
                || code == 200;
    }

    /**
     * 设置cache超时时间 单位秒
     */
    public static void setForegroundCacheTimeout(long seconds) {
        // Replaces the cache object and discards any cached value; for example, 3 seconds becomes
        // a 3000 ms timeout.
        foregroundCache = new ForegroundCache(seconds * 1000);
    }

    /**
     * 缓存当前进程是否处于前台
     */
    public static class ForegroundCache extends ExpiringCache<Boolean> {
        public ForegroundCache(long timeoutMs) {
            super(timeoutMs);
        }

        @Override
        public Boolean load() {
            // The importance code becomes a boolean through isSuccessCode, which delegates to
            // isOkCode.
            int importance = getProcessImportance();
            return isSuccessCode(importance);
        }
    }

    public static int getProcessImportance() {
        return queryProcessImportance();
    }

    /**
     * 查询当前进程的重要性
     */
    public static int queryProcessImportance() {
        ActivityManager activityManager = null;
        try {
            activityManager = (ActivityManager) OperateSdk.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return 0;
            List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
            if (processList == null || processList.size() <= 0) return 0;
            for (ActivityManager.RunningAppProcessInfo process : processList) {
                if (process.processName.equals(OperateSdk.getAppContext().getPackageName())) {
                    return process.importance;
                }
            }
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * @return boolean 查看当前进程是否处于前台
     */
    public static boolean isAppForeground() {
        // The first call creates a 5000 ms cache, unless setForegroundCacheTimeout has already set
        // one.
        if (null == foregroundCache) {
            foregroundCache = new ForegroundCache(5000);
        }
        return foregroundCache.getCached();
    }

    public static boolean isSuccessCode(int code) {
        return isOkCode(code);
    }
}
