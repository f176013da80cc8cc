/*
 * Holds SDK-wide state in static fields: the application context, the configured Options, a user
 * info provider, a cached process key and a lazily built thread pool. A caller builds Options with
 * chained setters, and its constructor records the first context it sees. The caller then passes
 * it to init, which stores it, sets the log level, starts the request layer with or without the
 * SSL settings, registers the download receiver and, if asked, installs the crash handler. Getters
 * such as getTheme and isDebug read these statics, so their results depend on init having run;
 * getOptions and getInfoProvider fall back to defaults when nothing was set.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.chinatelecom.account.api.TraceLogger;

import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.ImageLoaderHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OperateSdk {
    public static final int RETRY_COUNT = 3;
    public static final int MAX_THREADS = 12;
    public static final int MIN_THREADS = 5;
    /**
     * Written by setAppContext, which the Options constructor calls only while this is still null;
     * volatile so a context stored on one thread is visible to others.
     */
    public static volatile Context appContext;
    public static Options options;
    public static InfoProvider infoProvider;
    public static String processName;
    public static ExecutorService executor;

    /**
     * Before init this returns a new Options(null) on each call, so values set on that object are
     * not kept. getTheme then reads 0.
     */
    public static Options getOptions() {
        return options != null ? options : new Options(null);
    }

    public static ImageLoaderHelper getNetwork() {
        return ImageLoaderHelper.getInstance();
    }

    public static void initLogger(String version, String debug) {
        Logger.init(version, debug);
    }


    public static void init(Options block) {
        // Both conditions must hold to skip, so once an Options with a context has been stored,
        // later calls are ignored and the first configuration stays in effect.
        if (options != null && appContext != null) {
            return;
        }
        Logger.logDebugFormat("%s", block);
        // Stored before the getOptions() calls below, so getMainDir and callback are read from
        // this block rather than from a throwaway default.
        options = block;
        Logger.setLogLevel(block.debuggable);

        // A non-null sslHeaders array, set through setSslConfig, selects the send path with the
        // headers, values, main directory and domain-change callback; otherwise the request layer
        // starts with only the context.
        if (options.sslHeaders != null) {
            RequestHelper.send(appContext,
                    block.sslHeaders, block.sslValues, getOptions().getMainDir(), getOptions().callback);
        }else {
            RequestHelper.init(appContext);
        }
        DownloadManagerHelper.registerReceiver();
        // The crash handler is installed only when setUploadCrash(true) was called; the field
        // defaults to false.
        if (block.uploadCrash) {
            CrashHandler.install();
        }
    }

    public static String getVersion() {
        return "1.1.0+37";
    }

    public static void setInfoProvider(InfoProvider provider) {
        OperateSdk.infoProvider = provider;
    }

    @NonNull
    public static InfoProvider getInfoProvider() {
        // A provider whose three getters each return an empty string is created once and cached,
        // so callers never get null; a later setInfoProvider call replaces it.
        if (infoProvider == null) {
            infoProvider = new InfoProvider() {
                @Override
                public String getUserName() {
                    return "";
                }

                @Override
                public String getUserId() {
                    return "";
                }

                @Override
                public String getUserToken() {
                    return "";
                }
            };
        }
        return infoProvider;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }


    public static int getTheme() {
        return getOptions().theme;
    }

    public static boolean isDebug() {
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    public static View inflateLayout(int resId) {
        // Inflated with a null parent, so the layout root's layout_* attributes have no parent to
        // apply to and the view is not attached anywhere.
        return LayoutInflater.from(appContext).inflate(resId, null);
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(appContext);
    }

    /**
     * Synchronized so concurrent first calls create a single pool, which is then reused for the
     * life of the process.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(computeThreadCount());
        }
        return executor;
    }

    /**
     * Four threads per processor, clamped to the range 5 to 12: one core gives 4, raised to 5; two
     * give 8; four give 16, cut to 12.
     */
    public static int computeThreadCount() {
        int count = Runtime.getRuntime().availableProcessors() * 4;
        if (count < MIN_THREADS) {
            return MIN_THREADS;
        }
        return Math.min(count, MAX_THREADS);
    }

    /**
     * Mutable holder whose setters return this so calls can be chained; every field starts as an
     * empty string rather than null.
     */
    public static class UserProfile {
        public String name = "";
        public String id = "";
        public String state = "";

        public UserProfile() {
        }

        public UserProfile setName(String name) {
            this.name = name;
            return this;
        }

        public UserProfile setId(String id) {
            this.id = id;
            return this;
        }

        public UserProfile setState(String state) {
            this.state = state;
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            return "She{" +
                    "name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }

    /**
     * Supplies the current user's name, id and token to the SDK; getInfoProvider falls back to an
     * implementation that returns empty strings.
     */
    public interface InfoProvider {
        String getUserName();

        String getUserId();

        String getUserToken();
    }

    public static String getProcessKey() {
        // Computed once and cached in the static field, including an "unknown" suffix; for pid
        // 1234 in a process named "app:push" the key is "1234:push".
        if (processName == null) {
            int pid = android.os.Process.myPid();
            processName = pid + getProcessSuffix();
        }
        return processName;
    }

    public static String getProcessSuffix() {
        // This local shadows the static processName, so the cache used by getProcessKey is not
        // touched here.
        String processName = null;
        // Applications can query their own process name using this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            // Before P, call the hidden ActivityThread.currentProcessName through reflection.
            try {
                @SuppressLint("PrivateApi")
                Class<?> activityThread =
                        Class.forName("android.app.ActivityThread",
                                false,
                                Application.class.getClassLoader());
                Method getProcessName = activityThread.getDeclaredMethod("currentProcessName");
                getProcessName.setAccessible(true);
                Object result = getProcessName.invoke(null);
                if (result instanceof String) {
                    processName = (String) result;
                }

            } catch (Throwable ex) {
                // Any exception in reflection is captured here and the process name will remain a null value
            }
        }
        // Only the part from the first colon on is returned: "app:push" gives ":push", a name with
        // no colon (the main process) gives ":host", and a failed lookup gives "unknown".
        if (processName != null) {
            boolean contains = processName.contains(":");
            if (contains) {
                return processName.substring(processName.indexOf(":"));
            } else {
                return ":host";
            }
        } else {
            return "unknown";
        }
    }

    public static class Options {
        public String appId;
        public String authority = "";
        public String sdkName;
        public String sdkRevision;
        public String sdkVersion;
        public String sdkBuildType;
        public String mainDir;
        public final List<HeaderItem> interceptors = new ArrayList<>();
        public final Map<String, String> extras = new ChainedMap<>();
        public boolean uploadCrash = false;
        public String[][] sslHeaders;
        public String[] sslValues;
        public DomainRecovery.DomainChangeListener callback;
        public boolean ignoreSslError = false;
        public boolean debuggable;
        public int windowAnimations;
        public int theme;
        public boolean compatNotch;
        public int exitAnim;
        public int popEnterAnim;
        public int popExitAnim;
        public int enterAnim;
        /**
         * Handed to China Telecom's CtAuth.init; none is set.
         */
        public TraceLogger ctAuthOption;

        /**
         * Only the first Options built while no context is stored sets it; later instances leave
         * the existing context in place, and new Options(null) leaves it null.
         */
        public Options(Context context) {
            if (getAppContext() == null) {
                setAppContext(context);
            }
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public Options setSdkRevision(String sdkRevision) {
            this.sdkRevision = sdkRevision;
            return this;
        }

        public Options setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options setSdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public String getMainDir() {
            // Computed lazily: external files dir, or internal files dir when external storage is
            // unavailable, plus an sdkName subdirectory. If makeDirs reports failure, mainDir
            // stays unset and the whole lookup runs again on the next call.
            if (TextUtils.isEmpty(mainDir)) {
                File dir = getAppContext().getExternalFilesDir(null);
                if (dir == null)
                    dir = getAppContext().getFilesDir();
                if (FileUtils.makeDirs(dir, new String[]{sdkName})) {
                    mainDir = dir.getAbsolutePath() + File.separator + sdkName;
                }
            }
            return mainDir;
        }

        public Options setMainDir(String mainDir) {
            this.mainDir = mainDir;
            return this;
        }

        public Options setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        /**
         * Interceptors are only appended, never de-duplicated, so adding the same item twice keeps
         * both entries in order.
         */
        public Options addInterceptor(HeaderItem interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public String getUserAgent() {
            return DefaultHeaders.getUserAgent();
        }

        public Options putExtra(String key, String value) {
            extras.put(key, value);
            return this;
        }

        public Options putAllExtras(Map<String, String> extras) {
            this.extras.putAll(extras);
            return this;
        }

        public Map<String, String> getExtras() {
            return extras;
        }

        public Options setIgnoreSslError(boolean ignoreSslError) {
            this.ignoreSslError = ignoreSslError;
            return this;
        }

        public Options setUploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        /**
         * A non-null sslHeaders here is what makes init take the send path instead of plain
         * initialisation.
         */
        public Options setSslConfig(String[][] sslHeaders, String[] sslValues, @NonNull DomainRecovery.DomainChangeListener callback) {
            this.sslHeaders = sslHeaders;
            this.sslValues = sslValues;
            this.callback = callback;
            return this;
        }

        public Options setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Options setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public Options setEnterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public Options setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Options setPopEnterAnim(int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public Options setPopExitAnim(int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }



        public Options setWindowAnimations(int windowAnimations) {
            this.windowAnimations = windowAnimations;
            return this;
        }

        /**
         * init logs this string, so DefaultHeaders.getUserAgent also runs during init.
         */
        @NonNull
        @Override
        public String toString() {
            return "Options{" +
                    "appContext=" + getAppContext() +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + getUserAgent()+ '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }
    }

    /**
     * Overwrites any stored context unconditionally, unlike the Options constructor, and returns
     * the same context so it can be used inline.
     */
    public static Context setAppContext(Context context) {
        OperateSdk.appContext = context;
        return context;
    }

}
