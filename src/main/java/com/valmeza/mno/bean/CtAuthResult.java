package com.valmeza.mno.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result of the biometric login SDK: {"result":0,"msg":..,"data":{..},"ifaaMsg":..}.
 */
public class CtAuthResult {

    private JSONObject json;

    private CtAuthResult(JSONObject json) {
        this.json = json;
    }

    /**
     * Never null: unreadable text gives result -1 with the text as msg.
     */
    public static CtAuthResult fromJson(String text) {
        try {
            return new CtAuthResult(new JSONObject(text));
        } catch (JSONException | NullPointerException e) {
            JSONObject error = new JSONObject();
            try {
                error.put("result", -1).put("msg", text);
            } catch (JSONException ignored) {
            }
            return new CtAuthResult(error);
        }
    }

    public String toJson() {
        return json.toString();
    }

    public int getResult() {
        return json.optInt("result", -1);
    }

    /**
     * The data object as JSON text, or null when absent.
     */
    public String getData() {
        Object data = json.opt("data");
        return data == null ? null : data.toString();
    }

    public String getIfaaMsg() {
        return json.optString("ifaaMsg", null);
    }
}
