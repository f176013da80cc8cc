/*
 * Holds one pushed message as text, built by HostService from a NotifyModel's bytes.
 */
package com.mivaria.operate.im.port.api;

/**
 * 推送给应用的一条消息，内容为消息体的 UTF-8 文本
 */
public class PushResult {
    public final String content;

    public PushResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
