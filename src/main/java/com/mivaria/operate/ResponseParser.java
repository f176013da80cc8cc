package com.mivaria.operate;

import org.json.JSONObject;

/**
 * 响应解析处理
 */
public interface ResponseParser {

    /**
     * 判断响应是否成功
     * @param code 响应Code
     * @param data 响应具体数据
     * @return 是否成功
     */
    boolean isSuccess(int code, JSONObject data);

    /**
     * 解析响应数据
     * @param data 响应具体数据
     */
    void parse(JSONObject data);
}
