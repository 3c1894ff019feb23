package com.valmeza.ifaa.utils;

import android.content.Context;

public class AuthenticatorUtils {

    /**
     * The parameter the IFAA SDK takes to create an authenticator: the calling app's package.
     */
    public static String getAuthenticatorParam(Context context) {
        return context.getPackageName();
    }
}
