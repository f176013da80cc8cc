/*
 * Stand-in for China Telecom's one-key sign-in SDK (outside code that no registry serves), with only
 * the members the SDK calls. It is a sign-in service stand-in: see CtAuth for what it answers.
 */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    public int authActivityLayoutId;
    public int[] authActivityViewIds;

    public static class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        /** The page's layout. */
        public Builder setAuthActivityLayoutId(int id) {
            config.authActivityLayoutId = id;
            return this;
        }

        /** Return, masked number, brand, login button, loading, login text, other way, checkbox, privacy text. */
        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton, int loading,
                                              int loginText, int otherWay, int checkbox, int privacyText) {
            config.authActivityViewIds = new int[]{navReturn, phone, brand, loginButton, loading, loginText, otherWay,
                    checkbox, privacyText};
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int id) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int id) {
            return this;
        }

        public Builder setWebviewActivityViewIds(int navReturn, int progressBar, int webView) {
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
