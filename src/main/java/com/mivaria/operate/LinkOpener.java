/*
 * Opens a link from an activity. A link starting with "copy:" has every "copy:" removed and the
 * remaining text copied to the clipboard, followed by a toast. Any other link starts an
 * HtmlFragment inside OperateActivity.
 */
package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * 打开链接；以 copy: 开头时复制其后的文本
 */

public class LinkOpener {

    public static void open(Activity activity, String link) {
        if (link.startsWith("copy:")) {
            ClipboardHelper.copyText(link.replace("copy:", ""));
            ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_account_copy_success"));
            return;
        }
        String customTitle = null;
        final String flag = "&android-custom-title=";
        if (link.contains(flag)) {
            // Everything from the flag to the end becomes the title; for example
            // "a?x=1&android-custom-title=Help" gives "Help", and the entry URL then drops
            // "&android-custom-title=Help".
            customTitle = link.substring(link.indexOf(flag)).replace(flag, "");
        }
        // 无自定义标题时导航参数为 1，否则为 0
        HtmlFragment.Builder builder = HtmlFragment.newBuilder()
                .setFragmentClass(HtmlFragment.class)
                .setNavigation(customTitle == null ? 1 : 0)
                .setTitle(customTitle)
                .setEntryUrl(customTitle == null ? link : link.replace(flag + customTitle, ""))
        ;
        builder.start(activity, OperateActivity.class);
    }

}
