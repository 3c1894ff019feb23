/*
 * Parses the cloud init reply into code, msg and data, keeping data as raw JSON text so it can be
 * parsed a second time.
 */
package com.valmeza.mno.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud init reply; data holds appId and appSecret as JSON text.
 */
public class InitResponse {

    private String code;
    private String msg;
    private String data;

    /**
     * Returns null for null or unreadable input.
     */
    public static InitResponse fromJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            InitResponse response = new InitResponse();
            // code is required: getString throws when it is missing, and the catch then turns the
            // whole reply into null.
            response.code = json.getString("code");
            // When msg is absent, optString gives an empty string, not null.
            response.msg = json.optString("msg");
            Object data = json.opt("data");
            // A nested object is kept as its JSON text, and a string value is kept as it is.
            response.data = data == null ? null : data.toString();
            return response;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
