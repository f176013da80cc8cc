/*
 * Names the two message-service environments, test and online.
 */
package com.mivaria.operate.im.port.api;

/**
 * 消息服务环境
 */
public enum Env {
    TEST, ONLINE
}
