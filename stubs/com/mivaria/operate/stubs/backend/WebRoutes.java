/*
 * Part of the backend stand-in (see BackendServer): the web pages the SDK opens in its own Activity
 * and dialogs (plain HTML that calls the JS bridges the way the SDK's pages do) and the platform
 * endpoint those pages reach through basicNativeApi.requestData. It stands in for the operator's
 * web pages and their data API; the customer-service config itself is in ConfigRoutes.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebRoutes {
    private final BackendServer server;
    /** The notes pages posted through requestData, each with the mtoken it came with. */
    private final JSONArray notes = new JSONArray();

    WebRoutes(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("pages/link.html", request -> BackendServer.Reply.html(page("Link",
                "<p>Opened from a link.</p>")));
        server.route("pages/bridge.html", request -> BackendServer.Reply.html(page("Bridge",
                "<p id='info'></p><ul id='notes'></ul>"
                        + "<script>"
                        + "document.getElementById('info').textContent = basicNativeApi.sdk() + basicNativeApi.game();"
                        + "function onNotes(data) { document.getElementById('notes').textContent = JSON.stringify(data.result); }"
                        + "function onFail(error) { basicNativeApi.toast(String(error)); }"
                        + "basicNativeApi.requestData(JSON.stringify({url: 'web/notes', method: 'get', params: {},"
                        + " successFuncName: 'onNotes', failFuncName: 'onFail'}));"
                        + "</script>")));
        server.route("pages/customer.html", request -> BackendServer.Reply.html(page("Customer service",
                "<button onclick=\"basicNativeApi.copyText('support@example.com')\">Copy address</button>"
                        + "<button onclick=\"window.customerService && customerService.browserByIntent('example.com/faq')\">FAQ</button>"
                        + "<button onclick=\"window.feedbackNativeApi && feedbackNativeApi.closeWindow()\">Close</button>"
                        + "<script>window.feedbackNativeApi && feedbackNativeApi.refreshNavigation('Feedback');</script>")));
        server.route("web/notes", request -> {
            // GET lists the notes; POST adds the param "text" and answers with the new list
            if ("POST".equals(request.method)) {
                String token = request.headers.get("mtoken");
                synchronized (notes) {
                    notes.put(new JSONObject().put("text", request.param("text")).put("mtoken", token == null ? "" : token));
                }
            }
            synchronized (notes) {
                return BackendServer.Reply.ok(new JSONArray(notes.toString()));
            }
        });
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }
}
