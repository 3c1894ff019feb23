/*
 * Collects the app id, access code, auth code and IFAA message a login returns; it is filled
 * through the nested Builder and written out with toJson.
 */
package com.valmeza.mno.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a successful login hands the caller, for its server to exchange for the phone number.
 */
public class AuthRequest {

    private String appId;
    private String accessCode;
    private String authCode;
    private String ifaaMsg;

    /**
     * The JSON is built by hand. Android's JSONObject.put removes the key when the value is null,
     * so unset fields are absent from the text.
     */
    public String toJson() throws JSONException {
        return new JSONObject()
                .put("appId", appId)
                .put("accessCode", accessCode)
                .put("authCode", authCode)
                .put("ifaaMsg", ifaaMsg)
                .toString();
    }

    public static class Builder {
        private final AuthRequest request = new AuthRequest();

        public Builder setAppId(String appId) {
            request.appId = appId;
            return this;
        }

        public Builder setAccessCode(String accessCode) {
            request.accessCode = accessCode;
            return this;
        }

        public Builder setAuthCode(String authCode) {
            request.authCode = authCode;
            return this;
        }

        public Builder setIfaaMsg(String ifaaMsg) {
            request.ifaaMsg = ifaaMsg;
            return this;
        }

        /**
         * build returns the same instance the setters wrote to, so a setter called after build
         * still changes the returned request.
         */
        public AuthRequest build() {
            return request;
        }
    }
}
