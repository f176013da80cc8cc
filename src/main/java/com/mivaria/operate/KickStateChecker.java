/*
 * Periodic task that asks the server whether the logged-in user has been kicked. Each tick adds
 * the interval to elapsed, whether or not the app is in foreground, and once the threshold is
 * reached it runs checkKick, which posts both tokens to the oauth-check URL. The callback shows
 * CountdownDialog for the kick code and records the tokens as last checked when the code is 0.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.RequestBuilder;

import org.json.JSONObject;

public class KickStateChecker extends TimeMachine.IntervalTask {
    public static final int KICK_CODE = -904;

    public final HeartbeatReporter reporter;

    // 上次检测token的时间戳
    public long lastCheck;

    public String lastMajorToken;
    public String lastMinorToken;

    public final String oauthCheckUrl;

    public KickStateChecker(HeartbeatReporter reporter, long intervalMs) {
        super(intervalMs);

        this.oauthCheckUrl = ApiConfig.sdkApiUrl + "oauth-check";
        this.reporter = reporter;
    }

    @Override
    public void onTick(boolean foreground, long sinceStart, long sinceLastTick, long interval) {
        elapsed += interval;
        if (elapsed >= threshold) {
            // 超过阈值了
            elapsed -= threshold;

            // 再次校准时间
            long now = System.currentTimeMillis();
            // Same guard as the heartbeat task: with threshold 30, checks need 29000 ms between
            // them; otherwise elapsed restarts at 0.
            if (now - lastCheck >= (threshold - 1) * 1000) {
                checkKick();

                // lastCheck moves on as soon as the request is sent, not when it is answered.
                lastCheck = now;
            } else {
                elapsed = 0;
                Logger.logDebugFormat("======> kick state check condition: %s - %s < %s(secs)", now, lastCheck, threshold);
            }
        }
    }

    public final void checkKick() {
        if (!UserFacade.isLoggedIn()) return;

        final UserProvider userProvider = reporter.getSession().getUserProvider();
        final String majorToken = userProvider.getLoginInfo().getToken();
        final String minorToken = userProvider.getUserInfo().getToken();
        Logger.logDebugFormat("======> major token: %s, minor token: %s", majorToken, minorToken);
        // Skips the request while the SDK is not initialised or either token is empty.
        if (!TheeFacade.isSdkInited() || !StringUtils.allNotEmpty(new CharSequence[]{majorToken, minorToken})) return;
        if (!isTokenChanged(majorToken, minorToken)) return;

        sendOauthCheck(majorToken, minorToken);
    }

    /**
     * 两个token均与上次相同或均与上次不同时返回true.
     */
    public final boolean isTokenChanged(@NonNull String majorToken, @NonNull String minorToken) {
        // Before any successful check both last tokens are null, so both comparisons are false and
        // the check goes ahead.
        boolean b1 = majorToken.equals(lastMajorToken);
        boolean b2 = minorToken.equals(lastMinorToken);
        // Returns false only when exactly one token differs from the last checked pair, so that
        // case sends no request.
        return b1 && b2 || (!b1 && !b2);
    }

    public final void sendOauthCheck(final String majorToken, final String minorToken) {
        RequestBuilder.post().setUrl(oauthCheckUrl)
                .addHeader("MTOKEN", majorToken)
                .addBodyParams(reporter.getSession().getCommonParams().chain("token", minorToken))
                .executeAsync(JsonResponseParser.class, new AlResultCallback<JsonResponseParser>() {
                    @Override
                    public void onResult(AlResult<JsonResponseParser> result) {
                        int code = result.code();
                        if (code == KICK_CODE) { // 被踢下线
                            JSONObject e = result.data().getJson();
                            if (e != null) {
                                CountdownDialog.show(e);
                            }
                        } else if (code == 0) { //检测正常
                            // Only a 0 code updates the stored tokens; other codes leave them, so
                            // the same pair is checked again next time.
                            lastMajorToken = majorToken;
                            lastMinorToken = minorToken;
                        }
                    }
                });
    }
}
