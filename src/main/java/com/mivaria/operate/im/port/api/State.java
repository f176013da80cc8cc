/*
 * Connection states, sent by name in state-change broadcasts and parsed back with valueOf.
 */
package com.mivaria.operate.im.port.api;

/**
 * 消息服务连接状态
 */
public enum State {
    OFFLINE, ONLINE
}
