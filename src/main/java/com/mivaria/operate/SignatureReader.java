package com.mivaria.operate;

import com.m.channel.common.SignatureBlockException;

import java.io.File;
import java.util.Map;

/**
 * Reads the APK tail pairs, reporting every failure as a SignatureBlockException.
 */
public class SignatureReader {

    public static Map<Integer, byte[]> readSignatures(File apk) throws SignatureBlockException {
        try {
            return ApkSignatureReader.readSigningBlockPairs(apk);
        } catch (SignatureBlockException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureBlockException(String.valueOf(e));
        }
    }
}
