/*
 * Part of the backend stand-in (see BackendServer): the pay service. It serves the pay page (plain
 * HTML that calls the SDK's payNativeApi bridge), creates orders for the logged-in player, answers
 * pay-fetchOrder from the order's state (not paid until a test marks it paid with markPaid) and
 * takes pay-cancel. It is a billing stand-in: no money moves and no order is ever paid on its own.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PayRoutes {
    public static final String ALIPAY = "77";
    public static final String WECHAT_H5 = "wechat_h5";

    public static class Order {
        public final String id;
        public final String uid;
        public final String money;
        public volatile boolean paid;
        public volatile boolean cancelled;

        Order(String id, String uid, String money) {
            this.id = id;
            this.uid = uid;
            this.money = money;
        }
    }

    private final BackendServer server;
    private final AtomicInteger sequence = new AtomicInteger(5000);
    public final Map<String, Order> orders = new ConcurrentHashMap<>();

    PayRoutes(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("pages/pay.html", request -> BackendServer.Reply.html(PAGE));
        server.route("sdk/pay-createOrder", request -> {
            AccountRoutes.User user = server.accounts.userOf(request);
            if (user == null || !server.accounts.gameTokens.containsKey(request.param("token"))) {
                return AccountRoutes.expired();
            }
            String channel = request.param("channel");
            // An empty channel is accepted and creates an order whose result holds only order_id,
            // with neither params nor url.
            if (!channel.isEmpty() && !ALIPAY.equals(channel) && !WECHAT_H5.equals(channel)) {
                return BackendServer.Reply.envelope(2001, "Unknown pay channel", null);
            }
            Order order = new Order("po-" + sequence.incrementAndGet(), user.uid, request.param("money"));
            orders.put(order.id, order);
            JSONObject result = new JSONObject().put("order_id", order.id);
            if (ALIPAY.equals(channel)) {
                result.put("params", "out_trade_no=" + order.id + "&total_amount=" + order.money
                        + "&subject=" + request.param("goods") + "&body=" + request.param("body"));
            } else if (WECHAT_H5.equals(channel)) {
                result.put("url", "weixin://wap/pay?prepayid=" + order.id);
            }
            return BackendServer.Reply.ok(result);
        });
        server.route("sdk/pay-fetchOrder", request -> {
            Order order = orders.get(request.param("order_id"));
            AccountRoutes.User user = server.accounts.userOf(request);
            if (order == null || user == null || !order.uid.equals(user.uid)) {
                return BackendServer.Reply.envelope(2002, "No such order", null);
            }
            return order.paid ? BackendServer.Reply.envelope(0, "Paid", null)
                    : BackendServer.Reply.envelope(2, "Not paid yet", null);
        });
        server.route("sdk/pay-cancel", request -> {
            Order order = orders.get(request.param("p_order_id"));
            if (order == null || order.paid) {
                return BackendServer.Reply.envelope(2002, "No such order", null);
            }
            order.cancelled = true;
            return BackendServer.Reply.envelope(0, "Cancelled", null);
        });
    }

    /** What the pay provider's notice would do: only a test calls it. */
    public void markPaid(String orderId) {
        orders.get(orderId).paid = true;
    }

    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pay</title></head><body>\n"
            + "<p id=\"order\"></p><p id=\"result\"></p>\n"
            + "<button onclick=\"pay('77')\">Alipay</button> <button onclick=\"pay('wechat_h5')\">WeChat</button>\n"
            + "<button onclick=\"payNativeApi.dismiss()\">Close</button>\n"
            + "<script>\n"
            + "var order = JSON.parse(payNativeApi.order());\n"
            + "document.getElementById('order').textContent = order.commodity + ': ' + order.money;\n"
            + "function pay(channel) {\n"
            + "  payNativeApi.pay(JSON.stringify({money: order.money, goods: order.commodity, channel: channel}),\n"
            + "      'onPayResult', 'onInquiryResult');\n"
            + "}\n"
            + "function onPayResult(r) { document.getElementById('result').textContent = r.message; }\n"
            + "function onInquiryResult(r) { document.getElementById('result').textContent = r.message; }\n"
            + "</script></body></html>\n";
}
