package com.mivaria.operate;

import com.mivaria.operate.im.message.PBThee;

/**
 * Builds the auth message, the first packet on a new socket session.
 */
public class AuthRequestSupplier implements ThrowingSupplier<PBThee.Auth> {
    public final String appId;
    public final String clientId;
    public final String uid;
    public final String token;
    public final String randomId;

    public AuthRequestSupplier(String appId, String clientId, String uid, String token, String randomId) {
        this.appId = appId;
        this.clientId = clientId;
        this.uid = uid;
        this.token = token;
        this.randomId = randomId;
    }

    @Override
    public PBThee.Auth call() {
        PBThee.Auth auth = new PBThee.Auth();
        auth.header = new HeaderBuilder(appId, clientId, uid, token).call();
        // The server encrypts every packet body with this id.
        auth.randomId = randomId;
        return auth;
    }
}
