// Stand-in for the operator account SDK's core: app context, logging, biometric pre-login and access codes.
package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import cn.com.chinatelecom.account.api.util.ResultBuilder;
import cn.com.chinatelecom.account.biometrics.CtAuth;
import cn.com.chinatelecom.account.sdk.SdkFacade;

import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.HttpClient;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSdk {

    /**
     * Set by SdkFacade.init to the application context.
     */
    public static Context appContext;

    private static final AccountSdk INSTANCE = new AccountSdk();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static AccountSdk getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return appContext;
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Sends the local IFAA message to the IFAA server and answers, on this thread, a session whose
     * authCode carries the server's reply. An app initialised without appId or appKey is refused
     * with -64; no reply from the server gives 80001.
     */
    public void preLogin(CtSetting setting, int authType, PreLoginCallback callback) {
        if (!SdkFacade.getInstance().hasAppRights()) {
            callback.onResult(ResultBuilder.build(-64, "the app has no rights for this service"));
            return;
        }
        String ifaaMsg = CtAuth.getLocalIfaaMsg();
        FormBody form = new FormBody.Builder()
                .add("ifaaMsg", ifaaMsg == null ? "" : ifaaMsg)
                .build();
        String reply = new HttpClient(Common.IFAAProcess.IFAA_MNO).post(form, HttpClient.AliPostAction.SIMPLE_IFAA_INIT);
        if (reply == null) {
            callback.onResult(ResultBuilder.build(80001, "network error"));
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("authCode", Base64.encodeToString(reply.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            data.put("sessionId", UUID.randomUUID().toString());
            data.put("sessionKey", randomHex(16));
            data.put("number", maskedNumber());
            data.put("operator", "CT");
            data.put("authType", authType);
            JSONObject json = new JSONObject();
            json.put("result", 0);
            json.put("msg", "success");
            json.put("data", data);
            callback.onResult(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The operator's access code for a session: "ac" and the first 32 hex chars of
     * SHA-256(sessionId + sessionKey). Null when either part is null.
     */
    public String getAccessCode(String sessionId, String sessionKey) {
        if (sessionId == null || sessionKey == null) {
            return null;
        }
        return "ac" + AuthConstants.sha256Hex(sessionId + sessionKey).substring(0, 32);
    }

    private static String maskedNumber() {
        StringBuilder sb = new StringBuilder("1");
        sb.append(3 + RANDOM.nextInt(7));
        sb.append(RANDOM.nextInt(10));
        sb.append("****");
        for (int i = 0; i < 4; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        RANDOM.nextBytes(buf);
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
