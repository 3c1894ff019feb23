// Stand-in for the operator account SDK's page config holder: the config of the login page in use.
package cn.com.chinatelecom.account.sdk.internal;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;

public class PageConfigManager {

    private static final PageConfigManager INSTANCE = new PageConfigManager();

    private volatile AuthPageConfig config;

    public static PageConfigManager getInstance() {
        return INSTANCE;
    }

    public void setConfig(AuthPageConfig config) {
        this.config = config;
    }

    public AuthPageConfig getConfig() {
        return config;
    }
}
