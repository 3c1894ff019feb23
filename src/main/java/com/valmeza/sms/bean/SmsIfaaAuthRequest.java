/*
 * Holds an IFAA message and an optional request id, and writes both as JSON.
 */
package com.valmeza.sms.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SMS flow's wrapper around an encrypted IFAA request.
 */
public class SmsIfaaAuthRequest {

    private String ifaaMsg;
    private String requestId;

    public void setIfaaMsg(String ifaaMsg) {
        this.ifaaMsg = ifaaMsg;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String toJson() {
        try {
            // put drops the key when ifaaMsg is null, and putOpt skips a null requestId, so either
            // key may be missing.
            return new JSONObject().put("ifaaMsg", ifaaMsg).putOpt("requestId", requestId).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
