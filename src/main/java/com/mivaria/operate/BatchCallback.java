/*
 * Counts down a fixed number of results and calls onComplete once the last one arrives.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

public abstract class BatchCallback implements CompletionCallback {
    public int pendingCount;
    public int failureCount;
    public String lastMessage;

    public BatchCallback(int size) {
        this.pendingCount = size;
    }

    public void onResult(AlResult<?> result) {
        pendingCount--;
        if (!result.success()) {
            failureCount++;
            lastMessage = result.message();
        }
        // Fires only at exactly zero: size 2 with one failure gives onComplete(3, that message)
        // after the second result.
        if (pendingCount == 0) {
            if (failureCount == 0) {
                onComplete(0, "success");
            } else {
                onComplete(3, lastMessage);
            }
        }
    }
}
