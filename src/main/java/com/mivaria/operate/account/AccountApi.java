/*
 * Wraps the platform's passport, user-info and label endpoints, one method per endpoint. Each
 * method builds a parameter map, sends it through RequestBuilder asynchronously and passes the
 * parsed entity straight to the caller's callback. SMS sending and the five login calls identify
 * the game with game_key from TheeOperate options. Calls made after login carry the platform token
 * in the MTOKEN header instead. The label lookup starts from the shared common parameters. No
 * state is kept between calls, so results and errors arrive only through the callbacks.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.ApiConfig;
import com.mivaria.operate.ApiResponse;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.CreatedAccountEntity;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.SmsConfig;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号 API 调用。
 */
public class AccountApi {

    /**
     * These URLs are static finals, so the base address is read once when the class initialises.
     * The passport calls share the v2.0 prefix, while client-login uses v1.0 and user-detail sits
     * under udb/info.
     */
    public static final String smsSendUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/sms-send";
    public static final String smsLoginUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/sms-login";
    public static final String clientGrantUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/client-grant";
    public static final String passwordLoginUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/password-login";
    public static final String onekeyLoginUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/onekey-login";
    public static final String gameAccountsUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/game-accounts";
    public static final String userDetailUrl = ApiConfig.platformApiUrl + ("udb/info/sdk/v2.0/user-detail");
    public static final String gameLoginUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/game-login";
    public static final String gameCreateUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/game-create";
    public static final String clientLoginUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v1.0/client-login";
    public static final String gameSetDefaultUrl = ApiConfig.platformApiUrl + "udb/passport/sdk/v2.0/game-setDefault";
    /**
     * Resolved against ApiConfig.sdkApiUrl rather than the platform base used by the URLs above.
     */
    public static final String labelUrl = ApiConfig.sdkApiUrl + "label-single";

    /**
     * The SmsConfig result carries the countdown and the conflict account fields that
     * AccountController.submitAccountBinding reads for its two response codes.
     */
    public void sendSms(String mobile, final AlResultCallback<SmsConfig> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("game_key", TheeOperate.getOptions().getGameId());
        params.put("mobile", mobile);

        RequestBuilder.post().setUrl(smsSendUrl).addBodyParams(params)
                .executeAsync(SmsConfig.class, callback);
    }

    /**
     * Mobile and code are sent exactly as given; callers trim them first. The LoginEntity returned
     * holds the token later passed to getUserDetail.
     */
    public void smsLogin(String mobile, String code, final AlResultCallback<LoginEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("game_key", TheeOperate.getOptions().getGameId());
        params.put("mobile", mobile);
        params.put("code", code);

        RequestBuilder.post().setUrl(smsLoginUrl).addBodyParams(params)
                .executeAsync(LoginEntity.class, callback);
    }

    /**
     * The account is sent under the key username, not account.
     */
    public void passwordLogin(String account, String password, final AlResultCallback<LoginEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("game_key", TheeOperate.getOptions().getGameId());
        params.put("username", account);
        params.put("password", password);
        RequestBuilder.post().setUrl(passwordLoginUrl).addBodyParams(params)
                .executeAsync(LoginEntity.class, callback);
    }

    /**
     * Sends the same three fields as onekeyLogin; only the endpoint differs.
     */
    public void clientGrantLogin(String uid, String accessToken, final AlResultCallback<LoginEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("game_key", TheeOperate.getOptions().getGameId());
        params.put("uid", uid);
        params.put("access_token", accessToken);

        RequestBuilder.post().setUrl(clientGrantUrl).addBodyParams(params)
                .executeAsync(LoginEntity.class, callback);
    }

    public void onekeyLogin(String uid, String accessToken, final AlResultCallback<LoginEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("game_key", TheeOperate.getOptions().getGameId());
        params.put("uid", uid);
        params.put("access_token", accessToken);

        RequestBuilder.post().setUrl(onekeyLoginUrl).addBodyParams(params)
                .executeAsync(LoginEntity.class, callback);
    }

    /**
     * Adds a fixed way value next to the code and posts to the v1.0 client-login endpoint.
     */
    public void clientLogin(String code, final AlResultCallback<LoginEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("game_key", TheeOperate.getOptions().getGameId());
        params.put("way", "1");
        params.put("code", code);
        RequestBuilder.post().addBodyParams(params).setUrl(clientLoginUrl)
                .executeAsync(LoginEntity.class, callback);
    }

    /**
     * 查询游戏账号
     */
    public void queryGameAccounts(String token, final AlResultCallback<AccountsEntity> callback) {
        // The token is sent twice: as the MTOKEN header and as an MTOKEN parameter of this GET
        // request.
        Map<String, String> params = new HashMap<>();
        params.put("MTOKEN", token);

        RequestBuilder.get().addHeader("MTOKEN", token)
                .setUrl(gameAccountsUrl).addBodyParams(params)
                .executeAsync(AccountsEntity.class, callback);
    }

    /**
     * 查询平台用户详情
     */
    public void getUserDetail(String token, final AlResultCallback<PlatformUserInfoEntity> callback) {
        // Sends no parameters; the MTOKEN header alone selects whose details come back.
        RequestBuilder.get().addHeader("MTOKEN", token).setUrl(userDetailUrl)
                .executeAsync(PlatformUserInfoEntity.class, callback);
    }

    /**
     * 游戏登录
     */
    public void gameLogin(String token, String account, final AlResultCallback<UserInfoEntity> callback) {

        // Only the chosen game account goes in the body; the header token ties it to the platform
        // user.
        Map<String, String> params = new HashMap<>();
        params.put("account", account);

        RequestBuilder.post().addHeader("MTOKEN", token).setUrl(gameLoginUrl)
                .addBodyParams(params).executeAsync(UserInfoEntity.class, callback);
    }

    /**
     * 游戏新建账号
     */
    public void createGameAccount(String token, final AlResultCallback<CreatedAccountEntity> callback) {
        // Sends no body. The CreatedAccountEntity result holds the new account string that
        // AccountController.createAccount reads.
        RequestBuilder.post().addHeader("MTOKEN", token).setUrl(gameCreateUrl)
                .executeAsync(CreatedAccountEntity.class, callback);
    }

    public void getAccountTips(final AlResultCallback<AccountTipsEntity> callback) {
        // key is added to the map returned by getCommonParams, so the request carries the common
        // fields plus the label key.
        ChainedMap params = AppComponents.getInstance().getCommonParams();
        params.put("key", "sdk_popup_maxsub");
        RequestBuilder.post().setUrl(labelUrl).addBodyParams(params)
                .executeAsync(AccountTipsEntity.class, callback);
    }

    /**
     * 设置游戏首选帐号
     */
    public void setDefaultAccount(String token, String accountId, boolean cancel, final AlResultCallback<ApiResponse> callback) {
        ChainedMap params = AppComponents.getInstance().getCommonParams();
        params.put("accountId", accountId);
        // The action field is present only when cancelling; a plain set request sends accountId
        // alone.
        if (cancel) {
            params.put("action", "cancel");
        }
        // executeAsync is called without an entity class, matching the ApiResponse type of the
        // callback.
        RequestBuilder.post().addHeader("MTOKEN", token).setUrl(gameSetDefaultUrl)
                .addBodyParams(params).executeAsync(callback);
    }
}
