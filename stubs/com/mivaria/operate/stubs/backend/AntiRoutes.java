/*
 * Part of the backend stand-in (see BackendServer): the anti-addiction service (the play-time
 * heartbeat at the config's fcm.check_url) and the platform's realname-edit. It accrues the play
 * time each player reports, answers with popups by its own rules for that time and the real-name
 * state, and signs every heartbeat answer as the SDK checks it: md5 over the body without "sign"
 * plus the config's fcm secret as the SDK keeps it ("{" + SECRET + "}").
 *
 * Rules: no real name -> 201 with the real-name form (type 3); real name under manual review ->
 * 201 with the review notice (type 4); adult -> 100 (nothing to watch); minor with more than ten
 * minutes left -> 0 (go on); up to ten minutes -> 202 with a bubble of the time left, countdown
 * bubbles and the end-of-time popup; a minute or less -> 201 with the play-time dialog counting
 * down (type 1); no time left -> 201 with a countdown notice (type 5) leading to "time is up".
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AntiRoutes {
    public static final String HEARTBEAT = "fcm/heartbeat";
    public static final String REALNAME_EDIT = "udb/info/sdk/v2.0/realname-edit";
    /** The fcm secret the stand-in's config hands out. */
    public static final String SECRET = "stand-in-fcm-secret";

    public static class Player {
        public final String uid;
        /** 0 none, 1 verified, 2 under manual review. */
        public volatile int idcardStatus;
        public volatile boolean adult;
        /** Seconds played, as reported. */
        public volatile int played;
        public String token = "";
        int sessionBase;

        Player(String uid) {
            this.uid = uid;
        }
    }

    private final BackendServer server;
    private final AtomicInteger sequence = new AtomicInteger();
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    /** A minor's play time per day, in seconds. */
    public volatile int dailyLimit = 5400;
    public int interval = 75;
    /** Real names submitted from now on go to manual review. */
    public volatile boolean manualReview;
    /** Answers signed with a wrong sign, as a tampered answer would be. */
    public volatile boolean tamper;

    AntiRoutes(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route(HEARTBEAT, request -> {
            String uid = request.param("uid");
            if (uid.isEmpty() || !uid.equals(server.accounts.platformTokens.get(request.param("access_token")))) {
                return signed(new JSONObject().put("code", 401).put("message", "Invalid parameters"));
            }
            Player player = player(uid);
            if (request.param("token").isEmpty() || !request.param("token").equals(player.token)) {
                player.token = "hb-" + sequence.incrementAndGet();
                player.sessionBase = player.played;
            }
            int duration = parseInt(request.param("duration"));
            player.played = Math.max(player.played, player.sessionBase + duration);
            return signed(answer(player));
        });
        server.route(REALNAME_EDIT, request -> {
            AccountRoutes.User user = server.accounts.userOf(request);
            if (user == null) {
                return AccountRoutes.expired();
            }
            String uid = user.uid;
            String name = request.param("realname").trim();
            String idcard = request.param("idcard").trim().toUpperCase();
            if (name.length() < 2) {
                return BackendServer.Reply.envelope(1011, "Please enter your real name", null);
            }
            if (!idcard.matches("\\d{17}[\\dX]")) {
                return BackendServer.Reply.envelope(1012, "The ID number is not valid", null);
            }
            LocalDate birth;
            try {
                birth = LocalDate.of(parseInt(idcard.substring(6, 10)), parseInt(idcard.substring(10, 12)),
                        parseInt(idcard.substring(12, 14)));
            } catch (java.time.DateTimeException e) {
                return BackendServer.Reply.envelope(1012, "The ID number is not valid", null);
            }
            Player player = player(uid);
            player.idcardStatus = manualReview ? 2 : 1;
            player.adult = !birth.plusYears(18).isAfter(LocalDate.now());
            return BackendServer.Reply.envelope(0, manualReview ? "Submitted for review" : "Verified", null);
        });
    }

    public Player player(String uid) {
        return players.computeIfAbsent(uid, Player::new);
    }

    JSONObject answer(Player player) throws JSONException {
        int remaining = dailyLimit - player.played;
        JSONObject result = new JSONObject().put("token", player.token).put("interval", interval)
                .put("idcard_status", player.idcardStatus == 1 ? 1 : 0)
                .put("verify_status", player.idcardStatus == 1 && player.adult ? 1 : 0)
                .put("time_remaining", Math.max(remaining, 0));
        JSONObject answer = new JSONObject().put("message", "success").put("result", result);
        if (player.idcardStatus == 0) {
            result.put("pop_config", new JSONArray().put(realNameForm()))
                    .put("other_popups", new JSONObject().put("leave", new JSONObject().put("type", 1)
                            .put("title", "Leave without verifying?")
                            .put("content", "Without a real name you cannot play.")
                            .put("buttons", new JSONArray().put(button("Back", "pop_back")).put(button("Quit", "kill_process")))));
            return answer.put("code", 201);
        }
        if (player.idcardStatus == 2) {
            result.put("pop_config", new JSONArray().put(new JSONObject().put("type", 4).put("id", "review")
                    .put("title", "Your real name is under review")
                    .put("tips", "The review takes up to a day.")
                    .put("buttons", new JSONArray().put(button("Under review", "")))
                    .put("close_button", button("Close", "exit_popup"))
                    .put("switch_account_button", button("Switch account", "switch_account").put("show", true))));
            return answer.put("code", 201);
        }
        if (player.adult) {
            return answer.put("code", 100).put("message", "adult");
        }
        JSONObject timeUp = new JSONObject().put("type", 1).put("id", "time_up")
                .put("content", "Your play time for today is over.")
                .put("buttons", new JSONArray().put(button("Exit", "exit_game")).put(button("Switch account", "switch_account")));
        if (remaining > 600) {
            return answer.put("code", 0);
        }
        if (remaining > 60) {
            JSONArray countdown = new JSONArray();
            for (int moment : new int[]{300, 120}) {
                if (moment < remaining) {
                    countdown.put(new JSONObject().put("type", 2).put("moment", moment)
                            .put("content", "Play time ends in " + moment / 60 + " minutes."));
                }
            }
            result.put("countdown", countdown).put("offline", timeUp)
                    .put("pop_config", new JSONArray().put(new JSONObject().put("type", 2).put("id", "left")
                            .put("content", "You can play " + remaining / 60 + " more minutes today.")));
            return answer.put("code", 202);
        }
        if (remaining > 0) {
            result.put("pop_config", new JSONArray().put(new JSONObject().put("type", 1).put("id", "ending")
                    .put("content", "Play time ends in %before_start%.")
                    .put("before_start", remaining).put("before_start_format", "%min%:%sec%")
                    .put("buttons", new JSONArray().put(button("Exit", "exit_game")).put(button("Switch account", "switch_account")))));
            return answer.put("code", 201);
        }
        result.put("pop_config", new JSONArray().put(new JSONObject().put("type", 5).put("id", "closing")
                .put("content", "Play time is over.").put("last", 3).put("popup_id", "time_up")))
                .put("other_popups", new JSONObject().put("time_up", timeUp.put("type", 5)));
        return answer.put("code", 201);
    }

    static JSONObject realNameForm() throws JSONException {
        return new JSONObject().put("type", 3).put("id", "realname")
                .put("title", "Real-name verification")
                .put("tips", "By law, players must verify their real name.")
                .put("label_name", "Name").put("label_idcard", "ID number")
                .put("input_name_placeholder", "Your name").put("input_idcard_placeholder", "18-digit ID number")
                .put("buttons", new JSONArray().put(button("Submit", "")))
                .put("close_button", button("Close", "new_popups").put("popup_id", "leave"))
                .put("switch_account_button", button("Switch account", "switch_account").put("show", true))
                .put("law_content", new JSONObject().put("content", "Your data is used for verification only."));
    }

    static JSONObject button(String name, String func) throws JSONException {
        return new JSONObject().put("name", name).put("func", func);
    }

    BackendServer.Reply signed(JSONObject answer) {
        String text = answer.toString();
        String sign = md5(text + "{" + SECRET + "}");
        if (tamper) {
            sign = md5(sign);
        }
        return new BackendServer.Reply(200, "application/json; charset=utf-8",
                (text.substring(0, text.length() - 1) + ",\"sign\":\"" + sign + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) {
        return PopupRoutes.md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
