/*
 * Attaches click listeners to views that are looked up by id inside a container; here that
 * container is the extension view container holding the privacy links.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewBinder {

    public static void bindExtendView(Activity activity, OneKeyAuthPageConfig.PrivacyLink[] privacyTextViews) {
        ViewGroup container = (ViewGroup) activity.findViewById(ResUtil.getIdResId("ct_account_extend_view_container"));
        bindClickItems(container, privacyTextViews);
    }

    /**
     * 给某个view里面的具体view绑定点击事件
     *
     * @param containerView 要查找点击事件的view
     * @param clickableItems  点击事件表{viewID,click}
     * @return 如果为false表示未绑定监听器
     */
    public static boolean bindClickItems(ViewGroup containerView, OneKeyAuthPageConfig.PrivacyLink[] clickableItems) {
        // Returns false only for a null container or a null or empty item array; items whose view
        // or listener is missing are skipped, and the result is still true.
        if (containerView == null || clickableItems == null || clickableItems.length <= 0) {
            return false;
        }
        for (OneKeyAuthPageConfig.PrivacyLink item : clickableItems) {
            // item.position is used as the view id.
            View view = containerView.findViewById(item.position);
            if (view != null && item.listener != null) {
                // The view is also made focusable, so the link can be reached without touch.
                view.setFocusable(true);
                view.setClickable(true);
                view.setOnClickListener(item.listener);
            }
        }
        return true;
    }

}
