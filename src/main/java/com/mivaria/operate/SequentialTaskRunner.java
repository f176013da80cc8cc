/*
 * Runs the queued tasks in insertion order on the calling thread, pausing 500 ms after each one,
 * including the last.
 */
package com.mivaria.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 依次执行任务，每个任务之后间隔 500ms
 */
public class SequentialTaskRunner implements Runnable {
    public final List<Runnable> tasks = new ArrayList<>();

    public void addTask(Runnable t) {
        tasks.add(t);
    }

    @Override
    public void run() {
        for (Runnable task : tasks) {
            try {
                task.run();
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt during a pause skips all remaining tasks. An exception thrown by a
                // task itself is not caught and leaves run.
                break;
            }
        }
    }
}
