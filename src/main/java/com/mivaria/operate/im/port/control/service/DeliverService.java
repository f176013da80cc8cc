package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mivaria.operate.SdkEntry;
import com.mivaria.operate.SdkInitializer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Runs the IM client (SdkInitializer). Only the instance that holds the file lock starts it.
 */
public class DeliverService extends Service {
    public SingleInstanceLock lock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the instance was made by ServiceLauncher.startServiceFromProvider,
        // which has no base context; SdkEntry holds the application context then.
        Context context = intent == null ? SdkEntry.getAppContext() : getApplicationContext();
        if (lock == null) {
            lock = SingleInstanceLock.tryAcquire(context);
        }
        if (lock == null) {
            return START_NOT_STICKY;
        }
        new SdkInitializer().initSdk(context);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SdkEntry.getHelper().stop();
        if (lock != null) {
            lock.release();
            lock = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An exclusive lock on a file in the app's files dir, held while a deliver side runs.
     */
    public static class SingleInstanceLock {
        public final RandomAccessFile file;
        public final FileLock fileLock;

        public SingleInstanceLock(RandomAccessFile file, FileLock fileLock) {
            this.file = file;
            this.fileLock = fileLock;
        }

        /**
         * Returns null when another holder has the lock.
         */
        public static SingleInstanceLock tryAcquire(Context context) {
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(new File(context.getFilesDir(), "thee_im_deliver.lock"), "rw");
                FileLock fileLock = file.getChannel().tryLock();
                if (fileLock != null) {
                    return new SingleInstanceLock(file, fileLock);
                }
            } catch (Throwable ignored) {
                // OverlappingFileLockException: held within this process
            }
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Throwable ignored) {
            }
            return null;
        }

        public void release() {
            try {
                fileLock.release();
                file.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
