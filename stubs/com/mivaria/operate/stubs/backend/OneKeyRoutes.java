/*
 * Part of the backend stand-in (see BackendServer): one-key login. onekey-config answers the
 * client config; the real service sends it DES-encrypted under a key the SDK code leaves blank,
 * and this stand-in has no such key either, so it sends the plain config Base64-encoded and the
 * SDK, as coded, cannot read it (no carrier). passport-cmcc / passport-tianyi check the carrier
 * stand-ins' tokens ("cm-" / "ct-" + number) and the request sign (md5 over the values in the
 * order the SDK signs them) and grant an access token, which onekey-login takes once to log the
 * number's player in.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OneKeyRoutes {
    public static final String CT_APP_ID = "ct-app";
    public static final String CM_APP_ID = "cm-app";

    private final BackendServer server;
    private final AtomicInteger sequence = new AtomicInteger(7000);
    /** Access tokens granted by a passport exchange, to the phone number. */
    public final Map<String, String> grants = new ConcurrentHashMap<>();

    OneKeyRoutes(BackendServer server) {
        this.server = server;
    }

    /** The client config as the service holds it: China Telecom first for its SIMs, China Mobile for all. */
    public static JSONObject plainConfig() throws JSONException {
        return new JSONObject()
                .put("app", new JSONObject()
                        .put("tianyi", new JSONObject().put("appId", CT_APP_ID).put("secret", "ct-secret"))
                        .put("", new JSONObject().put("appId", CM_APP_ID).put("secret", "cm-secret")))
                .put("provider", new JSONObject()
                        .put("tianyi", new JSONArray().put("tianyi").put(""))
                        .put("", new JSONArray().put("")));
    }

    void register() {
        server.route("sdk/onekey-config", request -> BackendServer.Reply.ok(new JSONObject().put("config",
                Base64.getEncoder().encodeToString(plainConfig().toString().getBytes(StandardCharsets.UTF_8)))));
        server.route("sdk/passport-tianyi", request -> {
            String code = request.param("accessCode");
            if (!code.matches("ct-\\d{11}") || !CT_APP_ID.equals(request.param("authCode"))
                    || !AntiRoutes.md5(code + request.param("authCode") + request.param("clientId")
                    + request.param("packageName") + request.param("service")).equals(request.param("sign"))) {
                return BackendServer.Reply.envelope(3001, "One-key login refused", null);
            }
            return grant(code.substring(3));
        });
        server.route("sdk/passport-cmcc", request -> {
            String token = request.param("accessToken");
            if (!token.matches("cm-\\d{11}") || !AntiRoutes.md5(token + request.param("clientId")
                    + request.param("packageName") + request.param("service")).equals(request.param("sign"))) {
                return BackendServer.Reply.envelope(3001, "One-key login refused", null);
            }
            return grant(token.substring(3));
        });
        server.route(AccountRoutes.PASSPORT + "onekey-login", request -> {
            String mobile = request.param("uid");
            if (!mobile.equals(grants.remove(request.param("access_token")))) {
                return BackendServer.Reply.envelope(1005, "Authorization expired", null);
            }
            return server.accounts.mobileLogin(mobile);
        });
    }

    private BackendServer.Reply grant(String mobile) throws JSONException {
        String accessToken = "ok-" + sequence.incrementAndGet();
        grants.put(accessToken, mobile);
        return BackendServer.Reply.ok(new JSONObject().put("uid", mobile).put("access_token", accessToken));
    }
}
