/*
 * Callback that receives an event time in milliseconds, an owner id and authentication data.
 */
package com.mivaria.operate;

public interface SessionCallback {

    void onEvent(long timeMillis, String ownerId, AuthResponse authData);

}
