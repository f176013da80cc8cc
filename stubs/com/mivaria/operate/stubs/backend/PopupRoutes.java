/*
 * Part of the backend stand-in (see BackendServer): stands in for the SDK API's popup endpoints,
 * i.e. the quit-game popup (game-exitPopup), the upgrade check (check-upgrade) and the startup ads
 * (startupAd), and for the file hosts their answers name (the update APK, the banner and ad
 * images), all served from this object's state.
 */
package com.mivaria.operate.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

public class PopupRoutes {
    private final BackendServer server;
    /** The answer of game-exitPopup; null answers code 1 (no popup configured). */
    public JSONObject exitPopup;
    /** The answer of check-upgrade; null, or a version the app already has, answers "no update" (-101). */
    public JSONObject upgrade;
    public final JSONArray startupAds = new JSONArray();

    PopupRoutes(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("sdk/game-exitPopup", request -> exitPopup == null
                ? BackendServer.Reply.envelope(1, "no exit popup", null)
                : BackendServer.Reply.ok(exitPopup));
        server.route("sdk/check-upgrade", request -> upgrade == null
                        || upgrade.optLong("versioncode") <= AntiRoutes.parseInt(request.param("versioncode"))
                ? BackendServer.Reply.envelope(-101, "no update", null)
                : BackendServer.Reply.ok(upgrade));
        server.route("sdk/startupAd", request -> BackendServer.Reply.ok(startupAds));
    }

    /** Serves bytes at files/<name> and returns their URL. */
    public String serveFile(String name, String contentType, byte[] body) {
        server.route("files/" + name, request -> new BackendServer.Reply(200, contentType, body));
        return server.baseUrl() + "files/" + name;
    }

    /** Serves a small PNG at files/<name> and returns its URL. */
    public String serveImage(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", out);
        return serveFile(name, "image/png", out.toByteArray());
    }

    /**
     * Makes check-upgrade answer an update to versionCode: a new APK (bytes of its own) is served
     * and the answer carries its url, size and md5. upgradeType 2 is a store (vending) upgrade.
     */
    public JSONObject offerUpdate(int versionCode, boolean force, int upgradeType) throws JSONException {
        byte[] apk = ("stand-in apk " + versionCode).getBytes(StandardCharsets.UTF_8);
        String url = serveFile("example-game-" + versionCode + ".apk", "application/vnd.android.package-archive", apk);
        upgrade = new JSONObject().put("version", "2.0." + versionCode).put("versioncode", versionCode)
                .put("is_force", force).put("app_log", "Bug fixes\r\nNew levels").put("package", "com.mivaria.operate")
                .put("md5", md5(apk)).put("size", apk.length).put("url", url).put("upgrade_type", upgradeType);
        return upgrade;
    }

    /** An action object as the SDK's ActionLauncher reads it. */
    public static JSONObject action(String type, JSONObject args) throws JSONException {
        return new JSONObject().put("key", "stand-in-" + type).put("action_type", type).put("action_args", args);
    }

    /** The quit-game popup with a banner image and the two buttons' funcs. */
    public JSONObject offerExitPopup(String leftFunc, String rightFunc, JSONObject enter) throws JSONException, IOException {
        exitPopup = new JSONObject().put("id", "exit-1").put("title", "See you soon")
                .put("image", serveImage("exit-banner.png")).put("enter", enter)
                .put("left_button", new JSONObject().put("name", "Quit").put("func", leftFunc).put("enter", enter))
                .put("right_button", new JSONObject().put("name", "Stay").put("func", rightFunc).put("enter", enter));
        return exitPopup;
    }

    /** Adds a startup ad whose image is a PNG served by the stand-in. */
    public JSONObject addStartupAd(String id, JSONObject enter) throws JSONException, IOException {
        JSONObject ad = new JSONObject().put("id", id).put("title", "Ad " + id)
                .put("image", serveImage("ad-" + id + ".png")).put("enter", enter);
        startupAds.put(ad);
        return ad;
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
