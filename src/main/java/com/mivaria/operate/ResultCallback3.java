package com.mivaria.operate;

/**
 * Receives a Subscription together with the PostPayload produced for it.
 */
public interface ResultCallback3 {

    void onResult(Subscription info, PostPayload result);

}
