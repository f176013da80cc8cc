/*
 * Holds the key, iv and url rules set by the two chained setters. verifyToken picks the urls, and
 * encrypt and decrypt hand bodies to CryptInitializer with the stored key and iv.
 */
package com.mivaria.operate;

import org.json.JSONArray;

/**
 * The request cryptor that CryptInitializer installs: AES/CBC bodies (Base64, no wrap) for the urls
 * that match an include rule and no exclude rule.
 */
public class TheeCryptMiddleware implements SecureChannel {
    public String key;
    public String iv;
    public JSONArray include;
    public JSONArray exclude;

    public TheeCryptMiddleware setKeys(String key, String iv) {
        this.key = key;
        this.iv = iv;
        return this;
    }

    public TheeCryptMiddleware setRules(JSONArray include, JSONArray exclude) {
        this.include = include;
        this.exclude = exclude;
        return this;
    }

    @Override
    public boolean verifyToken(String url) {
        // Example: include /pay and exclude /pay/notify give true for /pay/order and false for
        // /pay/notify.
        return matches(include, url) && !matches(exclude, url);
    }

    public final boolean matches(JSONArray rules, String url) {
        // A null include list encrypts nothing; a null exclude list excludes nothing.
        if (rules == null || url == null) {
            return false;
        }
        for (int i = 0; i < rules.length(); i++) {
            String rule = rules.optString(i);
            // Empty rules are skipped, since contains with an empty string would match every url.
            if (!rule.isEmpty() && url.contains(rule)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return data == null ? null : CryptInitializer.encrypt(data, key, iv);
    }

    @Override
    public byte[] decrypt(byte[] input) {
        return CryptInitializer.decrypt(input, key, iv);
    }

    /**
     * No signature is checked, so nothing resets the keys.
     */
    @Override
    public boolean verifySignature(byte[] signature) {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public String toString() {
        // Key and iv are left out of the text.
        return "TheeCryptMiddleware{include=" + include + ", exclude=" + exclude + '}';
    }
}
