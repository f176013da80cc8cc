package com.mivaria.operate;

import java.util.Map;

/**
 * What the anti-addiction heartbeat and its popups report to the watch (VerifyInfo). The maps are
 * the answer's popups by key, handed on so a button can open the next one.
 */
public interface StatusListener {

    /**
     * Called each step by the poller; true while the game is not in front.
     */
    void onVisibilityChanged(boolean visible);

    void showBubble(Notice bubble, Map<String, Object> extras);

    void showPopup(AgaPopupConfig popup, Map<String, Object> extras);

    void showBanner(AuthUiConfig cfg, Map<String, Object> extras);

    void showFloat(PopupConfig popup, Map<String, Object> extras);

    void showNotice(PopupResponse top, Map<String, Object> extras);

    void dismissAll();

    void scheduleBubble(AgaPopupConfig popup, Map<String, Object> extras, ConfigResponse.CountdownConfig countdown, int interval);

    void cancelPending();

    void setExtras(Map<String, Object> map);

    void stop();

    void setAdEnabled(boolean enabled);

    int getCountdown();

    void resetTotal();
}
