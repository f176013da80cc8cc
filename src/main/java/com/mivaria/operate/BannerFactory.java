/*
 * Builds a queued anti-addiction banner: inflates the bubble layout into a QueuedTask, fills its
 * text with the notice content plus an optional link, then sets countdown, width and top margin.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.extension.index.UserCenterWindowHelper;

/**
 * Factory to create anti-addiction banner view.
 */
public class BannerFactory {
    public static QueuedTask createBannerView(Activity activity, Notice notice, AlResultCallback<String> customOnClick) {
        QueuedTask queuedTask = QueuedTask.create();
        View root = OperateSdk.inflateLayout(ResUtil.getLayoutResId("thee_ope_anti_banner_bubble"));
        queuedTask.setContentView(root);
        AlignTextView textView = root.findViewById(ResUtil.getIdResId("thee_ope_id_atv_content"));
        // Without the text view, the task is returned with only its content view set.
        if (textView != null) {
            textView.setOnALabelClick(customOnClick);
            ForumThreadInfo link = notice.link;
            // notice.link must be non-null; the customonclick: anchor is added only when both url
            // and name are non-empty.
            String str = StringUtils.allNotEmpty(link.url, link.name) ? notice.content + "  <a href='customonclick:" + link.url + "' style='color:#ffa92d'>" + link.name + "</a>" : notice.content;
            textView.applyText(str, ResUtil.getColorResId("thee_ope_color_ffffff"), 2.5F, 13);
            // finalTime is in seconds, so 5 becomes a 5000 ms countdown.
            queuedTask.setNegativeCountdown(notice.finalText, notice.finalTime * 1000L);
            // The top margin is 0 only in portrait at rotation 0; otherwise it is the navigation
            // bar height.
            queuedTask.setWidth(activity.getResources().getDimensionPixelOffset(ResUtil.getDimenResId("thee_ope_banner_width")))
                    .setTopMargin(TheeOperate.getOptions().isPortrait() && UserCenterWindowHelper.getRotation() == 0 ? 0 : NavigationBarUtils.getNavBarHeight(false, activity)).setDismissOnTouch(true);
        }
        return queuedTask;
    }
}
