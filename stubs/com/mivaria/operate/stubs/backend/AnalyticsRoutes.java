/*
 * Part of the backend stand-in (see BackendServer): stands in for the analytics endpoints, i.e. the
 * event report (the config's statistics.click_url), the crash upload (system.error_url), the one-key
 * trace (EventReportRequest's path, reached when a run points that host here) and the platform's
 * game-role, which keeps the role a game reports for a game account so game-accounts can list it.
 * The stats heartbeat (statistics.collect_url) is answered by ConfigRoutes; heartbeats() reads it back.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
    /** The roles of each game account: [{"serve", "role_id", "nick"}], one per server and role id. */
    public final Map<String, JSONArray> roles = Collections.synchronizedMap(new HashMap<String, JSONArray>());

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
            String account = request.param("account");
            if (request.headers.getOrDefault("mtoken", "").isEmpty() || account.isEmpty()) {
                return BackendServer.Reply.envelope(1, "not logged in", null);
            }
            putRole(account, new JSONObject().put("serve", request.param("serve"))
                    .put("role_id", request.param("role_id")).put("nick", request.param("nick")));
            return BackendServer.Reply.ok(new JSONObject());
        });
    }

    /** A role with the same server and role id replaces the earlier one. */
    void putRole(String account, JSONObject role) throws JSONException {
        synchronized (roles) {
            JSONArray list = roles.get(account);
            JSONArray updated = new JSONArray();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject old = list.getJSONObject(i);
                    if (!(old.optString("serve").equals(role.optString("serve"))
                            && old.optString("role_id").equals(role.optString("role_id")))) {
                        updated.put(old);
                    }
                }
            }
            roles.put(account, updated.put(role));
        }
    }

    /** The "roles" of a game-accounts entry: the roles reported for the account, [] if none. */
    public JSONArray rolesOf(String account) {
        JSONArray list = roles.get(account);
        return list == null ? new JSONArray() : list;
    }

    public List<BackendServer.Request> heartbeats() {
        return server.requests("stats/heartbeat");
    }
}
