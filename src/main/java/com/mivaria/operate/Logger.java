package com.mivaria.operate;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 处理日志，包含TAG，输出log等级，调用函数等信息
 */
public class Logger {
    public static String tag;
    public static boolean debugEnabled;
    public static int logLevel;

    public static final String CLASS_NAME = "com.mivaria.operate.Logger";
    public static final int MAX_LOG_LENGTH = 2048;

    public static void init(String logTag, String flag) {
        // Debug is on when the Android log property allows VERBOSE for the tag, or when the flag
        // is "debug" in any case.
        tag = logTag.toUpperCase();
        debugEnabled = Log.isLoggable(tag, Log.VERBOSE) || "debug".equalsIgnoreCase(flag);
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * @param allow true sets {@link Log#DEBUG}; otherwise {@link Log#VERBOSE} when debug is enabled,
     *              else {@link Log#INFO}
     */
    public static void setLogLevel(boolean allow) {
        // With Android's values, true gives DEBUG (3). Otherwise VERBOSE (2) when debug is on,
        // else INFO (4).
        logLevel = allow ? Log.DEBUG : (debugEnabled ? Log.VERBOSE : Log.INFO);
    }

    /**
     * @param message printed like [process-tid] Class.method: message
     */
    public static void logDebug(Object message) {
        if (debugEnabled) {
            printLongMessage(formatMessage("%s", String.valueOf(message)));
        }
    }

    /**
     * @param message printed like [process-tid] Class.method: message
     */
    public static void d(Object message) {
        logDebug(message);
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void logFormat(String format, Object... message) {
        logDebugFormat(format, message);
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void logDebugFormat(String format, Object... message) {
        if (debugEnabled) {
            printLongMessage(formatMessage(format, message));
        }
    }


    /**
     * Debug output goes out at error priority, in 2048-char pieces. For example, 5000 chars print
     * as 2048, 2048 and 904.
     */
    public static void printLongMessage(String message) {
        int len = message.length();
        if (len < MAX_LOG_LENGTH) {
            Log.e(tag, message);
        } else {
            for (int i = 0; i < len; ) {
                if (len <= i + MAX_LOG_LENGTH) {
                    Log.e(tag, message.substring(i));
                    i += len;
                } else {
                    String sub = message.substring(i, i + MAX_LOG_LENGTH);
                    Log.e(tag, sub);
                    i += MAX_LOG_LENGTH;
                }
            }
        }
    }

    /**
     * @param message printed like [process-tid] Class.method: message
     */
    public static void logError(Object message) {
        // Passes for VERBOSE or DEBUG. It also passes before setLogLevel is called, since logLevel
        // then is 0.
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, formatMessage("%s", String.valueOf(message)));
        }
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void logErrorFormat(String format, Object... message) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, formatMessage(format, message));
        }
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void e(String format, Object... message) {
        logErrorFormat(format, message);
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void logInfoFormat(String format, Object... message) {
        if (Log.INFO >= logLevel) {
            Log.i(tag, formatMessage(format, message));
        }
    }

    /**
     * @param message printed like [process-tid] Class.method: message
     */
    public static void logErrorAlways(Object message) {
        Log.e(tag, formatMessage("%s", String.valueOf(message)));
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void logErrorFormatAlways(String format, Object... message) {
        Log.e(tag, formatMessage(format, message));
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void logErrorFormatUnconditional(String format, Object... message) {
        Log.e(tag, formatMessage(format, message));
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void eUnconditional(String format, Object... message) {
        logErrorFormatUnconditional(format, message);
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void reportError(String format, Object... message) {
        Log.e(tag, formatMessage(format, message));
    }

    /**
     * @param throwable print-message
     */
    public static void logErrorThrowable(Throwable throwable, String format, Object... message) {
        Log.e(tag, formatMessage(format, message), throwable);
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void logWtfFormat(String format, Object... message) {
        Log.wtf(tag, formatMessage(format, message));
    }

    /**
     * @param format  print-format
     * @param message print-message
     */
    public static void logWtfThrowable(Throwable throwable, String format, Object... message) {
        Log.wtf(tag, formatMessage(format, message), throwable);
    }

    public static String formatMessage(String format, Object... message) {
        // The format runs even with no arguments, so a literal '%' must be written as "%%".
        if (message != null) {
            format = String.format(Locale.US, format, message);
        }
        StackTraceElement[] elements = new Throwable().fillInStackTrace().getStackTrace();
        String methodName = "<unknown>";
        // Frames belonging to this class are skipped, so the first frame outside the logger names
        // the caller.
        for (int i = 2; i < elements.length; i++) {
            String className = elements[i].getClassName();
            // skip frames of this logger class
            if (className.equals(CLASS_NAME)) {
                continue;
            }
            className = className.substring(className.lastIndexOf('.') + 1);
            // anonymous class names are digits, e.g.
            // android.support.v4.os.ResultReceiver$1.send(xxx:63)
            String lastName = className.substring(className.lastIndexOf('$') + 1);
            methodName = TextUtils.isDigitsOnly(lastName) ?
                    className + "." + elements[i].getMethodName()
                    : lastName + "." + elements[i].getMethodName();
            break;
        }
        // Output looks like "[key-12] Foo.bar: message", where 12 is the thread id.
        return String.format(Locale.US, "[%s-%d] %s: %s", OperateSdk.getProcessKey(), Thread.currentThread().getId(), methodName, format);
    }

}
