/*
 * Callback that receives a single PostPayload as the outcome of an operation.
 */
package com.mivaria.operate;

public interface StatusCallback {
    void onResult(PostPayload payload);
}
