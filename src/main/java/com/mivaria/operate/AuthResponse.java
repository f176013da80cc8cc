package com.mivaria.operate;

/**
 * What a finished one-key login hands to its SessionCallback.
 */
public class AuthResponse {

    public final String uid;
    public final String accessToken;

    public AuthResponse(String uid, String accessToken) {
        this.uid = uid;
        this.accessToken = accessToken;
    }

    public static AuthResponse fromTokenData(TokenData data) {
        return new AuthResponse(data.uid, data.accessToken);
    }
}
