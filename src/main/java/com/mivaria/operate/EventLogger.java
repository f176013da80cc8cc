/*
 * Builds protobuf runtime-log and message-receipt events and adds them to the shared event list
 * held by EventHub. When that list reaches BATCH_SIZE entries, flushIfFull runs an EventFlusher on
 * the calling thread. Each event gets its timestamp from nextTimestamp, which combines the wall
 * clock with a static counter. Log filtering and receipt field exclusion both read the backend
 * config from EventHub, which reportSession replaces and also saves.
 */
package com.mivaria.operate;

import android.os.Process;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;

import java.util.Locale;

public class EventLogger {
    public static final int BATCH_SIZE = 10;
    /**
     * The value is only incremented inside the synchronized nextSequence, because volatile alone
     * would not make the ++ atomic.
     */
    public static volatile int sequence = 1;
    public static boolean started = false;

    /**
     * Returns the current value and then increments it, so the first call returns 1. It locks on
     * the class, the same lock used by flushIfFull, scheduleUpload and nextTimestamp.
     */
    public static synchronized int nextSequence() {
        return sequence++;
    }

    public static void start() {
        started = true;
        ServiceLocator.getInstance().init(SdkEntry.getAppContext());
        EventHub.getInstance().post(new StartupTask());
    }

    /**
     * Installs the config as the EventHub backend before posting the StartupTask, then saves it
     * through ConfigStore.
     */
    public static void reportSession(SdkConfig backend) {
        Logger.e("%s", backend);
        EventHub.getInstance().setBackend(backend);
        EventHub.getInstance().post(new StartupTask());
        ConfigStore.saveConfig(backend);
    }

    public static void debug(String message, Object... args) {
        message = formatMessage(message, args);
        Logger.e("-----> %s <-----", message);
        enqueueRuntimeLog(PBThee.RuntimeLogEvent.Level.DEBUG, message);
    }

    public static void info(String message, Object... args) {
        message = formatMessage(message, args);
        Logger.eUnconditional("-----> %s <-----", message);
        enqueueRuntimeLog(PBThee.RuntimeLogEvent.Level.INFO, message);
    }

    public static void error(String message, Object... args) {
        message = formatMessage(message, args);
        Logger.reportError("-----> %s <-----", message);
        enqueueRuntimeLog(PBThee.RuntimeLogEvent.Level.ERROR, message);
    }

    public static void logThrowable(Throwable tr) {
        // The process id is put in front of a shortened trace, and the entry is always logged at
        // ERROR level.
        String message = Process.myPid() + " " + stackTraceOf(tr);
        Logger.reportError("-----> %s <-----", message);
        enqueueRuntimeLog(PBThee.RuntimeLogEvent.Level.ERROR, message);
    }

    /**
     * Keeps only the throwable's toString and at most its first two frames, each followed by a
     * newline and a tab. A trace with five frames gives three lines. A null throwable gives an
     * empty string.
     */
    public static String stackTraceOf(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(tr).append("\n\t");
        StackTraceElement[] elements = tr.getStackTrace();
        for (int i = 0, length = Math.min(elements.length, 2); i < length; i++) {
            sb.append(elements[i].toString()).append("\n\t");
        }
        return sb.toString();
    }

    public static void sendMessageReceipt(PBThee.Message message, boolean offline) {
        SdkConfig config = EventHub.getInstance().getBackend();
        PBThee.MessageReceiptEvent.Status status = offline ? PBThee.MessageReceiptEvent.Status.OFFLINE : PBThee.MessageReceiptEvent.Status.ONLINE;
        // Fields named in the config's receipt exclude list are stripped from the message before
        // it is wrapped. The before and after sizes are logged only when that list is not empty.
        PBThee.Message toSend = ProtoUtils.filterFields(message, config.getReceiptExcludeFields());
        if (config.getReceiptExcludeFields().size() > 0) {
            Logger.e("before exclude -> %s, after exclude -> %s", message.toByteArray().length, toSend.toByteArray().length);
        }
        PBThee.MessageReceiptEvent event = PBThee.MessageReceiptEvent.newBuilder()
                .setClientInfo(SdkEntry.getClientInfo())
                .setStatus(status)
                .setMessage(toSend)
                .build();
        PBThee.Event e = PBThee.Event.newBuilder()
                .setType(PBThee.Event.Type.MESSAGE_RECEIPT)
                .setData(event.P0())
                .setTimestamp(nextTimestamp())
                .build();
        EventHub.getInstance().getEvents().add(e);
        flushIfFull();
    }

    public static void enqueueRuntimeLog(PBThee.RuntimeLogEvent.Level level, String message) {
        // Levels are compared by their enum number, and a level below the configured threshold is
        // dropped before any proto is built.
        if (level.getNumber() < EventHub.getInstance().getBackend().getLogLevel()) return;
        PBThee.RuntimeLogEvent event = PBThee.RuntimeLogEvent.newBuilder()
                .setContent(ByteString.copyFromUtf8(message))
                .setClientInfo(SdkEntry.getClientInfo())
                .setLevel(level)
                .build();
        PBThee.Event e = PBThee.Event.newBuilder()
                .setType(PBThee.Event.Type.RUNTIME_LOG)
                .setData(event.P0())
                .setTimestamp(nextTimestamp())
                .build();
        EventHub.getInstance().getEvents().add(e);
        flushIfFull();
    }

    public static synchronized void scheduleUpload() {
        EventHub.getInstance().post(new BatchUploader());
    }

    /**
     * Below ten queued events this does nothing. At ten or more, the flusher runs on the calling
     * thread rather than being posted, and other callers wait on the class lock until it finishes.
     */
    public static synchronized void flushIfFull() {
        if (EventHub.getInstance().getEvents().size() < BATCH_SIZE) {
            return;
        }
        new EventFlusher().run();
    }

    public static String formatMessage(String message, Object... args) {
        // Formats only when arguments are passed, so a message containing % with no arguments is
        // passed through unchanged. Locale.CHINA fixes how numbers are formatted.
        return args == null || args.length == 0 ? message : String.format(Locale.CHINA, message, args);
    }

    /**
     * Milliseconds are multiplied by 1,000,000 and the counter is added. For example, 1,000 ms
     * with sequence 5 gives 1,000,000,005. Current millisecond values times 1,000,000 still fit in
     * a long.
     */
    public static synchronized long nextTimestamp() {
        int seq = nextSequence();
        return System.currentTimeMillis() * 1000000 + seq;
    }
}
