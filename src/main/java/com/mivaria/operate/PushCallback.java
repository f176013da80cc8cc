/*
 * Callback that receives a whole list of push results in one call.
 */
package com.mivaria.operate;

import com.mivaria.operate.im.port.api.PushResult;

import java.util.List;

public interface PushCallback {
    void onPushReceived(List<PushResult> pushResults);
}
