/*
 * Receives a single result as a string key and its string value.
 */
package com.mivaria.operate;

public interface StringPairCallback {

    void onResult(String key, String value);
}
