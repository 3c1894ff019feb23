// Stand-in for the operator account SDK's config helper: agreement URLs and the app's name.
package cn.com.chinatelecom.account.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ConfigUtils {

    private static final String AGREEMENT_HOST = "https://agreement.invalid/";

    public static String getCtProtocolUrl() {
        return AGREEMENT_HOST + "ct.html";
    }

    public static String getCmProtocolUrl() {
        return AGREEMENT_HOST + "cm.html";
    }

    public static String getCuProtocolUrl() {
        return AGREEMENT_HOST + "cu.html";
    }

    /**
     * The app's label as the package manager shows it.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
