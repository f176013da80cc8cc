/*
 * Describes privacy agreement text, given either as a string or as a string resource id, together
 * with styled spans and links inside it. PrivacySpan holds span text and a color, and PrivacyLink
 * adds a URL. OperatorPrivacyLink works out its text and URL from the current MNC value on each
 * call. getPrivacyErrorCode checks whether the spans include an operator link.
 */
package com.mivaria.operate;

import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.mivaria.operate.account.onekey.main.MNC;

public class PrivacyText {

    public String text;
    public int textResId;
    /**
     * Starts empty, and an explicit null varargs array keeps it empty, so getSpans returns a
     * non-null array unless this public field is reassigned.
     */
    public PrivacySpan[] spans = new PrivacySpan[0];

    public PrivacyText(String text, PrivacySpan... spans) {
        this.text = text;
        if (spans != null) this.spans = spans;
    }

    public PrivacyText(@StringRes int textResId, PrivacySpan... spans) {
        this.textResId = textResId;
        if (spans != null) this.spans = spans;
    }

    private static String formatString(int resId, Object... args) {
        return ResUtil.formatStringById(resId, args);
    }

    /**
     * Zero means no color and is returned unchanged; any other value is looked up as a color
     * resource and its resolved color is returned.
     */
    private static int resolveColor(int colorRes) {
        return colorRes == 0 ? 0 : ResUtil.getColorById(colorRes);
    }

    public static class PrivacySpan {

        public final String text;
        /**
         * The string constructor stores colorRes exactly as given, while the resource constructor
         * stores the resolved color value.
         */
        public final int colorRes;

        public PrivacySpan(String text, int colorRes) {
            this.text = text;
            this.colorRes = colorRes;
        }

        public PrivacySpan(@StringRes int textResId, @ColorRes int colorRes) {
            this.text = formatString(textResId);
            this.colorRes = resolveColor(colorRes);
        }

        public String getText() {
            return text;
        }

        public int getColorRes() {
            return colorRes;
        }

    }

    public static class PrivacyLink extends PrivacySpan {

        public final String url;

        public PrivacyLink(String text, int colorRes, String url) {
            super(text, colorRes);
            this.url = url;
        }

        public PrivacyLink(@StringRes int textResId, @ColorRes int colorRes, @StringRes int urlResId) {
            super(textResId, colorRes);
            this.url = formatString(urlResId);
        }

        @NonNull
        @Override
        public String toString() {
            return "Privacy{name='" + text + '\'' + ", url='" + url + '\'' + '}';
        }

        public String getUrl() {
            return url;
        }

    }

    public static class OperatorPrivacyLink extends PrivacyLink {

        /**
         * Passes empty text and URL to the parent, so those fields stay empty; callers must use
         * getText and getUrl, which read MNC.current() on each call.
         */
        public OperatorPrivacyLink(@ColorRes int colorRes) {
            super("", resolveColor(colorRes), "");
        }

        @Override
        public String getText() {
            return formatString(ResUtil.getStringResId("ct_account_fmt_link_privacy_span"), formatString(MNC.current().displayName()));
        }

        @Override
        public String getUrl() {
            return formatString(MNC.current().privacyProtocol());
        }

    }

    public String getText() {
        return text;
    }

    public int getTextResId() {
        return textResId;
    }

    public PrivacySpan[] getSpans() {
        return spans;
    }

    /**
     * Returns 0 when there are no spans or at least one of them is an OperatorPrivacyLink, and
     * otherwise a string resource id for the error. Spans [PrivacyLink] give the error id, while
     * [PrivacyLink, OperatorPrivacyLink] give 0.
     */
    public final int getPrivacyErrorCode() {
        if (spans.length == 0) {
            return 0;
        }
        boolean has = false;
        for (PrivacySpan privacySpan : spans) {
            if (privacySpan instanceof OperatorPrivacyLink) {
                has = true;
                break;
            }
        }
        if (has) {
            return 0;
        } else {
            return ResUtil.getStringResId("thee_login_error_no_operator_privacy");
        }
    }

}
