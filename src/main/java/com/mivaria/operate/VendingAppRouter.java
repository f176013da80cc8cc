/*
 * Builds intents for the vending app and starts them from an activity or a fragment. Each builder
 * method replaces the intent field, so the last one called wins. Most builders use ACTION_ROUTE
 * and put a JSON string under the "data" extra, holding a "router" path and an optional "params"
 * object. buildUrl can also set a trace url, which is sent as "intent_external_trace". The start
 * methods run on the UI thread: startOnUiThread pins the package, adds user extras and launches
 * through launch and startActivityWithCallback, while startForResult launches from a fragment and
 * reports failures to its callback.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class VendingAppRouter {
    public static final String ACTION_OAUTH = "com.ssbq.vending.action.OAUTH";
    /**
     * The route intents built here use this action, and the target screen is chosen by the
     * "router" value in their data extra.
     */
    public static final String ACTION_ROUTE = "com.ssbq.vending.action.ROUTE";

    /**
     * This is null until a builder runs, or after useLaunchIntent when the package is not
     * installed. startOnUiThread and startForResult check for null before using it.
     */
    public Intent intent;
    /**
     * Set only by buildUrl and null otherwise, in which case the trace extra carries null.
     */
    public String url;

    /**
     * payload is a string resource id. Its text is appended as a tag, and the built url is kept
     * for the trace extra.
     */
    public VendingAppRouter buildUrl(int payload) {
        this.url = new UrlBuilder().appendTag(ResUtil.getStringById(payload)).build();
        return this;
    }

    public VendingAppRouter withPostDetail(int postId) {
        // buildPostDetailIntent builds the intent without touching any field, so this method
        // assigns it.
        this.intent = buildPostDetailIntent(postId);
        return this;
    }

    /**
     * The data extra holds router "web" and params with "url" and "title". A JSONException here is
     * rethrown unchecked, as in the other builders except silentAuth.
     */
    public VendingAppRouter openWeb(@NonNull String title, @NonNull String webUrl) {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("url", webUrl);
            params.put("title", title);
            json.put("router", "web");
            json.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter publishPost(@NonNull String title) {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // The title travels under the key "ctt_txt".
            params.put("ctt_txt", title);
            json.put("router", "post/publish");
            json.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    /**
     * Routes with no params, so the data extra carries only the router path, as in the other
     * parameterless builders.
     */
    public VendingAppRouter openYhqCenter() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "yhq/center");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openCoin() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "coin");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openYhqHCard() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "yhq/hCard");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openRecycle() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "xh/recycle");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openGameDetail() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // appId is sent as a string, so 1001 becomes "1001". openYhqGames, openRelatedGifts,
            // openChatWeb and silentAuth do the same.
            params.put("id", String.valueOf(OperateSdk.getOptions().appId));
            json.put("router", "game/detail");
            json.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openRechargeRecord() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "recharge/record");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openYhqMy() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "yhq/my");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openYhqBlacks() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "yhq/blacks");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openYhqGames() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", String.valueOf(OperateSdk.getOptions().appId));
            json.put("router", "yhq/games");
            json.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openGiftCenter() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "gift/center");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openGiftMy() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            json.put("router", "gift/my");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openGiftDetail(int giftId) {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // giftId goes in as a JSON number, not as a string like the appId-based ids.
            params.put("giftId", giftId);
            json.put("router", "gift/detail");
            json.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter openRelatedGifts() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", String.valueOf(OperateSdk.getOptions().appId));
            json.put("router", "game/related/gift");
            json.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    /**
     * Returns a new intent rather than setting the field, and the post id goes in as a JSON
     * number.
     */
    public Intent buildPostDetailIntent(int postId) {
        Intent intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", postId);
            json.put("router", "post/detail");
            json.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", json.toString());
        return intent;
    }

    public VendingAppRouter openChatWeb() {
        this.intent = new Intent(ACTION_ROUTE);
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // page_type and focus_id are always 0 here; only groupChatId varies with the
            // configured appId.
            params.put("page_type", 0);
            params.put("groupChatId", String.valueOf(OperateSdk.getOptions().appId));
            params.put("focus_id", 0);
            json.put("router", "chat/web");
            json.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter silentAuth() {
        this.intent = new Intent(ACTION_ROUTE);
        // Unlike the other builders, this sets the package while building, so startForResult,
        // which adds no package, still targets the vending app.
        this.intent.setPackage("com.ssbq.vending");
        JSONObject json = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("game_key", String.valueOf(OperateSdk.getOptions().appId));
            json.put("router", "login/silent_auth");
            json.put("params", params);
        } catch (JSONException ignore) {
        }
        this.intent.putExtra("data", json.toString());
        return this;
    }

    public VendingAppRouter useLaunchIntent() {
        // The launcher intent has no data extra and is null when the package has no launchable
        // activity. The start methods then take their not-installed paths.
        this.intent = OperateSdk.getContext().getPackageManager().getLaunchIntentForPackage("com.ssbq.vending");
        return this;
    }

    /**
     * Returns at once, and the work runs on the UI thread. Login info and platform user info are
     * dereferenced, so both must be non-null when the intent resolves.
     */
    public void startOnUiThread(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setPackage changes the intent and returns it, so both the check and the later
                // launch target the vending package.
                if (intent != null && AppChecks.canResolve(intent.setPackage("com.ssbq.vending"))) {
                    intent.putExtra("intent_external_trace", url);

                    UserProvider userProvider = AppComponents.getInstance().getUserProvider();
                    LoginEntity loginInfo = userProvider.getLoginInfo();
                    PlatformUserInfoEntity platformUserInfo = userProvider.getPlatformUserInfo();
                    // The user's id, nickname, mobile, encrypted mobile and avatar are added as
                    // extras.
                    intent.putExtra("uid", loginInfo.getUid());
                    intent.putExtra("user_nick", platformUserInfo.getNick());
                    intent.putExtra("show_phone", platformUserInfo.getMobile());
                    intent.putExtra("auth_key", platformUserInfo.getEncryptMobile());
                    intent.putExtra("user_icon", platformUserInfo.getAvatar());
                    // The callback is empty, so the outcome shows only as the toast or error
                    // report inside startActivityWithCallback.
                    launch(VendingAppRouter.this, activity, new AlResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                        }
                    });
                } else {
                    // Shown when no intent was built or nothing can handle it.
                    new AppDownloadDialog().show(activity, false);
                }
            }
        });
    }

    public void startForResult(final Fragment fragment, final int requestCode, final AlResultCallback<Void> callback) {
        // fragment.getActivity() must be non-null when this is called.
        fragment.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {

                // Unlike startOnUiThread, this path sets no package and adds no user extras. A
                // successful start calls no callback, so the result arrives only through the
                // fragment's onActivityResult with requestCode.
                if (intent != null && AppChecks.canResolve(intent)) {
                    intent.putExtra("intent_external_trace", url);
                    try {
                        if (AppChecks.isActivityAlive(fragment.getActivity())) {
                            fragment.startActivityForResult(intent, requestCode);
                        } else {
                            ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_vending_app_start_error_activity"));
                            // Every failure path here reports code 3 with a false flag and a
                            // message resource.
                            callback.onResult(new AlResult<Void>(3, false, ResUtil.getStringResId("thee_ope_vending_app_start_error_activity")));
                            Logger.logDebug("page error, retry later");
                        }
                    } catch (Exception e) {
                        ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_vending_app_start_error"));
                        callback.onResult(new AlResult<Void>(3, false, ResUtil.getStringResId("thee_ope_vending_app_start_error")));
                        // The error report carries the event name, the intent and the hosting
                        // activity's class name.
                        new ErrorReporter()
                                .setEvent("operate.action.launch_app")
                                .setIntent(intent)
                                .setThrowable(e)
                                .setPage(fragment.getActivity().getClass().getSimpleName())
                                .report();
                        e.printStackTrace();
                    }
                } else {
                    // A missing or unresolvable intent only gets the failure callback, and no
                    // download dialog is shown.
                    callback.onResult(new AlResult<Void>(3, false, ResUtil.getStringResId("thee_ope_vending_app_start_error")));
                }
            }
        });
    }

    /**
     * The intent must be non-null, since its action is read before the try block.
     */
    public final void startActivityWithCallback(Activity activity, AlResultCallback<Void> callback) {
        // only the extra keys are logged, the values carry user data
        Logger.logDebugFormat("Use VendingApp Intent, action=[%s], extra=[%s]", intent.getAction(),
                intent.getExtras() != null ? intent.getExtras().keySet() : null);
        try {
            if (AppChecks.isActivityAlive(activity)) {
                activity.startActivity(intent);
                OperateSdk.Options options = OperateSdk.getOptions();
                // Applies the enter and exit animations from options. This must follow
                // startActivity to affect that transition.
                activity.overridePendingTransition(options.enterAnim, options.exitAnim);
                // Success is reported only after the start and animation calls return without
                // throwing.
                callback.onResult(AlResult.OK);
            } else {
                ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_vending_app_start_error_activity"));
                Logger.logDebug("page error, retry later");
                // An activity that isActivityAlive rejects gets a toast and AlResult.BAD, without
                // an error report.
                callback.onResult(AlResult.BAD);
            }
        } catch (Exception e) {
            // Any exception from the start is shown as a toast, reported, and then passed on as
            // AlResult.BAD.
            ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_vending_app_start_error"));
            new ErrorReporter()
                    .setEvent("operate.action.launch_app")
                    .setIntent(intent)
                    .setThrowable(e)
                    .setPage(activity.getClass().getSimpleName())
                    .report();
            e.printStackTrace();
            callback.onResult(AlResult.BAD);
        }
    }

    public final AppComponents getCore() {
        // Returns the shared AppComponents instance, the same one startOnUiThread reads the user
        // provider from.
        return AppComponents.getInstance();
    }

    public static String getUrl(VendingAppRouter router) {
        // Static access to the trace url, which is null unless buildUrl ran.
        return router.url;
    }

    public static void launch(VendingAppRouter router, Activity activity, AlResultCallback<Void> callback) {
        // Static entry point that startOnUiThread uses to launch.
        router.startActivityWithCallback(activity, callback);
    }
}
