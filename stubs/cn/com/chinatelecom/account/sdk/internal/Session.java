// Stand-in for the operator account SDK's pre-login session: result, ids and data of a session JSON.
package cn.com.chinatelecom.account.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    private final String response;
    private final int result;
    private final JSONObject data;

    Session(String response) {
        this.response = response;
        int code = -1;
        JSONObject d = null;
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                code = json.optInt("result", -1);
                d = json.optJSONObject("data");
            } catch (JSONException e) {
                code = -1;
            }
        }
        this.result = code;
        this.data = d;
    }

    public int getResult() {
        return result;
    }

    public String getResponse() {
        return response;
    }

    public String getSessionId() {
        return dataString("sessionId");
    }

    public String getSessionKey() {
        return dataString("sessionKey");
    }

    public String getAuthCode() {
        return dataString("authCode");
    }

    /**
     * The data object as JSON text, or null when the session has none.
     */
    public String getAuthData() {
        return data == null ? null : data.toString();
    }

    public String getOperator() {
        return dataString("operator");
    }

    public String getNumber() {
        return dataString("number");
    }

    private String dataString(String name) {
        if (data == null || data.isNull(name)) {
            return null;
        }
        return data.optString(name, null);
    }
}
