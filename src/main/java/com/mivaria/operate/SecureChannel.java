/*
 * Contract for encrypting and decrypting bytes, checking tokens and signatures, and resetting
 * state.
 */
package com.mivaria.operate;

public interface SecureChannel {

    boolean verifyToken(String token);

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] input);

    boolean verifySignature(byte[] signature);

    void reset();
}
