/*
 * Saves uncaught exceptions whose trace mentions the app's own package to files, then passes every
 * exception on to the handler that was default before. install creates a crash directory under the
 * SDK's main directory and puts this handler in front of the existing default handler. Outside
 * debug mode it also starts a CrashReportTask on the thread pool with that directory and
 * REPORT_URL. Each crash file is named by its millisecond timestamp and holds device, app, SDK and
 * user details plus the stack trace.
 */
package com.mivaria.operate;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

/**
 * 未捕获的异常处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String CRASH_SUFFIX = ".crash";
    public static final String PACKAGE_PREFIX = "com.mivaria";
    public static final String REPORT_URL = "https://sdk-event.example/stat/api/report_crash";
    /**
     * Static cache shared by all instances, filled by the first getAbiList call that finds at
     * least one ABI.
     */
    public static String abiList;

    public final String crashDir;
    /**
     * The handler that was default before install. It may be null, in which case nothing is called
     * after saving.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(String crashDir, Thread.UncaughtExceptionHandler handler) {
        this.crashDir = crashDir;
        this.defaultHandler = handler;
    }

    public static void install() {
        String dir = String.format("%s%scrash", OperateSdk.getOptions().getMainDir(), File.separator);
        // If the directory cannot be created, no handler is installed and no report task runs.
        if (FileUtils.makeDirs(dir)) {
            CrashHandler crashHandler =
                    new CrashHandler(dir, Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            // DEBUG 时不发送报错
            if (!OperateSdk.isDebug()) {
                CrashReportTask reportTask = new CrashReportTask();
                reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir, REPORT_URL);
            }
        }
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable e) {
        // The full trace, including causes, is rendered to text once because both the package
        // filter and the file content use it.
        String trace = stackTraceOf(e);
        // Only traces mentioning com.mivaria are written to disk; all other crashes go straight to
        // the previous handler.
        if (isAppCrash(trace)) {
            try {
                // One timestamp serves as both the file name and the error_time value, so a file
                // matches its record.
                long time = System.currentTimeMillis();

                OperateSdk.InfoProvider infoProvider = OperateSdk.getInfoProvider();
                OperateSdk.Options options = OperateSdk.getOptions();

                ChainedMap<String, String> info = new ChainedMap<String, String>()
                        .chain("device_id", AppComponents.getInstance().getDeviceInfoProvider().getDeviceIdentifier())
                        .chain("device_model", Build.MODEL)
                        .chain("device_model_version", Build.VERSION.RELEASE)
                        .chain("device_plateform_type", "Android")
                        .chain("device_network_type", Device.currentNetworkType().name)
                        .chain("device_abi_list", getAbiList())
                        .chain("app_game_key", options.appId)
                        .chain("app_version", PackageUtils.getAppVersionName() + "+" + PackageUtils.getAppVersionCode())
                        .chain("app_pkg_name", OperateSdk.getAppContext().getPackageName())
                        .chain("app_runtime", PackageUtils.getAppChannel())
                        .chain("sdk_name", options.sdkRevision)
                        .chain("sdk_version", options.sdkVersion)
                        .chain("user_id", infoProvider.getUserId())
                        .chain("account", AppComponents.getInstance().getUserProvider().getUserInfo().getAccount())
                        .chain("user_name", infoProvider.getUserName())
                        .chain("user_token", infoProvider.getUserToken())
                        .chain("error_time", String.valueOf(time))
                        .chain("error_msg", trace);

                // The false argument opens in overwrite mode, so a second crash with the same
                // millisecond replaces the earlier file.
                Writer writer = new FileWriter(crashFilePath(time), false);
                try {
                    // Each entry is formatted through the "%s=%s" pattern and joined with
                    // newlines.
                    writer.write(info.string("%s=%s", "\n"));
                } finally {
                    writer.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                Logger.logErrorFormatAlways("Write trace message failed, %s", ex.getMessage());
            }
        }

        // Runs whether or not the trace was saved, so the previous handler still receives every
        // exception.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }

    /**
     * 设备支持的 ABI 列表，以空格分隔，首次计算后缓存
     */
    public final String getAbiList() {
        // An empty cached value is recomputed on each call, so a device that reports no ABIs runs
        // the loop every time.
        if (!TextUtils.isEmpty(abiList)) return abiList;

        String[] abiList = Build.SUPPORTED_ABIS;
        StringBuilder abis = new StringBuilder();
        // Joins with single spaces; for example {arm64-v8a, armeabi-v7a} becomes "arm64-v8a
        // armeabi-v7a".
        for (int i = 0; i < abiList.length; i++) {
            if (i > 0)
                abis.append(" ").append(abiList[i]);
            else
                abis.append(abiList[i]);
        }
        CrashHandler.abiList = abis.toString();
        return CrashHandler.abiList;
    }

    /**
     * 判断崩溃信息中是否存在 App 信息，满足条件则保存到本地
     */
    public final boolean isAppCrash(String trace) {
        // makeDirs runs only after the package check passes and recreates the directory if it has
        // gone since install; if that fails, the crash is not written.
        return trace.contains(PACKAGE_PREFIX) && FileUtils.makeDirs(crashDir);
    }

    public final String crashFilePath(long timestamp) {
        return crashDir + File.separator + timestamp + CRASH_SUFFIX;
    }

    public final String stackTraceOf(Throwable e) {
        // Printing into memory keeps the printStackTrace layout, including Caused by sections;
        // toString decodes the bytes with the platform default charset.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            e.printStackTrace(new PrintStream(stream));
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                Logger.logErrorFormatAlways("Close stream failed: %s", ex.getMessage());
            }
        }
        return stream.toString();
    }

}
