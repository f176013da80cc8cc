/*
 * Shows and chains popups that are kept in one map from popup id to a typed config. dispatchItem
 * hands the entry for an id to the StatusListener, while dispatchByKey builds the matching dialog
 * or bubble itself; most button clicks then end in handleAction, which runs the action named by
 * the button's func, such as opening another popup from the same map or returning to a parent
 * dialog. One tracked dialog sits in currentDialog and one bubble in bubble, and showAgaPopup,
 * showButtonDialog and showPopupDialog clear both before showing. The countdown and loading
 * dialogs have fields of their own.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.anti.AgaDialog;
import com.mivaria.operate.anti.CloseDialog;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.app.ProgressDialog;

import java.util.Map;

public class PopupManager {
    /**
     * Two seconds in milliseconds, the same gap the account buttons below use as a literal.
     */
    public static final int CLICK_INTERVAL = 2000;
    /**
     * Pixel width for 100 dp, set lazily by clearPopups and 0 until then.
     */
    public int bubbleWidth;
    /**
     * Replaced by each dialog show method and dismissed by clearPopups and dismissAll; the
     * reference is never cleared.
     */
    public Dialog currentDialog;
    public QueuedTask bubble;
    /**
     * Non-null while a countdown dialog is tracked; showInfoDialog opens a new one only when this
     * is null.
     */
    public ProgressCountdownDialog infoDialog;
    public ProgressDialog progressDialog;
    /**
     * Activity the cached progressDialog was built for, so the dialog is rebuilt when the activity
     * changes.
     */
    private Activity progressOwner;
    public final StatusListener listener;
    public boolean busy;

    public PopupManager(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * showAgaPopup sends this close action before showing its dialog.
     */
    public final void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(CloseDialog.closeAction));
    }

    public final void dismissInfoDialog() {
        try {
            // The field is cleared only after dismiss succeeds; if dismiss throws, it stays set
            // and later showInfoDialog calls do nothing.
            ProgressCountdownDialog info = infoDialog;
            if (info != null) {
                info.dismiss();
                infoDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First-level dispatch: the entry under key goes to the listener by type, except ActionItem,
     * which is shown here with no parent dialog. Every type except Notice marks the verify info as
     * showing. A null map or missing key does nothing.
     */
    public final void dispatchItem(Map<String, Object> popups, String key) {
        Activity activity = AppComponents.getInstance().getCurrentActivity();
        if (popups != null && popups.containsKey(key)) {
            Object message = popups.get(key);
            // Types are tested in this order and the first match wins.
            if (message instanceof AuthUiConfig) {
                AppComponents.getInstance().getVerifyInfo().setShowing(true);
                AuthUiConfig info = (AuthUiConfig) message;
                listener.showBanner(info, popups);
            } else if (message instanceof Notice) {
                Notice bubbleInfo = (Notice) message;
                listener.showBubble(bubbleInfo, popups);
            } else if (message instanceof ActionItem) {
                AppComponents.getInstance().getVerifyInfo().setShowing(true);
                ActionItem visitorPopup = (ActionItem) message;
                showVisitorDialog(activity, null, popups, visitorPopup);
            } else if (message instanceof AgaPopupConfig) {
                AppComponents.getInstance().getVerifyInfo().setShowing(true);
                AgaPopupConfig agaModel = (AgaPopupConfig) message;
                listener.showPopup(agaModel, popups);
            } else if (message instanceof PopupConfig) {
                AppComponents.getInstance().getVerifyInfo().setShowing(true);
                PopupConfig popupInfo = (PopupConfig) message;
                listener.showFloat(popupInfo, popups);
            }
        }

    }

    public final void clearPopups() {
        // E.g. on a display density of 3.0 this gives 300 px.
        if (bubbleWidth <= 0) {
            bubbleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, ResUtil.getMetrics());
        }
        Dialog dialog = currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        QueuedTask task = bubble;
        if (task != null) {
            task.dismiss();
        }
    }

    public final void handleAction(final Activity activity, final Dialog popContainer, final Dialog popupDialog, final PopupInfo popupInfo, final Map<String, Object> popups) {
        PopupInfo popupButton = popupInfo;
        String str = popupButton.func;
        // c starts at a value no case uses, so a func matching none of the names falls to default
        // and does nothing. func must not be null, since hashCode is called on it.
        char c = 65535;
        // Each branch compares the string hash first and confirms with equals, so a hash collision
        // can't pick the wrong action.
        int hashCode = str.hashCode();
        if (hashCode != -1369944461) {
            if (hashCode != -274828254) {
                if (hashCode != 490126923) {
                    if (hashCode != 652138005) {
                        if (hashCode != 656008390) {
                            if (hashCode == 1594147470 && str.equals("kill_process")) {
                                c = 5;
                            }
                        } else if (str.equals("new_popups")) {
                            c = 4;
                        }
                    } else if (str.equals("pop_back")) {
                        c = 3;
                    }
                } else if (str.equals("exit_popup")) {
                    c = 2;
                }
            } else if (str.equals("switch_account")) {
                c = 1;
            }
        } else if (str.equals("exit_game")) {
            c = 0;
        }
        switch (c) {
            // exit_game: SdkStartup.onInitSuccess runs, then the user session is cleared.
            case 0:
                SdkStartup.onInitSuccess();
                UserFacade.clearSession();
                return;
            case 1:
                checkLoginAndDismiss(activity, popContainer, popupDialog);
                return;
            case 2:
                runWithLoading(activity, popContainer, popupDialog, popups);
                return;
            // pop_back closes the current popup and shows its parent again, if one was passed in.
            case 3:
                if (popContainer != null) {
                    popContainer.dismiss();
                }
                if (popupDialog != null) {
                    popupDialog.show();
                    return;
                }
                return;
            // new_popups opens the popup under popupId with the current popup as its parent, so a
            // pop_back there can show it again, and then dismisses both current dialogs.
            case 4:
                dispatchByKey(activity, popContainer, popups, popupButton.popupId);
                dismissBoth(popContainer, popupDialog);
                return;
            case 5:
                AppComponents.getInstance().getVerifyInfo().destroy();
                TheeFacade.destroy(AppComponents.getInstance().getCurrentActivity());
                return;
            default:
                return;
        }
    }

    /**
     * Shows a loading dialog while getVerifyInfo().loadAd runs, then closes the popups on any
     * result but an auth failure, which only shows the result message. The loading dialog is
     * reused while the activity stays the same.
     */
    public final void runWithLoading(final Activity activity, final Dialog popContainer, final Dialog popupDialog, final Map<String, Object> popups) {
        if (progressDialog == null || progressOwner != activity) {
            progressDialog = new ProgressDialog(activity, ResUtil.getStringResId("thee_ope_loading"));
            progressOwner = activity;
        }
        progressDialog.show();
        AppComponents.getInstance().getVerifyInfo().loadAd(true, false, result -> {
            progressDialog.dismiss();
            if (ResultCodes.isAuthFailure(result)) {
                ActivityHelper.showToast(result.message());
            } else {
                listener.setExtras(popups);
                dismissBoth(popContainer, popupDialog);
                // Account state is cleared only for success or pending results, while showing is
                // reset for every result that is not an auth failure.
                if (ResultCodes.isSuccessOrPending(result)) {
                    ResultCodes.clearAccountState();
                }
                AppComponents.getInstance().getVerifyInfo().setShowing(false);
            }
        });
    }

    public final void dismissBoth(Dialog dialog, Dialog otherDialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (otherDialog != null) {
            otherDialog.dismiss();
        }
    }

    /**
     * Closes both dialogs once the user fetch succeeds; a failure keeps them open and shows its
     * message unless limit is 1.
     */
    public final void checkLoginAndDismiss(final Activity activity, final Dialog popContainer, final Dialog popupDialog) {
        UserFacade.fetchUserFromActivityDefault(activity, new TheeDataListener<TheeUser>() {
            public void onResult(boolean success, int limit, String message, TheeUser user) {
                if (success) {
                    dismissBoth(popContainer, popupDialog);
                } else if (limit != 1) {
                    ActivityHelper.showToast(message);
                }
            }
        });
    }

    /**
     * Second-level dispatch from inside a popup: builds the dialog for the entry under key itself
     * and passes dialog as its parent for pop_back. Notice and AgaPopupConfig entries get no
     * parent.
     */
    public final void dispatchByKey(Activity activity, Dialog dialog, Map<String, Object> popups, String key) {
        if (popups != null && popups.containsKey(key)) {
            Object popupInfo = popups.get(key);
            if (popupInfo instanceof AuthUiConfig) {
                showButtonDialog((AuthUiConfig) popupInfo, popups, dialog);
            } else if (popupInfo instanceof Notice) {
                showBubble((Notice) popupInfo, popups);
            } else if (popupInfo instanceof ActionItem) {
                showVisitorDialog(activity, dialog, popups, (ActionItem) popupInfo);
            } else if (popupInfo instanceof AgaPopupConfig) {
                showAgaPopup((AgaPopupConfig) popupInfo, popups);
            } else if (popupInfo instanceof PopupConfig) {
                showPopupDialog((PopupConfig) popupInfo, popups, dialog);
            }
        }
    }

    /**
     * The negative button runs the first button's action and the positive one the second's, with
     * the visitor dialog as container and dialog as parent. It is shown without clearPopups, so
     * currentDialog is left as it was.
     */
    public final void showVisitorDialog(final Activity activity, final Dialog dialog, final Map<String, Object> popups, final ActionItem visitorInfo) {
        new AgaVisitorDialog(activity, visitorInfo, new AbsDialog.DialogBuilder().setLayout(ResUtil.getLayoutResId("thee_ope_anti_aga_visitor_dialog")).setWidthRes(ResUtil.getDimenResId("thee_dialog_width_medium")).setNegativeButton(visitorInfo.getFirstButtonText(), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                handleAction(activity, (AgaVisitorDialog) dialogInterface, dialog, visitorInfo.getFirstButton(), popups);
            }
        }).setPositiveButton(visitorInfo.getSecondButtonText(), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                handleAction(activity, (AgaVisitorDialog) dialogInterface, dialog, visitorInfo.getSecondButton(), popups);
            }
        })).show();
    }

    /**
     * Opens the linked thread through VendingAppRouter when the route action resolves in its
     * package and tid is above 0, otherwise opens the thread url in a full-screen HTML page, or
     * shows a toast when that url is empty.
     */
    public final void openVendingPage(Activity activity, ForumThreadInfo forumThreadInfo) {
        if (AppChecks.canResolveActionInPackage("com.ssbq.vending.action.ROUTE", "com.ssbq.vending") && forumThreadInfo.tid > 0) {
            ((EventTracker.EventArgs) null).from = ResUtil.getStringById(ResUtil.getStringResId("thee_ope_vending_app_from_recharge"));
            new VendingAppRouter().buildUrl(ResUtil.getStringResId("thee_ope_vending_app_from_recharge")).withPostDetail(forumThreadInfo.tid).startOnUiThread(activity);
        } else if (TextUtils.isEmpty(forumThreadInfo.url)) {
            ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_vending_app_start_error_activity"));
        } else {
            HtmlFragment.newBuilder().setFragmentClass(HtmlFullScreenFragment.class).setEntryUrl(forumThreadInfo.url).setOrientation(1).start(activity, OperateActivity.class);
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Replaces any current dialog and bubble with an AgaDialog. A link click goes to
     * openVendingPage; the two buttons run their actions with no parent, so pop_back there only
     * closes this dialog. If the activity is gone, only an error is logged.
     */
    public void showAgaPopup(final AgaPopupConfig config, final Map<String, Object> popups) {
        Logger.logErrorFormat("showDialogInUI->{0}", config);
        final Activity activity = AppComponents.getInstance().getCurrentActivity();
        if (AppChecks.isActivityAlive(activity)) {
            clearPopups();
            sendCloseBroadcast(activity);
            currentDialog = new AgaDialog(activity, config, new View.OnClickListener() {
                public void onClick(final View view) {

                    openVendingPage(activity, config.link);

                }
            }, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    handleAction(activity, (AgaDialog) dialogInterface, null, config.getFirstButton(), popups);
                }
            }, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int i) {
                    handleAction(activity, (AgaDialog) dialogInterface, null, config.getSecondButton(), popups);
                }
            });
            currentDialog.show();
            return;
        }
        Logger.logError((Object) "activity is null or isFinishing");
    }

    /**
     * Replaces any current dialog and bubble with an identity-auth dialog for config; dialog
     * becomes the parent for pop_back.
     */
    public void showButtonDialog(final AuthUiConfig config, final Map<String, Object> popups, final Dialog dialog) {
        final Activity activity = AppComponents.getInstance().getCurrentActivity();
        if (AppChecks.isActivityAlive(activity)) {
            clearPopups();
            // Close runs at once, while the account button is throttled; both read currentDialog
            // when clicked, not when the dialog was built.
            currentDialog = new IdentityAuthDialog(activity, config).setCloseClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    handleAction(activity, currentDialog, dialog, config.closeButton, popups);
                }
            }).setAccountClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // E.g. a click at 5000 ms and then one at 6500 ms: 1500 < 2000, so the second
                    // is ignored. lastClickTime is shared with showPopupDialog, so a click in
                    // either dialog throttles both.
                    if (SystemClock.elapsedRealtime() - lastClickTime >= 2000) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        handleAction(activity, currentDialog, dialog, config.switchAccountButton, popups);
                    }
                }
            });
            currentDialog.show();
        }
    }

    /**
     * Starts at 0, so the first account click passes once the device has been up for two seconds.
     */
    public long lastClickTime = 0;

    public void showPopupDialog(final PopupConfig popupConfig, final Map<String, Object> popups, final Dialog dialog) {
        final Activity activity = AppComponents.getInstance().getCurrentActivity();
        if (AppChecks.isActivityAlive(activity)) {
            clearPopups();
            // Same close wiring and throttled account wiring as showButtonDialog, on an
            // AuthCheckDialog for a PopupConfig.
            currentDialog = new AuthCheckDialog(activity, popupConfig).setCloseListener(new View.OnClickListener() {
                public void onClick(View view) {
                    handleAction(activity, currentDialog, dialog, popupConfig.closeButton, popups);
                }
            }).setAccountListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime >= 2000) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        handleAction(activity, currentDialog, dialog, popupConfig.switchAccountButton, popups);
                    }
                }
            });
            currentDialog.show();
        }
    }

    /**
     * Replaces the current bubble with a banner for the notice without touching currentDialog;
     * notice.buttons must not be null.
     */
    public void showBubble(Notice notice, final Map<String, Object> popups) {
        final Activity activity = AppComponents.getInstance().getCurrentActivity();
        if (AppChecks.isActivityAlive(activity)) {
            Logger.logErrorFormat("showBubbleInUI->{0}", notice);
            QueuedTask task = bubble;
            if (task != null) {
                task.dismiss();
            }
            bubble = BannerFactory.createBannerView(activity, notice, new AlResultCallback<String>() {
                public final void onResult(AlResult<String> str) {
                    // 结果无需处理
                }
            });
            final PopupInfo button = notice.buttons;
            // A button is added only when it names an action; clicking runs it with no dialogs and
            // then closes the bubble. The label is read as HTML.
            if (!TextUtils.isEmpty(button.func)) {
                bubble.setPositiveAction(Html.fromHtml(button.name), new View.OnClickListener() {
                    public void onClick(View view) {
                        handleAction(activity, null, null, button, popups);
                        bubble.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Tracks at most one countdown dialog, and further calls are ignored while one is tracked.
     * When it finishes, it is dismissed and the popup under response.popupId goes through
     * dispatchItem.
     */
    public void showInfoDialog(final PopupResponse response, final Map<String, Object> map) {
        if (infoDialog == null) {
            infoDialog = new ProgressCountdownDialog(AppComponents.getInstance().getCurrentActivity(), response, new AlResultCallback<Void>() {
                public void onResult(AlResult<Void> popupId) {
                    dismissInfoDialog();
                    dispatchItem(map, response.popupId);
                }
            });
            infoDialog.show();
        }
    }

    public void closeInfoDialog() {
        dismissInfoDialog();
    }

    /**
     * Fields keep their references; an exception is only printed, and it also skips the remaining
     * dismissals.
     */
    public void dismissAll() {
        try {
            Dialog dialog = currentDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            QueuedTask task = bubble;
            if (task != null) {
                task.dismiss();
            }
            dismissInfoDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
