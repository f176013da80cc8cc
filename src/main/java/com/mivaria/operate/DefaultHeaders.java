/*
 * Builds the default HTTP header map: extra headers from the SDK options are merged first, then a
 * User-Agent is added, built from the system http.agent property with each configured HeaderItem
 * value put before or after it. Headers from buildDefaultHeaders live in a fresh HashMap; an
 * instance made with new has a null map until one is assigned.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 默认头服务
 *
 */
public class DefaultHeaders {
    public static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * 全部头
     */
    public HashMap<String, String> headers;

    public static DefaultHeaders buildDefaultHeaders() {
        DefaultHeaders builder = new DefaultHeaders();
        builder.headers = new HashMap<String, String>();
        builder.addHeaders(OperateSdk.getOptions().getExtras())
                .addHeader(USER_AGENT_HEADER, getUserAgent());
        return builder;
    }


    public static String getUserAgent() {
        String defaultUA = System.getProperty("http.agent");
        List<HeaderItem> headerItems = OperateSdk.getOptions().interceptors;
        if (headerItems != null && headerItems.size() > 0) {
            for (HeaderItem headerItem : headerItems) {
                // Position 0 prepends and any other value appends, in list order, so two prepended
                // items A then B give "B A agent".
                if (headerItem.position == 0) {
                    //放在前
                    defaultUA = headerItem.value + " " + defaultUA;
                } else {
                    //放在后
                    defaultUA += " " + headerItem.value;
                }
            }
        }
        return defaultUA;
    }

    /**
     * 添加头
     */
    public DefaultHeaders addHeader(String key, String value) {
        RequestBuilder.addParam(headers, key, value);
        return this;
    }

    /**
     * 添加全部头
     */
    public DefaultHeaders addHeaders(Map<String, String> params) {
        RequestBuilder.mergeParams(headers, params);
        return this;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }
}
