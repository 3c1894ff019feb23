// Stand-in for the IFAA SDK / device: the SDK's entry point, handing out authenticators of the simulated
// device (StandInDevice) and its auth data.
package com.ifaa.sdk.api;

import android.content.Context;

import com.ifaa.sdk.auth.IAuthenticator;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorManager {

    private static Context appContext;

    /** Always gives an authenticator; isSupported() tells whether the device has that type. */
    public static IAuthenticator create(Context context, int authType, String param) {
        return new Authenticator(context != null ? context : appContext, authType);
    }

    public static boolean isSupportIFAA(Context context, int type) {
        return (StandInDevice.supportedTypes & type) != 0;
    }

    public static void aidlInit(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static String getAuthData(Context context, String param) {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", StandInDevice.deviceId);
            json.put("supportedTypes", StandInDevice.supportedTypes);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
