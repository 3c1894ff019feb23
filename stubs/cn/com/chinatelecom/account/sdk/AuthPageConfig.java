// Stand-in for the operator account SDK's login page config: layouts, view ids, texts and icons.
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {

    private int biomAuthActivityLayoutId;
    private int[] biomAuthActivityViewIds;
    private String authAppName;
    private String fingerprintTitle;
    private int fingerprintIcon;
    private String fingerprintText;
    private String faceTitle;
    private int faceIcon;
    private String faceText;
    private int privacyDialogLayoutId;
    private int[] privacyDialogViewIds;
    private int webviewActivityLayoutId;
    private int[] webviewActivityViewIds;
    private int enterAnim;
    private int exitAnim;

    public int getBiomAuthActivityLayoutId() {
        return biomAuthActivityLayoutId;
    }

    /**
     * back, title, masked number, brand, login icon, login text, other way, privacy checkbox,
     * privacy text.
     */
    public int[] getBiomAuthActivityViewIds() {
        return biomAuthActivityViewIds;
    }

    public String getAuthAppName() {
        return authAppName;
    }

    public String getFingerprintTitle() {
        return fingerprintTitle;
    }

    public int getFingerprintIcon() {
        return fingerprintIcon;
    }

    public String getFingerprintText() {
        return fingerprintText;
    }

    public String getFaceTitle() {
        return faceTitle;
    }

    public int getFaceIcon() {
        return faceIcon;
    }

    public String getFaceText() {
        return faceText;
    }

    public int getPrivacyDialogLayoutId() {
        return privacyDialogLayoutId;
    }

    /**
     * privacy text, cancel, confirm.
     */
    public int[] getPrivacyDialogViewIds() {
        return privacyDialogViewIds;
    }

    public int getWebviewActivityLayoutId() {
        return webviewActivityLayoutId;
    }

    /**
     * go back, progress bar, web view.
     */
    public int[] getWebviewActivityViewIds() {
        return webviewActivityViewIds;
    }

    public boolean hasTransitionAnim() {
        return enterAnim != 0 || exitAnim != 0;
    }

    public int getEnterAnim() {
        return enterAnim;
    }

    public int getExitAnim() {
        return exitAnim;
    }

    public static class Builder {

        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setBiomAuthActivityLayoutId(int layoutId) {
            config.biomAuthActivityLayoutId = layoutId;
            return this;
        }

        public Builder setBiomAuthActivityViewIds(int back, int title, int desensPhone, int brand, int loginIcon,
                                                  int loginText, int otherWay, int privacyCheckbox, int privacyText) {
            config.biomAuthActivityViewIds = new int[]{back, title, desensPhone, brand, loginIcon,
                    loginText, otherWay, privacyCheckbox, privacyText};
            return this;
        }

        public Builder setBiomDialogTitle(String title) {
            config.authAppName = title;
            return this;
        }

        public Builder setFingerprintAuth(String title, int iconId, String text) {
            config.fingerprintTitle = title;
            config.fingerprintIcon = iconId;
            config.fingerprintText = text;
            return this;
        }

        public Builder setFaceAuth(String title, int iconId, String text) {
            config.faceTitle = title;
            config.faceIcon = iconId;
            config.faceText = text;
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            config.privacyDialogLayoutId = layoutId;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            config.privacyDialogViewIds = new int[]{privacy, cancel, confirm};
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            config.webviewActivityLayoutId = layoutId;
            return this;
        }

        public Builder setWebviewActivityViewIds(int goBack, int progressBar, int webView) {
            config.webviewActivityViewIds = new int[]{goBack, progressBar, webView};
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
