/*
 * Drops repeat clicks on the same view within two seconds and forwards all other clicks to
 * onDebouncedClick.
 */
package com.mivaria.operate;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    public static final int CLICK_INTERVAL_MS = 2000; // 2秒间隔

    /**
     * Static, so every instance writes it, but the check uses the per-instance lastViewClickTime.
     */
    public static long lastClickTime = 0;

    public View lastView; // 记录上次点击的View（区分不同按钮）

    private long lastViewClickTime = 0; // per-instance time of the last click on lastView

    @Override
    public void onClick(View view) {
        // 如果当前点击是同一个View，且间隔小于2秒，则忽略
        if (lastView == view && SystemClock.elapsedRealtime() - lastViewClickTime < CLICK_INTERVAL_MS) {
            // Ignored clicks don't move the window: clicks on view A at 1000, 2500 and 3100 ms
            // pass, drop (1500 < 2000) and pass (2100). A click on a different view always passes
            // and restarts the window.
            return;
        }

        // 更新状态并执行业务逻辑
        lastView = view;
        lastClickTime = SystemClock.elapsedRealtime();
        lastViewClickTime = lastClickTime;
        onDebouncedClick(view);
    }

    // 子类实现此方法替代onClick
    public abstract void onDebouncedClick(View v);

}
