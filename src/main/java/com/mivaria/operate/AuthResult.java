/*
 * Plain data holder for an account's auth response: status, session, secret, profile and flags,
 * exposed through public fields and getters. Most getters return a field directly; two combine
 * fields, and the CODE_ and FLAG_ constants give the known status codes and the login type flag
 * compared against.
 */
package com.mivaria.operate;

public class AuthResult {

    /**
     * 已知状态码
     */
    public static final int CODE_200 = 200;
    public static final int CODE_199 = 199;
    public static final int CODE_MINUS_101 = -101;
    public static final int CODE_610 = 610;

    public static final int FLAG_ZERO = 0;
    public static final int FLAG_ONE = 1;

    public int status;

    /** 标题 */
    public String title;

    public String region;
    public long expireTime;
    public String deviceId;
    public boolean vip;
    public String channel;
    public String nickname;
    public int count;

    /** 会话ID */
    public String sessionId;

    /** 秘钥 */
    public String secret;

    public long createdAt;
    public String phone;
    public String email;
    public String address;
    public String city;
    public long lastLoginTime;
    public String sessionExtra;
    public String sessionTag;
    public String token;
    public boolean suspended;
    public boolean blocked;
    public String avatarUrl;
    public int loginType;
    public String regionCode;
    public boolean hasEmail;
    public boolean verified;

    public String getTitle() {
        return this.title;
    }

    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    public String getNickname() {
        return nickname;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isVip() {
        return vip;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSecret() {
        return secret;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getLastLoginTime() {
        // Returns lastLoginTime only when loginType equals FLAG_ONE; any other login type,
        // including FLAG_ZERO, falls back to createdAt, e.g. loginType 0 returns createdAt.
        return loginType == FLAG_ONE ? lastLoginTime : createdAt;
    }

    public float getCreatedAtFloat() {
        // Widens createdAt to float; float keeps about 24 bits of precision, so large values are
        // rounded.
        return createdAt;
    }

    public boolean isBlocked() {
        // Counts the account as blocked when either the suspended or the blocked flag is set.
        return suspended || blocked;
    }

    public boolean hasEmail() {
        return hasEmail;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getRegionCode() {
        return regionCode;
    }
}
