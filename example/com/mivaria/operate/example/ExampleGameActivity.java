/*
 * The example game: a short host Activity that does what a game does with the SDK. It is built
 * with the SDK but not shipped in its jar. init runs on create; each button calls one TheeOperate
 * job and the callback's result is written to the log line at the bottom.
 */
package com.mivaria.operate.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.api.TheeUserListener;

public class ExampleGameActivity extends Activity {
    /**
     * Name of the intent extra read in onCreate for the game id; when the intent lacks it,
     * DEFAULT_GAME_ID is used instead.
     */
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String DEFAULT_GAME_ID = "example-game";

    /**
     * Single output line for every job: each callback, button and user-listener event replaces its
     * text, so only the latest result stays visible.
     */
    public TextView log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The message gets the account appended through describe, e.g. message "ok" with account
        // "acc1" gives "ok acc1", or just "ok" when no user comes back.
        addButton(root, "login", () -> TheeOperate.login(this, (success, code, message, user) ->
                show("login", success, code, message + describe(user))));
        addButton(root, "changeUser", () -> TheeOperate.changeUser(this, (success, code, message, user) ->
                show("changeUser", success, code, message + describe(user))));
        // The order id takes the current millisecond on each tap, so separate taps normally send
        // different ids.
        addButton(root, "recharge", () -> TheeOperate.recharge(this, new TheeOrder(6, "order-" + System.currentTimeMillis(), "60 gems"),
                (success, code, message) -> show("recharge", success, code, message)));
        addButton(root, "sendRoleInfo", () -> {
            TheeRoleInfo role = new TheeRoleInfo();
            role.setServerName("S1");
            role.setRoleId("1001");
            role.setRoleName("Hero");
            TheeOperate.sendRoleInfo(role);
            log.setText("sendRoleInfo: S1 / Hero");
        });
        // The activity finishes only when the callback reports true; on false the result is just
        // logged.
        addButton(root, "shouldQuitGame", () -> TheeOperate.shouldQuitGame(this, lastChance -> {
            log.setText("shouldQuitGame: " + lastChance);
            if (lastChance) {
                finish();
            }
        }));
        addButton(root, "setServer", () -> {
            TheeOperate.setServer("1");
            log.setText("setServer: 1");
        });
        addButton(root, "isLogin", () -> log.setText("isLogin: " + TheeOperate.isLogin()));
        addButton(root, "getUser", () -> log.setText("getUser:" + describe(TheeOperate.getUser())));
        // This button writes nothing to the log itself; any text after it comes from the user
        // listener below.
        addButton(root, "logout", TheeOperate::logout);
        addButton(root, "destroy", () -> TheeOperate.destroy(this));
        log = new TextView(this);
        root.addView(log);
        setContentView(root);

        // onLogout and onSwitch overwrite the same log line that the buttons use.
        TheeOperate.setUserListener(new TheeUserListener() {
            @Override
            public void onLogout() {
                log.setText("onLogout");
            }

            @Override
            public void onSwitch(TheeUser user) {
                log.setText("onSwitch:" + describe(user));
            }
        });
        // The intent extra wins when present; otherwise the game runs as DEFAULT_GAME_ID.
        String gameId = getIntent().hasExtra(EXTRA_GAME_ID) ? getIntent().getStringExtra(EXTRA_GAME_ID) : DEFAULT_GAME_ID;
        TheeOperate.init(this, new TheeOptions.Builder(this).setGameId(gameId).build(),
                (success, code, message) -> show("init", success, code, message));
    }

    /**
     * Joins the parts with spaces, e.g. show("init", true, 0, "ok") writes "init: true 0 ok".
     */
    public void show(String job, boolean success, int code, String message) {
        log.setText(job + ": " + success + " " + code + " " + message);
    }

    /**
     * Gives an empty string for a null user, else a space plus the account, so it can be appended
     * directly to a message.
     */
    private static String describe(TheeUser user) {
        return user == null ? "" : " " + user.getAccount();
    }

    /**
     * Each button is tagged with its label, so it can be found by that text, and buttons stack in
     * the order they are added, above the log line.
     */
    private void addButton(LinearLayout root, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(text);
        button.setOnClickListener(v -> action.run());
        root.addView(button);
    }
}
