/*
 * Stand-in for China Telecom's one-key sign-in SDK (outside code that no registry serves), with only
 * the members the SDK calls. It is a sign-in service stand-in: see CtAuth for what it answers.
 */
package cn.com.chinatelecom.account.sdk;

import android.text.SpannableStringBuilder;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class AuthViewConfig {
    public int logoViewId;
    public int logoDrawable;
    public int privacyTextViewId;
    public SpannableStringBuilder privacyText;
    public List<Integer> clickViewIds = new ArrayList<>();
    public OnViewClickListener clickListener;

    public static class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        public Builder setLogoView(int id, int drawable, int width, int height, boolean hidden, int offsetY) {
            config.logoViewId = id;
            config.logoDrawable = drawable;
            return this;
        }

        public Builder setPrivacyTextView(int id, SpannableStringBuilder text) {
            config.privacyTextViewId = id;
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            return this;
        }

        /** The views whose clicks go to the listener instead of the page. */
        public Builder setViewClickListener(List<Integer> viewIds, OnViewClickListener listener) {
            config.clickViewIds = viewIds;
            config.clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}
