package com.mivaria.operate;

import com.mivaria.operate.im.port.api.State;

/**
 * 状态监听
 */
public interface StateListener {
    /**
     * @param state 状态
     */
    void onStateChanged(State state);
}
