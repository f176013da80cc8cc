/*
 * Part of the backend stand-in (see BackendServer): the floating ball's endpoints, i.e. the
 * user-centre page (the config's assist.enter_url) and the notice red dot (notice-reddot,
 * notice-read). Both notice calls must carry a platform token (header mtoken) and a game token
 * (token) that the account routes handed out to the same user; a notice read by a user is not
 * announced to that user again.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FabRoutes {
    /** The page defines window.fabJsApi and calls fabNativeApi, as the real user centre does. */
    public static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>User centre</title>"
            + "<script>window.fabJsApi={onBackPressed:function(){fabNativeApi.hideWindow();},"
            + "onUserChange:function(){location.reload();},networkChange:function(name){},onRecharge:function(){}};"
            + "window.onload=function(){fabNativeApi.hidePlaceholder();};</script></head><body>"
            + "<button onclick=\"fabNativeApi.switchAccount()\">Switch account</button>"
            + "<button onclick=\"fabNativeApi.updatePage('notice')\">Notices</button>"
            + "<button onclick=\"fabNativeApi.logoutClick()\">Log out</button></body></html>";

    private final BackendServer server;
    /**
     * The notice the red dot announces (text, enter_url, order, type, chat_switch), null for none.
     * A run or a test sets it.
     */
    public JSONObject notice;
    /** Notice types each user (uid) has read. */
    public final Map<String, Set<String>> read = new ConcurrentHashMap<>();

    FabRoutes(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("pages/user-center.html", request -> BackendServer.Reply.html(PAGE));
        server.route("sdk/notice-reddot", request -> {
            String uid = userOf(request);
            if (uid == null) {
                return AccountRoutes.expired();
            }
            JSONObject current = notice;
            if (current == null || readBy(uid).contains(current.optString("type"))) {
                return BackendServer.Reply.ok(new JSONObject());
            }
            return BackendServer.Reply.ok(current);
        });
        server.route("sdk/notice-read", request -> {
            String uid = userOf(request);
            if (uid == null) {
                return AccountRoutes.expired();
            }
            readBy(uid).add(request.param("type"));
            return BackendServer.Reply.envelope(0, "success", null);
        });
    }

    /**
     * Posts a notice: the ball shows a red dot for an empty text, else the text in a bubble. The SDK
     * shows a notice only with chat_switch on, here with a chat order behind the notice's.
     */
    public JSONObject postNotice(String type, String text, String enterUrl, int order) throws JSONException {
        notice = new JSONObject().put("type", type).put("text", text).put("enter_url", enterUrl).put("order", order)
                .put("chat_switch", new JSONObject().put("switch", 1).put("order", order + 1).put("text", "")
                        .put("enter_url", ""));
        return notice;
    }

    private Set<String> readBy(String uid) {
        return read.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
    }

    /** The uid when mtoken and token were handed out to the same user, else null. */
    private String userOf(BackendServer.Request request) {
        AccountRoutes.User user = server.accounts.userOf(request);
        AccountRoutes.GameAccount account = server.accounts.gameTokens.get(request.param("token"));
        if (user == null || account == null || !user.accounts.contains(account)) {
            return null;
        }
        return user.uid;
    }
}
