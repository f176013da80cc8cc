/*
 * Part of the backend stand-in (see BackendServer): the start-up endpoints, i.e. the SDK config,
 * the stats heartbeat and the customer-service config (the upgrade check and the startup ads are
 * in PopupRoutes).
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class ConfigRoutes {
    private final BackendServer server;
    /** Sections a run or a test puts into the config on top of the defaults, e.g. "maintain". */
    public final JSONObject overrides = new JSONObject();
    /** The customer-service settings (title, orientation, navigation, is_54kf) on top of its page. */
    public final JSONObject customer = new JSONObject();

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
        server.route("stats/heartbeat", request -> BackendServer.Reply.ok(new JSONObject()));
        server.route("sdk/customer-config", request -> BackendServer.Reply.ok(new JSONObject().put("customer",
                new JSONObject().put("enter_url", server.baseUrl() + "pages/customer.html")
                        .put("config", new JSONObject().put("title", customer.optString("title", "Customer service"))
                                .put("orientation", customer.optString("orientation", "land"))
                                .put("navigation", customer.optInt("navigation", 1)))
                        .put("is_54kf", customer.optString("is_54kf", "0")))));
        // Answers a short fixed text under the Android package content type, so the box download
        // gets bytes that are not an installable APK, unlike a real store download, which serves
        // the app package.
        server.route("files/vending.apk", request -> new BackendServer.Reply(200,
                "application/vnd.android.package-archive", "stand-in vending app".getBytes(StandardCharsets.UTF_8)));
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
                .put("fcm", new JSONObject().put("ptid", "example").put("default_interval", 75)
                        .put("check_url", base + AntiRoutes.HEARTBEAT).put("secret", AntiRoutes.SECRET))
                .put("system", new JSONObject().put("error_url", base + "stats/error"))
                .put("box", new JSONObject().put("apk_download_url", base + "files/vending.apk")
                        .put("download_url", base + "files/vending.apk")
                        .put("download", new JSONObject().put("title", "Get the game store")
                                .put("tips", "Log in with the game store app.")
                                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Later"))
                                        .put(new JSONObject().put("name", "Download")))))
                .put("im", new JSONObject().put("switched", 0));
        for (java.util.Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, overrides.get(key));
        }
        return config;
    }
}
