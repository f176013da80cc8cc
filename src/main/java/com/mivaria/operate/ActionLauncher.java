/*
 * Turns a server-described action (ActionInfo) into a UI effect: an in-app web page, an external
 * link, a user-center dialog, an intent to another app, a confirm popup, a toast or an APK
 * download. Entry points store the action in the static pendingAction and call dispatchByType,
 * which switches on the type inside runOnUiThread and records a result code in the static
 * resultCode. An intent launch that cannot be resolved falls back once to pendingAction's fallback
 * type and args and sets fallbackUsed, which later makes handleDownload skip its already-installed
 * shortcut. Downloads of non-.apk URLs pass through RedirectResolver before reaching downloadApk,
 * whose status switch picks a toast, an install or a dialog.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.HtmlOrientation;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterWindowHelper;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionLauncher {

    public static final String ACTION_LAUNCH = "action.launch";
    /**
     * Action currently being handled; set by startAction and tryStartAction, matched by key in
     * launchByKey, and read for its fallback in buildAndLaunchIntent, so it must be set before an
     * intent launch can fall back.
     */
    public static ActionInfo pendingAction;
    /**
     * Last code written by a dispatch branch or by startActivitySafely; launchByKey resets it to
     * 37 before each lookup.
     */
    public static int resultCode;
    /**
     * True while the current launch is running its fallback; it is set just before the fallback is
     * dispatched and cleared only when an intent resolves and is started.
     */
    public static boolean fallbackUsed;

    /**
     * Replays pendingAction only when its key equals the given key, using the foreground activity
     * from AppComponents and the caller's intent (a fresh one when null); for any other key it
     * returns the reset code 37 and does nothing else.
     */
    public static int launchByKey(String key, Intent intent) {
        resultCode = 37;
        if (intent == null) {
            intent = new Intent();
        }
        if (pendingAction != null && key.equals(pendingAction.key)) {
            final Activity activity = getCore().getCurrentActivity();
            return dispatchByType(activity, intent, pendingAction.actionType, pendingAction.actionArgs);
        }
        return resultCode;
    }

    /**
     * Unlike tryStartAction, dispatches without checking whether the activity is alive and returns
     * the code left by dispatchByType.
     */
    public static int startAction(@NonNull Activity activity,
                                  @NonNull ActionInfo pendingAction) {
        ActionLauncher.pendingAction = pendingAction;
        final Intent intent = new Intent();
        return dispatchByType(activity, intent, pendingAction.actionType, pendingAction.actionArgs);
    }

    /**
     * Stores the action even when the activity is no longer alive, so a later launchByKey with the
     * same key can still replay it.
     */
    public static void tryStartAction(Activity activity, ActionInfo pendingAction) {
        ActionLauncher.pendingAction = pendingAction;
        if (AppChecks.isActivityAlive(activity)) {
            final Intent intent = new Intent();
            dispatchByType(activity, intent, ActionLauncher.pendingAction.actionType, ActionLauncher.pendingAction.actionArgs);
        }
    }

    /**
     * runOnUiThread runs the switch at once when called on the UI thread and otherwise queues it,
     * so the returned resultCode reflects the chosen branch only in the first case; off the UI
     * thread it is the value from before the call.
     */
    public static int dispatchByType(final Activity activity, final Intent intent,
                                     final String actionType, final JSONObject actionArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the event fields are static
                switch (actionType) {
                    // Inner-link and sdk actions tag the shared event fields with the same
                    // inner-jump event id before opening; the vending types below use a separate
                    // id.
                    case ActionInfo.TYPE_JUMP_INNER_LINK:
                        EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_inner"));
                        EventTracker.EventArgs.reportEventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_inner"));
                        setResultCode(32);
                        openHtml(activity, actionArgs);
                        break;
                    // Outer links go straight to ACTION_VIEW on the url, without the resolve check
                    // or fallback that the vending types get.
                    case ActionInfo.TYPE_JUMP_OUTER_LINK:
                        setResultCode(33);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(actionArgs.optString("url")));
                        activity.startActivity(intent);
                        break;
                    case ActionInfo.TYPE_JUMP_SDK:
                        EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_inner"));
                        EventTracker.EventArgs.reportEventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_inner"));
                        setResultCode(32);
                        routeUserCenter(activity, actionArgs);
                        break;
                    // Both vending types set no code here; startActivitySafely sets 31 only when
                    // the intent is actually started, otherwise the earlier value stays.
                    case ActionInfo.TYPE_JUMP_VENDING:
                    case ActionInfo.TYPE_JUMP_VENDING_APP:
                        EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_to_vending"));
                        EventTracker.EventArgs.reportEventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_to_vending"));
                        launchIntent(activity, intent, actionArgs, actionType);
                        break;
                    case ActionInfo.TYPE_JUMP_POPUP:
                        setResultCode(35);
                        routeConfirmDialog(activity, actionArgs);
                        break;
                    case ActionInfo.TYPE_JUMP_SHOW_TOAST:
                        setResultCode(36);
                        ActivityHelper.showToast(actionArgs.optString("prompt"));
                        break;
                    // Any other type, including the empty string that parse gives for a missing
                    // action_type, is treated as a download: a generic download dialog when there
                    // are no args, otherwise the url-based flow in handleDownload.
                    default:
                        setResultCode(34);
                        if (actionArgs == null) {
                            new AppDownloadDialog().show(activity);
                        } else {
                            routeDownload(activity, actionArgs);
                        }
                        break;
                }

            }
        });
        return resultCode;
    }

    public static void launchIntent(Activity activity, Intent intent, JSONObject actionArgs, String actionType) {
        buildAndLaunchIntent(activity, intent, actionArgs, actionType);
    }

    public static int setResultCode(int code) {
        resultCode = code;
        return code;
    }

    public static void openHtml(Activity activity, JSONObject actionArgs) {
        openHtmlPage(activity, actionArgs);
    }

    public static void routeUserCenter(Activity activity, JSONObject actionArgs) {
        showUserCenter(activity, actionArgs);
    }

    public static void routeConfirmDialog(Activity activity, JSONObject actionArgs) {
        showConfirmDialogWithoutCallback(activity, actionArgs);
    }

    public static void routeDownload(Activity activity, JSONObject actionArgs) {
        handleDownload(activity, actionArgs);
    }

    /**
     * Called by RedirectResolver on the UI thread once the final URL has been written into
     * actionArgs.
     */
    public static void routeApkDownload(Activity activity, JSONObject actionArgs) {
        downloadApk(activity, actionArgs);
    }

    public static void routeMessageDialog(Activity activity, DownloadInfo info, JSONObject actionArgs) {
        showMessageDialog(activity, info, actionArgs);
    }

    public static void routeConfirmDialogWithCallback(Activity activity, DownloadInfo info, JSONObject actionArgs) {
        showConfirmDialog(activity, info, actionArgs);
    }

    /**
     * Builds the intent from actionArgs (action, package, flags, uri_data, extra), attaches the
     * signed-in user's fields, then picks one of three outcomes: start it, launch the installed
     * package, or dispatch pendingAction's fallback.
     */
    public static void buildAndLaunchIntent(Activity activity, Intent intent, JSONObject actionArgs, String actionType) {
        String action = actionArgs.optString("action");
        String pkg = actionArgs.optString("package");
        // optInt gives 0 when flags is missing, so the check below keeps the intent's existing
        // flags in that case.
        int flags = actionArgs.optInt("flags");

        intent.setAction(action);
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        if (flags != 0) {
            intent.setFlags(flags);
        }
        String uriData = actionArgs.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }
        // When extra.data is an object it gains sdk_back_info carrying this app's package, so
        // {"data":{"a":1}} becomes {"data":{"a":1,"sdk_back_info":{"pkg":<this app's package>}}}
        // before the keys are copied.
        JSONObject extra = actionArgs.optJSONObject("extra");
        if (extra != null) {
            try {
                JSONObject extra_data = extra.optJSONObject("data");
                if (extra_data != null) {
                    JSONObject sdkBackInfo = new JSONObject().put("pkg", PackageUtils.getAppPackageName());
                    extra_data.put("sdk_back_info", sdkBackInfo);
                    extra.put("data", extra_data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each extra key is copied by its runtime type: Integer as int, Boolean as boolean,
            // and anything else (Long, Double, nested objects such as data) as its string form via
            // optString.
            Iterator<String> inputs = extra.keys();
            while (inputs.hasNext()) {
                String key = inputs.next();
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
        }
        // Every built intent carries the uid and profile fields from UserProvider; both the login
        // info and the platform user info must be non-null here.
        final UserProvider accounts = getCore().getUserProvider();
        final LoginEntity loginEntity = accounts.getLoginInfo();
        final PlatformUserInfoEntity userInfo = accounts.getPlatformUserInfo();
        intent.putExtra("uid", loginEntity.getUid());
        intent.putExtra("user_nick", userInfo.getNick());
        intent.putExtra("show_phone", userInfo.getMobile());
        intent.putExtra("auth_key", userInfo.getEncryptMobile());
        intent.putExtra("user_icon", userInfo.getAvatar());

        // The box type also needs the store version check, while app and other types only need a
        // resolvable intent. The start goes through the current foreground activity rather than
        // the one passed in.
        if (AppChecks.canResolve(intent) &&
                (!ActionInfo.TYPE_JUMP_VENDING.equals(actionType) || isBoxVersionSupported(actionArgs))) {
            fallbackUsed = false;
            startActivitySafely(getCore().getCurrentActivity(), intent);
        } else if (AppChecks.isPackageInstalled(pkg) && ACTION_LAUNCH.equals(action)) {
            PackageUtils.launchApp(activity, pkg);
        } else {
            Logger.logErrorAlways("intent is not supported");
            // This is a reference comparison: when the args already are the fallback args, the
            // fallback itself failed, so the chain stops here instead of dispatching it again.
            if (actionArgs == ActionLauncher.pendingAction.fallbackArgs) {
                return;
            }
            fallbackUsed = true;
            dispatchByType(activity, new Intent(), ActionLauncher.pendingAction.fallbackType, ActionLauncher.pendingAction.fallbackArgs);
        }
    }

    /**
     * Passes title, url and orientation as strings; missing keys arrive as empty strings.
     */
    public static void openHtmlPage(Activity activity, JSONObject actionArgs) {
        HtmlOrientation.openWithOrientation(activity, actionArgs.optString("title"),
                actionArgs.optString("url"), actionArgs.optString("orientation"));
    }

    /**
     * Closes any open user-center window by broadcast before showing a new dialog; the floating
     * button is suspended while the dialog shows, and it is resumed, with UiController notified,
     * in cancel().
     */
    public static void showUserCenter(final Activity activity, final JSONObject actionArgs) {
        UserCenterWindowHelper.sendCloseBroadcast(activity);
        new UserCenterDialog(activity, actionArgs.optString("url")) {
            @Override
            public void show() {
                super.show();
                getCore().getFabController().suspendFor(FabController.ShowSource.USER_CENTER);
            }

            @Override
            public void cancel() {
                super.cancel();
                getCore().getFabController().resumeFor(FabController.ShowSource.USER_CENTER);
                UiController.getInstance().onUserCenterClosed();
            }
        }.show();
    }

    /**
     * With the store app installed and no fallback in progress, only a toast is shown. Otherwise a
     * url containing .apk downloads at once, and any other url is first resolved by a background
     * RedirectResolver behind a progress dialog.
     */
    public static void handleDownload(final Activity activity, final JSONObject actionArgs) {
        if (AppChecks.isVendingInstalled() && !fallbackUsed) {
            ActivityHelper.showToast(ResUtil.getStringResId("thee_download_toast_install_already"));
        } else {
            String url = actionArgs.optString("url");
            if (url.contains(".apk")) {
                downloadApk(activity, actionArgs);
            } else {
                final ProgressDialog dialog = new ProgressDialog(activity, ResUtil.getStringResId("thee_ope_loading"));
                dialog.show();
                new Thread(new RedirectResolver(url, actionArgs, activity, dialog)).start();
            }
        }
    }

    /**
     * An empty or missing url uses the configured game download URL. The task is looked up by URL,
     * and the anonymous helper's callback picks the reaction from its DownloadManager status.
     */
    public static void downloadApk(final Activity activity, final JSONObject actionArgs) {
        String uri = actionArgs.optString("url");
        if (TextUtils.isEmpty(uri)) uri = getCore().getConfig().gameContent.downloadUrl;

        new DownloadManagerHelper() {
            @Override
            public void handleDownload(DownloadInfo info) {
                switch (DownloadManagerHelper.getOrCreateTask(info.getUrl()).getStatus()) {
                    // Status 0 shows the same toast that handleDownload shows when the store is
                    // already installed.
                    case 0:
                        ActivityHelper.showToast(ResUtil.getStringResId("thee_download_toast_install_already"));
                        break;
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_PAUSED:
                        ActivityHelper.showToast(ResUtil.getStringResId("thee_download_toast_running"));
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (PackageUtils.installApk(info.getFilePath())) {
                            ActivityHelper.showToast(ResUtil.getStringResId("thee_download_toast_success"));
                        } else {
                            ActivityHelper.showToast(ResUtil.getStringResId("thee_download_toast_open_file"));
                        }
                        break;
                    // Any other status, such as failed, offers a download dialog: the update-style
                    // message dialog when package is absent or equals the default store package,
                    // otherwise a confirm dialog; both start the task on the positive button.
                    default:
                        if (actionArgs.optString("package", "com.ssbq.vending").equals("com.ssbq.vending")) {
                            routeMessageDialog(activity, info, actionArgs);
                        } else {
                            routeConfirmDialogWithCallback(activity, info, actionArgs);
                        }
                        break;
                }
            }
        }.startDownload(DownloadManagerHelper.getOrCreateTask(uri).getUrl());
    }

    public static void showConfirmDialogWithoutCallback(final Activity activity, final JSONObject actionArgs) {
        showConfirmDialog(activity, null, actionArgs);
    }

    /**
     * Renders prompt as HTML and is cancelable; with a null info, as from a popup action, the
     * positive button only dismisses.
     */
    public static void showConfirmDialog(final Activity activity,
                                         final DownloadInfo info,
                                         final JSONObject actionArgs) {
        new ConfirmDialog(activity,
                new AbsDialog.DialogBuilder()
                        .setCancelable(true)
                        .setTitle(actionArgs.optString("title"))
                        .setNegativeButton(actionArgs.optString("negative_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(actionArgs.optString("positive_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (info != null) {
                                    info.start();
                                    ActivityHelper.showToast(ResUtil.getStringResId("thee_download_toast_running"));
                                }
                            }
                        }),
                Html.fromHtml(actionArgs.optString("prompt"))).show();
    }

    /**
     * Has the same buttons as showConfirmDialog, but shows prompt as plain text and leaves
     * cancelability to the builder's default.
     */
    public static void showMessageDialog(final Activity activity,
                                         final DownloadInfo info,
                                         final JSONObject actionArgs) {
        new UpdateDownloadDialog(activity,
                new AbsDialog.DialogBuilder()
                        .setTitle(actionArgs.optString("title"))
                        .setNegativeButton(actionArgs.optString("negative_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(actionArgs.optString("positive_text"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (info != null) {
                                    info.start();
                                    ActivityHelper.showToast(ResUtil.getStringResId("thee_download_toast_running"));
                                }
                            }
                        }), actionArgs.optString("prompt")).show();
    }

    /**
     * Starts only when the activity is alive, setting resultCode to 31 first and applying the
     * SDK's configured enter and exit animations. A dead or null activity is only logged, and any
     * exception is reported with the intent and the activity's class name.
     */
    public static void startActivitySafely(final Activity activity, Intent intent) {
        try {
            if (AppChecks.isActivityAlive(activity)) {
                resultCode = 31;
                activity.startActivity(intent);
                OperateSdk.Options options = OperateSdk.getOptions();
                activity.overridePendingTransition(options.enterAnim, options.exitAnim);
            } else {
                if (activity != null) {
                    Logger.logErrorFormatAlways("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
                } else {
                    Logger.logErrorAlways("use Intent Failed, null activity");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter().setEvent("operate.action.launch_app")
                    .setIntent(intent)
                    .setThrowable(e)
                    .setPage(activity.getClass().getSimpleName())
                    .report();
        }
    }

    /**
     * Returns false when no store version name is known. A positive min_box_version compares
     * version codes; otherwise min_version_name is compared by name, and a missing one counts as
     * met because compareVersions returns 1 for an empty second argument.
     */
    public static boolean isBoxVersionSupported(JSONObject actionArgs) {
        String storeVerName = PackageUtils.getStoreVersionName();
        if (!TextUtils.isEmpty(storeVerName)) {
            int minVerCode = actionArgs.optInt("min_box_version");
            if (minVerCode > 0) {
                return PackageUtils.getStoreVersionCode() >= minVerCode;
            } else {
                String minVerName = actionArgs.optString("min_version_name");
                return compareVersions(storeVerName, minVerName) >= 0;
            }
        }
        return false;
    }

    /**
     * Compares dot-separated numeric versions part by part and returns 1, 0 or -1; 1.10 vs 1.9
     * stops at index 1 with diff 1 and returns 1. Every part must be an integer, otherwise
     * Integer.parseInt throws NumberFormatException.
     */
    public static int compareVersions(final String v1, final String v2) {
        if (v1.equals(v2)) return 0;
        if (TextUtils.isEmpty(v2)) return 1;

        final String[] v1s = v1.split("\\.");
        final String[] v2s = v2.split("\\.");
        int v1Len = v1s.length;
        int v2Len = v2s.length;
        int len = Math.min(v1Len, v2Len);
        int diff = 0;
        int i = 0;
        while (i < len && (diff = Integer.parseInt(v1s[i]) - Integer.parseInt(v2s[i])) == 0) {
            i++;
        }
        // When the common prefix is equal, the longer version wins only by a non-zero trailing
        // part: 1.2 vs 1.2.0 ends with i at 2, finds only 0 in the second tail and returns 0,
        // while 1.2 vs 1.2.1 returns -1.
        if (diff == 0) {
            for (i = i; i < v1Len; i++) {
                if (Integer.parseInt(v1s[i]) > 0) {
                    return 1;
                }
            }
            for (i = i; i < v2Len; i++) {
                if (Integer.parseInt(v2s[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    public static AppComponents getCore() {
        return AppComponents.getInstance();
    }

    /**
     * Parsed server response describing a main action and its fallback; dispatchByType switches on
     * actionType using the TYPE constants here.
     */
    public static class ActionInfo implements ResponseParser {
        private static final String TYPE_JUMP_INNER_LINK = "inner_link";
        private static final String TYPE_JUMP_OUTER_LINK = "outer_link";
        private static final String TYPE_JUMP_SDK = "sdk";
        private static final String TYPE_JUMP_VENDING = "box";
        private static final String TYPE_JUMP_VENDING_APP = "app";
        private static final String TYPE_JUMP_POPUP = "popup";
        private static final String TYPE_JUMP_SHOW_TOAST = "toast";
        public String key;
        public String actionType;
        public String fallbackType;
        public JSONObject actionArgs;
        public JSONObject fallbackArgs;
        public String responseJson;
        public String source = "";

        /**
         * Success needs code 200 and a non-null result in the body; the HTTP respCode is not
         * consulted.
         */
        @Override
        public boolean isSuccess(int respCode, JSONObject callJson) {
            return callJson.optInt("code") == 200 && !callJson.isNull("result");
        }

        /**
         * A null result is treated as empty, so every field then takes its missing-key default:
         * empty strings for key and the types, null for the two arg objects. responseJson keeps
         * the result wrapped as {"result": ...}.
         */
        @Override
        public void parse(JSONObject callResult) {
            if (callResult == null) callResult = new JSONObject();
            JSONObject j = new JSONObject();
            try {
                j.put("result", callResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            responseJson = j.toString();
            key = callResult.optString("key");
            actionType = callResult.optString("action_type");
            fallbackType = callResult.optString("fallback_type");
            actionArgs = callResult.optJSONObject("action_args");
            fallbackArgs = callResult.optJSONObject("fallback_args");

            // source takes action_args.extra.from when present and otherwise keeps its initial
            // empty string.
            JSONObject extra = actionArgs != null ? actionArgs.optJSONObject("extra") : null;
            if (extra != null) source = extra.optString("from", "");
        }
    }
}
