/*
 * Part of the backend stand-in (see BackendServer): the platform's sign-in service (passport
 * sms / password / vending-app logins, game accounts, user detail, the kick check) and the
 * label-single popups of the login screens. Everything it hands out (codes, tokens, accounts) is
 * kept here and checked when it comes back.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class AccountRoutes {
    public static final String PASSPORT = "udb/passport/sdk/v2.0/";
    public static final int MAX_ACCOUNTS = 10;

    public static class GameAccount {
        public final String account;
        public String alias;
        public boolean enabled = true;
        public boolean isDefault;
        public long createAt;
        public long lastLoginAt;
        /** The game token of the last game-login; an older one is kicked. */
        public String token = "";
        public final JSONArray roles = new JSONArray();

        GameAccount(String account, String alias, long createAt) {
            this.account = account;
            this.alias = alias;
            this.createAt = createAt;
        }
    }

    public static class User {
        public final String uid;
        public String mobile = "";
        public String username = "";
        public String password = "";
        public final List<GameAccount> accounts = new ArrayList<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    private final BackendServer server;
    private final AtomicInteger sequence = new AtomicInteger(1000);
    private long clock;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** The code sms-send issued per number; sms-login takes it once. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** The countdown sms-send hands the SDK for its code button, in seconds. */
    public int smsCountdown = 60;
    /** Platform tokens (MTOKEN) to uid. */
    public final Map<String, String> platformTokens = new ConcurrentHashMap<>();
    /** Every game token game-login issued, to its account. */
    public final Map<String, GameAccount> gameTokens = new ConcurrentHashMap<>();
    /** Told of every user the service creates (a test may set up the user's other services). */
    public Consumer<User> onNewUser = user -> { };
    /** label-single answers by key; a run or a test may change them. */
    public final Map<String, JSONObject> labels = new ConcurrentHashMap<>();

    AccountRoutes(BackendServer server) {
        this.server = server;
        try {
            labels.put("sdk_popup_protocol", new JSONObject().put("title", "Privacy policy")
                    .put("content", "Please read the user agreement and the privacy policy.")
                    .put("read", "Agree to go on.")
                    .put("btn_ok", new JSONObject().put("name", "Agree").put("func", "ok"))
                    .put("btn_cancel", new JSONObject().put("name", "Decline").put("func", "cancel")));
            labels.put("sdk_popup_login", new JSONObject()
                    .put("enter", new JSONObject().put("quick", "Game store").put("phone", "Phone").put("onekey", "One-key"))
                    .put("protocol", "I agree to the user agreement")
                    .put("help", "Help")
                    .put("tips", "")
                    .put("accept_protocol", new JSONObject().put("title", "Agreement").put("tips", "Agree to the user agreement to log in.")
                            .put("buttons", new JSONArray().put(new JSONObject().put("name", "Agree and log in"))))
                    .put("enter_sort", new JSONArray().put("phone")));
            labels.put("sdk_popup_maxsub", new JSONObject()
                    .put("content", "A player holds at most " + MAX_ACCOUNTS + " game accounts.")
                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "OK"))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void register() {
        server.route(PASSPORT + "sms-send", request -> {
            String mobile = request.param("mobile");
            if (!mobile.matches("\\d{11}")) {
                return BackendServer.Reply.envelope(1001, "Invalid phone number", null);
            }
            // No text message goes out here: the code is only kept in smsCodes, so a test must
            // read it there to pass it to sms-login.
            smsCodes.put(mobile, nextCode());
            return BackendServer.Reply.ok(new JSONObject().put("countdown", smsCountdown));
        });
        server.route(PASSPORT + "sms-login", request -> {
            String mobile = request.param("mobile");
            String code = smsCodes.get(mobile);
            if (code == null || !code.equals(request.param("code"))) {
                return BackendServer.Reply.envelope(1003, "Wrong verification code", null);
            }
            smsCodes.remove(mobile);
            return mobileLogin(mobile);
        });
        server.route(PASSPORT + "password-login", request -> {
            User user = findUser(null, request.param("username"));
            if (user == null || !user.password.equals(request.param("password"))) {
                return BackendServer.Reply.envelope(1004, "Wrong account or password", null);
            }
            return platformLogin(user, false);
        });
        server.route(PASSPORT + "client-grant", request -> {
            // No vending app hands out access tokens here, so no grant is known.
            return BackendServer.Reply.envelope(1005, "Authorization expired", null);
        });
        server.route(PASSPORT + "game-accounts", request -> {
            User user = userOf(request);
            if (user == null) {
                return expired();
            }
            JSONArray list = new JSONArray();
            List<GameAccount> sorted = new ArrayList<>(user.accounts);
            sorted.sort((a, b) -> Long.compare(b.lastLoginAt, a.lastLoginAt));
            for (GameAccount a : sorted) {
                list.put(new JSONObject().put("alias", a.alias).put("account", a.account).put("label", a.enabled ? "" : "banned")
                        .put("enable", a.enabled ? 1 : 0).put("create_at", a.createAt).put("last_login_at", a.lastLoginAt)
                        .put("register", 0).put("default", a.isDefault ? 1 : 0).put("roles", a.roles));
            }
            return BackendServer.Reply.ok(new JSONObject().put("list", list));
        });
        server.route(PASSPORT + "game-login", request -> {
            User user = userOf(request);
            if (user == null) {
                return expired();
            }
            GameAccount account = accountOf(user, request.param("account"));
            if (account == null || !account.enabled) {
                return BackendServer.Reply.envelope(1006, "This game account cannot log in", null);
            }
            return BackendServer.Reply.ok(new JSONObject().put("account", account.account).put("token", gameLogin(account)));
        });
        server.route(PASSPORT + "game-create", request -> {
            User user = userOf(request);
            if (user == null) {
                return expired();
            }
            if (user.accounts.size() >= MAX_ACCOUNTS) {
                return BackendServer.Reply.envelope(1007, "Too many game accounts", null);
            }
            return BackendServer.Reply.ok(new JSONObject().put("account", addAccount(user).account));
        });
        server.route(PASSPORT + "game-setDefault", request -> {
            User user = userOf(request);
            if (user == null) {
                return expired();
            }
            GameAccount account = accountOf(user, request.param("accountId"));
            if (account == null) {
                return BackendServer.Reply.envelope(1008, "No such game account", null);
            }
            boolean cancel = "cancel".equals(request.param("action"));
            for (GameAccount a : user.accounts) {
                a.isDefault = !cancel && a == account;
            }
            return BackendServer.Reply.envelope(0, "success", null);
        });
        server.route("udb/info/sdk/v2.0/user-detail", request -> {
            User user = userOf(request);
            if (user == null) {
                return expired();
            }
            String masked = user.mobile.length() == 11 ? user.mobile.substring(0, 3) + "****" + user.mobile.substring(7) : "";
            return BackendServer.Reply.ok(new JSONObject().put("nick", "Player " + user.uid).put("avatar", "")
                    .put("mobile", masked).put("mobile_encrypt", ""));
        });
        server.route("sdk/label-single", request -> {
            JSONObject label = labels.get(request.param("key"));
            return label == null ? BackendServer.Reply.envelope(1009, "No such label", null) : BackendServer.Reply.ok(label);
        });
        server.route("sdk/oauth-check", request -> {
            String token = request.param("token");
            GameAccount account = gameTokens.get(token);
            if (userOf(request) == null || account == null) {
                return expired();
            }
            if (!account.token.equals(token)) {
                return BackendServer.Reply.envelope(-904, "kicked", new JSONObject()
                        .put("text", "Your account has logged in on another device.")
                        .put("button", new JSONObject().put("text", "OK").put("func", "logout")
                                .put("countdown", 3).put("countdown_text", "OK (%d)")));
            }
            return BackendServer.Reply.envelope(0, "success", null);
        });
    }

    /** A platform user with one game account, as registration makes it. */
    public User addUser(String mobile, String username, String password) {
        User user = new User(String.valueOf(sequence.incrementAndGet()));
        user.mobile = mobile;
        user.username = username;
        user.password = password;
        addAccount(user);
        users.put(user.uid, user);
        onNewUser.accept(user);
        return user;
    }

    public GameAccount addAccount(User user) {
        GameAccount account = new GameAccount("g" + sequence.incrementAndGet(), "Account " + (user.accounts.size() + 1),
                System.currentTimeMillis() / 1000);
        user.accounts.add(account);
        return account;
    }

    /** A game-login of the account from another device: the token the SDK holds goes stale. */
    public synchronized String gameLogin(GameAccount account) {
        account.token = "gt-" + account.account + "-" + sequence.incrementAndGet();
        gameTokens.put(account.token, account);
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        account.lastLoginAt = clock;
        return account.token;
    }

    public User findUser(String mobile, String username) {
        for (User user : users.values()) {
            if ((mobile != null && mobile.equals(user.mobile)) || (username != null && !username.isEmpty() && username.equals(user.username))) {
                return user;
            }
        }
        return null;
    }

    /** Logs the number's user in, registering a user for a new number. */
    BackendServer.Reply mobileLogin(String mobile) throws JSONException {
        User user = findUser(mobile, null);
        boolean register = user == null;
        if (register) {
            user = addUser(mobile, "", "");
        }
        return platformLogin(user, register);
    }

    private BackendServer.Reply platformLogin(User user, boolean register) throws JSONException {
        String token = "pt-" + user.uid + "-" + sequence.incrementAndGet();
        platformTokens.put(token, user.uid);
        return BackendServer.Reply.ok(new JSONObject().put("register", register ? 1 : 0).put("uid", user.uid).put("token", token));
    }

    /** The user whose platform token the request carries (header mtoken), else null. */
    User userOf(BackendServer.Request request) {
        String uid = platformTokens.get(request.headers.getOrDefault("mtoken", ""));
        return uid == null ? null : users.get(uid);
    }

    static GameAccount accountOf(User user, String account) {
        for (GameAccount a : user.accounts) {
            if (a.account.equals(account)) {
                return a;
            }
        }
        return null;
    }

    static BackendServer.Reply expired() throws JSONException {
        return BackendServer.Reply.envelope(1002, "Login expired", null);
    }

    private String nextCode() {
        return String.valueOf(100000 + (sequence.incrementAndGet() * 7919) % 900000);
    }
}
