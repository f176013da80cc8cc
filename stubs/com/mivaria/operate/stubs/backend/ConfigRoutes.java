/*
 * Part of the backend stand-in (see BackendServer): the start-up endpoints, i.e. the SDK config,
 * the upgrade check, the startup ads and the stats heartbeat.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRoutes {
    private final BackendServer server;
    /** Sections a run or a test puts into the config on top of the defaults, e.g. "maintain". */
    public final JSONObject overrides = new JSONObject();
    /** The answer of check-upgrade: null for "no update" (-101). */
    public JSONObject upgrade;
    public final JSONArray startupAds = new JSONArray();

    ConfigRoutes(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("stk/sdk/v2.0/conf", request -> {
            if (request.device().optString("GAME_KEY").isEmpty()) {
                return BackendServer.Reply.envelope(1001, "unknown game", null);
            }
            return BackendServer.Reply.ok(config());
        });
        server.route("sdk/check-upgrade", request -> upgrade == null
                ? BackendServer.Reply.envelope(-101, "no update", null)
                : BackendServer.Reply.ok(upgrade));
        server.route("sdk/startupAd", request -> BackendServer.Reply.ok(startupAds));
        server.route("stats/heartbeat", request -> BackendServer.Reply.ok(new JSONObject()));
    }

    public JSONObject config() throws JSONException {
        String base = server.baseUrl();
        JSONObject config = new JSONObject()
                .put("basic", new JSONObject().put("name", "Example game").put("package", "com.mivaria.operate")
                        .put("client_id", "example-client").put("runtime", "android"))
                .put("statistics", new JSONObject().put("collect_url", base + "stats/heartbeat")
                        .put("heartbeat_time", 50).put("watcher_time", 5).put("foreground_time", 30)
                        .put("click_url", base + "stats/click"))
                .put("maintain", new JSONObject().put("state", 0))
                .put("update", new JSONObject().put("switched", 1))
                .put("login", new JSONObject().put("default_account_login", 1).put("show_role_server", 1))
                .put("protect", new JSONObject().put("every_time", 60).put("captcha_switch", 0))
                .put("assist", new JSONObject().put("switched", 1).put("enter_url", base + "pages/user-center.html"))
                .put("pay", new JSONObject().put("enter_url", base + "pages/pay.html"))
                .put("customer", new JSONObject().put("enter_url", base + "pages/customer.html"))
                .put("fcm", new JSONObject().put("ptid", "example").put("default_interval", 75))
                .put("system", new JSONObject().put("error_url", base + "stats/error"))
                .put("im", new JSONObject().put("switched", 0));
        for (java.util.Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, overrides.get(key));
        }
        return config;
    }
}
