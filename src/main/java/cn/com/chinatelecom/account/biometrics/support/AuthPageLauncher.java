/*
 * Holds the biometric page config in a static field and starts or closes BiomAuthActivity; the
 * config set before a launch supplies the transition animations here and the app name IFAA shows.
 */
package cn.com.chinatelecom.account.biometrics.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.com.chinatelecom.account.biometrics.ui.BiomAuthActivity;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;

public class AuthPageLauncher {
    private static AuthPageConfig config;

    public synchronized static AuthPageConfig getConfig() {
        return config;
    }

    public static void startAuthActivity(Context context, int authType) {
        try {
            Intent intent = new Intent();
            // The activity is addressed by class name within the host package and receives the
            // chosen authType as an int extra.
            intent.setClassName(context.getPackageName(), "cn.com.chinatelecom.account.biometrics.ui.BiomAuthActivity");
            intent.putExtra("authType", authType);
            // A non-Activity context has no task to join, so the launch needs a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            if (config != null) {
                // Animations apply only when a config is present, it asks for them, and the caller
                // is an Activity.
                if(config.hasTransitionAnim()) {
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.overridePendingTransition(config.getEnterAnim(), config.getExitAnim());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized static void setConfig(AuthPageConfig config) {
        AuthPageLauncher.config = config;
    }

    public static void finishActivity() {
        // Does nothing when no page instance exists.
        BiomAuthActivity activity = BiomAuthActivity.getInstance();
        if (activity != null) {
            activity.finishAuth();
        }
    }
}
