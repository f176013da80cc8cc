/*
 * Holds the string fields of one request as public fields, most of which default to an empty
 * string. Most setters turn null into "" through valueOrEmpty. The three encoded setters also
 * URL-encode the value they get. getRawSource overrides the AbstractSigner method and returns
 * deviceId, so whatever setDeviceId last stored is what it gives back.
 */
package com.mivaria.operate;

import java.net.URLEncoder;

public abstract class BaseRequestParams extends AbstractSigner {
    public String appKey = "";

    public String channel = "";
    public String deviceId = "";
    public String osName = "";
    public String userId = "";
    public String token = "";
    public String encodedName = "";
    public String encodedMsg = "";
    public String encodedExtra = "";
    /**
     * pageType starts as "0" and version as "1.0". Passing null to their setters replaces these
     * defaults with "", not with the default.
     */
    public String pageType = "0";
    public String version = "1.0";
    public String locale = "";
    public String nonce = "";
    public String sign = "";
    public String timestamp = "";
    public String platform = "";
    public String region = "";
    public String ipAddress = "";
    public String sessionId = "";
    public String packageName = "";
    /**
     * No setter here changes schemaCode, osName, locale or timestamp, so they keep their defaults
     * unless assigned directly.
     */
    public String schemaCode = "001";
    public String key = "";
    public String body = "";
    public String extra = "";

    /**
     * Unlike most setters, key is stored as given, so null stays null.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public void setAppKey(String appKey) {
        this.appKey = valueOrEmpty(appKey);
    }

    public void setChannel(String channel) {
        this.channel = valueOrEmpty(channel);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = valueOrEmpty(deviceId);
    }

    public void setUserId(String userId) {
        this.userId = valueOrEmpty(userId);
    }

    public void setToken(String token) {
        this.token = valueOrEmpty(token);
    }

    public void setEncodedName(String encodedName) {
        // valueOrEmpty runs first, so null encodes to "". For example, "a b&c" is stored as
        // "a+b%26c".
        this.encodedName = URLEncoder.encode(valueOrEmpty(encodedName));
    }

    public void setEncodedMsg(String encodedMsg) {
        this.encodedMsg = URLEncoder.encode(valueOrEmpty(encodedMsg));
    }

    public void setEncodedExtra(String encodedExtra) {
        this.encodedExtra = URLEncoder.encode(valueOrEmpty(encodedExtra));
    }

    public void setPageType(String pageType) {
        this.pageType = valueOrEmpty(pageType);
    }

    public void setVersion(String version) {
        this.version = valueOrEmpty(version);
    }

    public void setNonce(String nonce) {
        this.nonce = valueOrEmpty(nonce);
    }

    public void setSign(String sign) {
        this.sign = valueOrEmpty(sign);
    }

    public void setPlatform(String platform) {
        this.platform = valueOrEmpty(platform);
    }

    public void setRegion(String region) {
        this.region = valueOrEmpty(region);
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = valueOrEmpty(ipAddress);
    }

    public void setSessionId(String sessionId) {
        this.sessionId = valueOrEmpty(sessionId);
    }

    public void setPackageName(String packageName) {
        this.packageName = valueOrEmpty(packageName);
    }

    public final String valueOrEmpty(String field) {
        return field == null ? "" : field;
    }

    /**
     * body and extra, like key, skip valueOrEmpty and may hold null.
     */
    public void setBody(String body) {
        this.body = body;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String getRawSource() {
        // Changing deviceId changes this value, and it is "" after setDeviceId(null).
        return deviceId;
    }
}
