/*
 * Part of the backend stand-in (see BackendServer): stands in for the analytics endpoints, i.e. the
 * event report (the config's statistics.click_url), the crash upload (system.error_url), the one-key
 * trace (EventReportRequest's path, reached when a run points that host here) and the platform's
 * game-role, which files the role a game reports under the AccountRoutes game account it names, so
 * game-accounts lists it ("roles") for the account selector.
 * The stats heartbeat (statistics.collect_url) is answered by ConfigRoutes; heartbeats() reads it back.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AnalyticsRoutes {
    public static final String EVENT_PATH = "stats/click";
    public static final String CRASH_PATH = "stats/error";
    public static final String TRACE_PATH = "trace/com.mivaria.qlogin/1.0/android/";
    public static final String ROLE_PATH = "udb/passport/sdk/v2.0/game-role";

    private final BackendServer server;
    /** Each event's parameters as sent, including "event" and "device". */
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Each uploaded crash file's fields. */
    public final List<Map<String, String>> crashes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Each one-key trace body. */
    public final List<JSONObject> traces = Collections.synchronizedList(new ArrayList<JSONObject>());

    AnalyticsRoutes(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route(EVENT_PATH, request -> {
            events.add(request.params);
            return BackendServer.Reply.ok(new JSONObject());
        });
        server.route(CRASH_PATH, request -> {
            if (request.param("error_msg").isEmpty()) {
                return BackendServer.Reply.envelope(1, "no error_msg", null);
            }
            crashes.add(request.params);
            return BackendServer.Reply.ok(new JSONObject());
        });
        server.route(TRACE_PATH, request -> {
            traces.add(new JSONObject(request.body));
            return BackendServer.Reply.ok(new JSONObject());
        });
        server.route(ROLE_PATH, request -> {
            AccountRoutes.User user = server.accounts.userOf(request);
            if (user == null) {
                return AccountRoutes.expired();
            }
            AccountRoutes.GameAccount account = AccountRoutes.accountOf(user, request.param("account"));
            if (account == null) {
                return BackendServer.Reply.envelope(1008, "No such game account", null);
            }
            putRole(account.roles, new JSONObject().put("serve", request.param("serve"))
                    .put("role_id", request.param("role_id")).put("nick", request.param("nick")));
            return BackendServer.Reply.ok(new JSONObject());
        });
    }

    /** A role with the same server and role id replaces the earlier one. */
    static void putRole(JSONArray roles, JSONObject role) throws JSONException {
        synchronized (roles) {
            for (int i = roles.length() - 1; i >= 0; i--) {
                JSONObject old = roles.getJSONObject(i);
                if (old.optString("serve").equals(role.optString("serve"))
                        && old.optString("role_id").equals(role.optString("role_id"))) {
                    roles.remove(i);
                }
            }
            roles.put(role);
        }
    }

    public List<BackendServer.Request> heartbeats() {
        return server.requests("stats/heartbeat");
    }
}
