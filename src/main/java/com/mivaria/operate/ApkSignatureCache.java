/*
 * Reads the signature entries of an APK file once, keeps only the ids that were asked for plus
 * DEFAULT_KEY, and serves them by id. The constructor does all the file reading through
 * SignatureReader. getEntry and getEntries only read the filtered map, and getCache wraps the
 * DEFAULT_KEY entry in an ApkSignature on its first call and reuses it after that. Read failures
 * go to an optional ErrorCallback instead of the caller.
 */
package com.mivaria.operate;

import com.m.channel.common.SignatureBlockException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class ApkSignatureCache {

    public static final int DEFAULT_KEY = 0x4399ffff;

    /**
     * Holds only ids that were both requested and found in the APK, and stays empty when reading
     * fails.
     */
    public final Map<Integer, byte[]> entries = new HashMap<>();

    public ApkSignature cache = null;

    public ApkSignatureCache(File apk) {
        this(apk, null, null);
    }

    public ApkSignatureCache(File apk, int... ids) {
        this(apk, ids, null);
    }

    public ApkSignatureCache(File apk, int[] ids, ErrorCallback errorCallback) {
        try {
            // A null or missing file throws here and lands in the Throwable catch below, so it
            // reaches the callback or, when there is none, the caller.
            if (apk == null || !apk.exists())
                throw new IllegalArgumentException("apk file is null or not exists");

            Map<Integer, byte[]> entries = SignatureReader.readSignatures(apk);

            // DEFAULT_KEY is always looked up: ids {7} become {7, DEFAULT_KEY}, and null becomes
            // {DEFAULT_KEY} alone; a duplicate id just overwrites the same map key.
            if (ids == null) {
                ids = new int[]{DEFAULT_KEY};
            } else {
                ids = Arrays.copyOf(ids, ids.length + 1);
                ids[ids.length - 1] = DEFAULT_KEY;
            }

            for (int id : ids) {
                byte[] sigData = entries.get(id);
                if (sigData != null) {
                    this.entries.put(id, sigData);
                }
            }
        } catch (SignatureBlockException e) {
            // A signature block failure never propagates: with no callback it is only printed, and
            // the object stays usable with no entries.
            if (errorCallback != null) errorCallback.onError(e);
            else e.printStackTrace();
        } catch (Throwable throwable) {
            if (errorCallback != null) errorCallback.onError(throwable);
            else throw throwable;
        }
    }

    public ApkSignature getCache() {
        // Built once, so later calls return the same instance even if entries changes afterwards.
        if (cache == null)
            cache = new ApkSignature(getEntry(DEFAULT_KEY));
        return cache;
    }

    public byte[] getEntry(Integer id) {
        // null stands for the default entry, so getEntry(null) equals getEntry(DEFAULT_KEY); an id
        // that is not held returns null.
        if (id == null)
            id = DEFAULT_KEY;
        return entries.get(id);
    }

    public Map<Integer, byte[]> getEntries() {
        // Returns the live map itself, not a copy.
        return entries;
    }

    public interface ErrorCallback {
        void onError(Throwable throwable);
    }

}
