/*
 * Process-wide hub reached through the single instance in Holder: it hands tasks to the SDK
 * executor, repeats tasks through a UiDispatcher until flush, and lazily loads the SdkConfig. The
 * events list is static, so every instance shares it.
 */
package com.mivaria.operate;

import com.mivaria.operate.im.message.PBThee;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventHub {
    /**
     * 事件列表
     */
    public static final List<PBThee.Event> events = new CopyOnWriteArrayList<PBThee.Event>();

    public final UiDispatcher dispatcher;
    public SdkConfig backend;

    public EventHub() {
        this.dispatcher = new UiDispatcher();
    }

    public static EventHub getInstance() {
        return Holder.getInstance();
    }

    public List<PBThee.Event> getEvents() {
        return events;
    }

    public void setBackend(SdkConfig backend) {
        this.backend = backend;
    }

    public SdkConfig getBackend() {
        // Loads from ConfigStore only when no backend has been set; a later setBackend replaces
        // it.
        if (null == this.backend) {
            this.backend = ConfigStore.loadConfig();
        }
        return this.backend;
    }

    public void post(Runnable runnable) {
        OperateSdk.getExecutor().execute(runnable);
    }

    /**
     * Runs the task every interval ms on the main looper until flush.
     */
    public void postWithPriority(Runnable runnable, int priority) {
        dispatcher.postRepeating(runnable, priority);
    }

    public void flush() {
        dispatcher.removeAll();
    }

    public void close() {
        flush();
    }

    public static class Holder {

        public static final EventHub INSTANCE = new EventHub();

        public static EventHub getInstance() {
            return INSTANCE;
        }
    }
}
