package com.m.channel.common;

/**
 * Stand-in for the channel library's exception for an unreadable APK tail block (only the member
 * the SDK uses).
 */
public class SignatureBlockException extends Exception {
    public SignatureBlockException(String message) {
        super(message);
    }
}
