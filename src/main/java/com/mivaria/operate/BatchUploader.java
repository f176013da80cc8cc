package com.mivaria.operate;

/**
 * Forced upload (server opcode 64): stores the queued events, then uploads a batch.
 */
public class BatchUploader implements Runnable {
    @Override
    public void run() {
        new EventFlusher().run();
        new LogUploadTask().run();
    }
}
