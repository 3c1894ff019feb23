/*
 * Keeps the cloud credentials and IFAA tokens in one private preferences file. Tokens are stored
 * per auth type: the key is the token prefix followed by the base info's auth type value, so each
 * type keeps its own token. An instance built from a Context alone has no base info and uses a
 * single key, the bare prefix. Writes use apply, which updates the in-memory values at once and
 * writes to disk in the background.
 */
package com.valmeza.ifaa.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmeza.ifaa.IFAABaseInfo;

/**
 * Stores the cloud appId/appSecret and, per auth type, the IFAA token.
 */
public class IfaaSharedPreferences {

    private static final String NAME = "ifaa_preferences";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_SECRET = "appSecret";
    private static final String KEY_TOKEN = "ifaaToken_";

    private final SharedPreferences sp;
    private IFAABaseInfo baseInfo;

    public IfaaSharedPreferences(Context context) {
        // The application context is used, so the instance does not keep the caller's Activity.
        this.sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public IfaaSharedPreferences(IFAABaseInfo baseInfo) {
        this(baseInfo.getContext());
        this.baseInfo = baseInfo;
    }

    /**
     * The token of the base info's current auth type.
     */
    public String getIfaaToken() {
        return sp.getString(tokenKey(), null);
    }

    /**
     * null removes the token.
     */
    public void saveIfaaToken(String token) {
        sp.edit().putString(tokenKey(), token).apply();
    }

    private String tokenKey() {
        // For example, an auth type whose value is 1 gives the key ifaaToken_1.
        return KEY_TOKEN + (baseInfo == null ? "" : baseInfo.getAuthType().getValue());
    }

    public String getAppId() {
        return sp.getString(KEY_APP_ID, null);
    }

    public String getAppSecret() {
        return sp.getString(KEY_APP_SECRET, null);
    }

    public void saveAppData(String appId, String appSecret) {
        sp.edit().putString(KEY_APP_ID, appId).putString(KEY_APP_SECRET, appSecret).apply();
    }
}
