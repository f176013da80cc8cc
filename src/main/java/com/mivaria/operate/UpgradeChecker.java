/*
 * Asks the server whether a newer version exists, either blocking through checkUpgrade or
 * asynchronously through requestUpgrade. The asynchronous path hands codes 0 and -101 to the
 * caller and shows a retry dialog for any other code. In that dialog, retry repeats the request
 * with the same callback and cancel reports -101.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.network.RequestBuilder;

public class UpgradeChecker {

    public static final String UPGRADE_PATH = ApiConfig.sdkApiUrl + "check-upgrade";

    /**
     * 检查更新
     */
    public static AlResult<UpgradeModel> checkUpgrade(String sourceDir, String sourceMd5, String filesDir) {
        // Runs on the calling thread through execute. On failure an empty model comes back without
        // source details or prepared files. On success the model gets the source dir and MD5 and
        // prepares files under filesDir. Either way the result's code and message are copied onto
        // the model.
        ChainedMap params = AppComponents.getInstance().getCommonParams();
        params.put("versioncode", String.valueOf(PackageUtils.getAppVersionCode()));
        AlResult<UpgradeModel> result = RequestBuilder.post()
                .setUrl(UPGRADE_PATH)
                .addBodyParams(params)
                .execute(UpgradeModel.class);
        UpgradeModel model;
        if (!result.success()) {
            model = new UpgradeModel();
        } else {
            model = result.data();
            model.setSourceDir(sourceDir).setSourceMd5(sourceMd5).prepareFiles(filesDir);
        }
        return new AlResult<>(result, model.setCode(result.code()).setMessage(result.message()));
    }

    public UpgradeChecker() {
    }

    public void requestUpgrade(AlResultCallback<UpgradeModel> callback) {
        ChainedMap params = AppComponents.getInstance().getCommonParams();
        params.put("versioncode", String.valueOf(PackageUtils.getAppVersionCode()));
        RequestBuilder.post()
                .setUrl(UPGRADE_PATH)
                .addBodyParams(params)
                .executeAsync(UpgradeModel.class, new AlResultCallback<UpgradeModel>() {
                    @Override
                    public void onResult(AlResult<UpgradeModel> result) {
                        int code = result.code();
                        // -101 matches the code that the error dialog's cancel path reports. A
                        // failed result with either code still reaches the caller, carrying an
                        // empty model.
                        if (code == 0 || code == -101) {
                            UpgradeModel model = result.success() ? result.data() : new UpgradeModel();
                            model.setResult(result);
                            callback.onResult(new AlResult<>(result, model));
                        } else {
                            showUpgradeError(result, callback);
                        }
                    }
                });
    }

    public final void showUpgradeError(AlResult<UpgradeModel> result, AlResultCallback<UpgradeModel> callback) {
        Activity activity = AppComponents.getInstance().getCurrentActivity();
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setTitleRes(ResUtil.getStringResId("thee_ope_upd_check_error"))
                .setPositiveButtonRes(ResUtil.getStringResId("thee_action_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retry sends a new request with the same callback, so the dialog can
                        // appear again after each further failure.
                        requestUpgrade(callback);
                    }
                });
        // With no data or a vip model the negative button gets empty text; otherwise it is
        // labelled cancel.
        String cancelText = (result.data() == null || result.data().vip) ? "" : ResUtil.getStringById(ResUtil.getStringResId("thee_action_cancel"));
        new ConfirmDialog(activity, builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel reports success with code -101 and null data, unlike the request path,
                // which always supplies a model.
                callback.onResult(new AlResult<UpgradeModel>(-101, true, null));
            }
        }), result.message()).show();
    }

}
