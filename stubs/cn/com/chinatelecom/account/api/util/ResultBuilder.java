// Stand-in for the operator account SDK's result builder: {"result":code,"msg":msg}.
package cn.com.chinatelecom.account.api.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBuilder {

    public static String build(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
