/*
 * Captures the app's package name and display label when constructed, and offers them either as
 * JSON text or as a form body for the cloud init post.
 */
package com.valmeza.mno.bean;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Cloud init request: the app's package name and name.
 */
public class InitRequest {

    private final String packageName;
    private final String appName;

    public InitRequest(Context context) {
        this.packageName = context.getPackageName();
        // loadLabel returns a CharSequence taken from the manifest label; String.valueOf turns it
        // into text.
        this.appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String toJson() {
        try {
            return new JSONObject().put("packageName", packageName).put("appName", appName).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public FormBody toFromBody() {
        return new FormBody.Builder().add("packageName", packageName).add("appName", appName).build();
    }
}
