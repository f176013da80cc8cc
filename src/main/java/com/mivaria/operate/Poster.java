/*
 * Callback that receives a Subscription together with its PostPayload result.
 */
package com.mivaria.operate;

public interface Poster {

    void onResult(Subscription info, PostPayload result);

}
