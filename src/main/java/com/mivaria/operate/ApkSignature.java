package com.mivaria.operate;

/**
 * The DEFAULT_KEY entry of an APK tail block; data is null when the block had none.
 */
public class ApkSignature {
    public final byte[] data;

    public ApkSignature(byte[] data) {
        this.data = data;
    }
}
