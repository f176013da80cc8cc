/*
 * Loads the SDK configuration from the platform endpoint on the SDK executor and hands the result
 * back on the main thread; on failure it shows a retry-or-quit dialog. ConfigLoader makes the
 * request and caches the parsed config, so a rerun of the same loader skips the network.
 * ConfigManager wraps the caller's callback: it stores the config on success, sends network errors
 * to a retry dialog and sends other errors to a quit-only confirm dialog. start must run before
 * load, because load uses the configLoader that start creates, and retries go through
 * RetryClickListener, which throttles on lastRetryTime.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.Map;

public class ConfigManager {

    /**
     * 从服务器加载 SDK 配置，并在主线程回调结果
     */
    public static class ConfigLoader implements Runnable {

        public static final String CONFIG_URL = ApiConfig.platformApiUrl + "stk/sdk/v2.0/conf";

        /**
         * One builder per loader, reused by every run with the same URL.
         */
        public final RequestBuilder network = RequestBuilder.post().setUrl(CONFIG_URL);

        /**
         * Results are posted here so callbacks run on the main thread, although run() executes on
         * the SDK executor.
         */
        public final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * Set after the first successful fetch; once set, run() posts success without another
         * request.
         */
        public OperateConfig config;

        public AlResultCallback<OperateConfig> callback;

        /**
         * Replaces any earlier callback before submitting, so only the latest caller is notified.
         */
        public void load(AlResultCallback<OperateConfig> callback) {
            this.callback = callback;

            OperateSdk.getExecutor().submit(this);
        }

        public final void postError(final AlResult<?> result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rewraps the failure as an AlResult of OperateConfig so the typed callback
                    // can take it.
                    callback.onResult(new AlResult<OperateConfig>(result));
                }
            });
        }

        public final void postSuccess() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new AlResult<>(AlResult.OK, config));
                }
            });
        }

        @Override
        public void run() {
            ChainedMap params = AppComponents.getInstance().getCommonParams();

            // Fetches only when nothing is cached; a failed run leaves config null, so the next
            // run tries the request again.
            if (config == null) {
                network.addBodyParams(params);

                AlResult<OperateConfig> result = network.execute(OperateConfig.class);
                if (!result.success()) {
                    // The failure is reported and then posted, and the return keeps postSuccess
                    // from running with a null config.
                    reportFailure(params, result);
                    postError(result);
                    return;
                }

                config = result.data();
            }

            postSuccess();
        }

        public final void reportFailure(Map<String, String> headers, AlResult<?> result) {
            // Null results and network errors are not reported; only other failures reach
            // ErrorReporter, tagged with the request params.
            if (result == null || result.isNetworkError()) return;

            new ErrorReporter()
                    .setEvent("init.config")
                    .setParams(headers)
                    .setCode(result.code())
                    .setMessage(result.message())
                    .report();
        }

    }

    public ConfigLoader configLoader;

    public OperateConfig config;

    public long lastRetryTime;

    public void start(final Activity activity, final AlResultCallback<OperateConfig> callback) {
        // A fresh loader for each start, so any config cached by an earlier loader is dropped and
        // fetched again.
        configLoader = new ConfigLoader();

        load(activity, callback);
    }

    public final void load(final Activity activity, final AlResultCallback<OperateConfig> callback) {
        configLoader.load(new AlResultCallback<OperateConfig>() {
            @Override
            public void onResult(AlResult<OperateConfig> result) {
                // There are three outcomes: success stores the config and forwards it, a network
                // error offers retry or quit, and any other error offers only quit. The caller's
                // callback gets a failure only when the user picks quit.
                if (result.success()) {
                    config = result.data();

                    callback.onResult(result);
                } else if (result.isNetworkError()) {
                    showNetworkError(activity, callback, result);
                } else {
                    showQuitConfirm(activity, callback, result);
                }
            }
        });
    }

    public final void showNetworkError(final Activity activity, final AlResultCallback<OperateConfig> callback, final AlResult<?> result) {
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder();
        // Retry reloads through the same manager and loader, throttled by RetryClickListener.
        builder.setPositiveButtonRes(ResUtil.getStringResId("thee_ope_retry"),
                new RetryClickListener(ConfigManager.this, activity, callback));
        builder.setNegativeButtonRes(ResUtil.getStringResId("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Quit forwards the original failure to the caller; this handler does not dismiss
                // the dialog itself.
                callback.onResult(new AlResult<OperateConfig>(result));
            }
        });

        new NetworkErrorDialog(activity, builder).show();
    }

    public final void showQuitConfirm(Activity activity, final AlResultCallback<OperateConfig> callback, final AlResult<?> result) {
        // The server message becomes the title, and the single button both dismisses the dialog
        // and forwards the failure.
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setTitle(result.message())
                .setPositiveButtonRes(ResUtil.getStringResId("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onResult(new AlResult<OperateConfig>(result));
                    }
                });

        new ConfirmDialog(activity, builder).show();
    }

}
