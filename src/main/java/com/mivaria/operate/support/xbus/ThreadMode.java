package com.mivaria.operate.support.xbus;

/**
 * Thread on which a subscription receives its events (see EventBus.postToThread).
 */
public enum ThreadMode {
    POSTING, MAIN, MAIN_ORDERED, BACKGROUND, ASYNC
}
