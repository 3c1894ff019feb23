package com.valmeza.ifaa.bean;

import com.valmeza.ifaa.utils.JsonUtil;

import org.json.JSONException;

/**
 * The IFAA server's reply. code "0000" is success; msg carries the TEE message in Base64.
 */
public class IFAAResponse {

    private String code;
    private String msg;
    private String action;
    private String token;
    private String syncResponse;
    private String unRegMsg;

    /**
     * Returns null for null or unreadable input.
     */
    public static IFAAResponse fromJson(String json) {
        try {
            return JsonUtil.fromJson(json, IFAAResponse.class);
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

    public String getAction() {
        return action;
    }

    public String getToken() {
        return token;
    }

    public String getSyncResponse() {
        return syncResponse;
    }

    public String getUnRegMsg() {
        return unRegMsg;
    }
}
