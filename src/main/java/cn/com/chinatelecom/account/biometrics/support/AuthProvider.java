/*
 * Detects which biometric method a device offers, prepares it, and reports the device flags behind
 * that choice.
 */
package cn.com.chinatelecom.account.biometrics.support;

import android.content.Context;

import org.json.JSONObject;

public interface AuthProvider {

    int resolveAuthType(Context context, boolean showOneKey);

    AuthResult initAuth(final Context context, int authType);

    JSONObject collectSupportInfo(Context context);

}
