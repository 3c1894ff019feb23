/*
 * Keeps the pre-login session and the page's result listener in static fields shared by the
 * biometric flow. startSession parses a pre-login response into the current session. The page
 * later calls notifyResult, which on the main thread adds the request id, and on success an
 * authCode derived from the session, then answers the listener and clears the session. The current
 * session's operator also selects which protocol link the page shows.
 */
package cn.com.chinatelecom.account.biometrics.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.chinatelecom.account.api.AuthConstants;
import cn.com.chinatelecom.account.api.util.ResultBuilder;
import cn.com.chinatelecom.account.biometrics.ui.BiomAuthActivity;
import cn.com.chinatelecom.account.sdk.PrivacyAgreementConfig;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.com.chinatelecom.account.sdk.internal.ConfigUtils;
import cn.com.chinatelecom.account.sdk.internal.Session;
import cn.com.chinatelecom.account.sdk.internal.SessionParser;
import cn.com.chinatelecom.account.sdk.internal.SessionState;

import org.json.JSONObject;

public class AuthSession {

    /**
     * Bound to the main looper, so listener callbacks from notifyResult run on the UI thread
     * whatever thread calls it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Session currentSession;
    private static Session pendingSession;
    private static ResultListener resultListener;

    public static String getProtocolUrl(PrivacyAgreementConfig config) {
        // "CM" and "CU" get their own links; any other value, including the "CT" used when no
        // session or operator is known, gets the CT link.
        String carrier = getCarrier();
        if (carrier.equals("CM")) {
            return ConfigUtils.getCmProtocolUrl();
        }
        if (carrier.equals("CU")) {
            return ConfigUtils.getCuProtocolUrl();
        }
        return ConfigUtils.getCtProtocolUrl();
    }

    public static void notifyResult(final Context ctx, final String json, final String reqId) {
        // Results are delivered 50 ms after the call rather than inline.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without a listener nothing is delivered and the session is kept.
                if (resultListener != null) {
                    try {
                        JSONObject resultJson = new JSONObject(json);
                        resultJson.put("reqId", reqId);
                        Object result = resultJson.opt("result");
                        // Only an integer 0 counts as success; a result of "0" as a string, or a
                        // missing result, passes through unchanged.
                        if (Integer.valueOf(0).equals(result) && currentSession == null) {
                            // The session was cleared before the page answered, so there is no
                            // authCode to add; the pre-login has to run again.
                            resultJson = new JSONObject(ResultBuilder.build(BiomAuthActivity.RESULT_CODE_NO_SESSION, "预取号结果无效，请重新预取号"));
                            resultJson.put("reqId", reqId);
                        } else if (Integer.valueOf(0).equals(result)) {
                            // data is copied through its text form; if it is missing, the
                            // resulting exception is caught below, the listener gets nothing, and
                            // the session is still cleared.
                            JSONObject dataJson = new JSONObject(resultJson.opt("data").toString());
                            // The authCode is generated from the session's auth data and
                            // lower-cased before being added next to the page's own data.
                            dataJson.put("authCode", AuthConstants.generateAuthCode(ctx, currentSession.getAuthData()).toLowerCase());
                            resultJson.put("data", dataJson);
                        }
                        resultListener.onResult(resultJson.toString());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Cleared after every delivery attempt, including failed ones, so one session
                    // serves at most one result.
                    synchronized (AuthSession.class) {
                        clearSession();
                    }
                }
            }
        }, 50L);
    }

    public static void setResultListener(ResultListener resultListener) {
        AuthSession.resultListener = resultListener;
    }

    public static void startSession(String msg, ResultListener listener) {
        // Replaces any earlier session; the parsed response is what the caller's listener
        // receives.
        currentSession = SessionParser.parse(msg);
        if (listener != null) {
            listener.onResult(currentSession.getResponse());
        }
    }

    /**
     * A session counts as valid only when its pre-login result was 0.
     */
    public static boolean hasValidSession() {
        return currentSession != null && currentSession.getResult() == 0;
    }

    public static String getSessionId() {
        if (currentSession != null && currentSession.getSessionId() != null) {
            return currentSession.getSessionId();
        }
        return null;
    }

    public static String getSessionKey() {
        if (currentSession != null) {
            return currentSession.getSessionKey();
        }
        return null;
    }

    /**
     * The masked phone number of the current session, shown on the login page.
     */
    public static String getNumber() {
        return currentSession != null ? currentSession.getNumber() : null;
    }

    public static String getAuthCode() {
        return currentSession.getAuthCode();
    }

    /**
     * Static synchronized, so it takes the same AuthSession.class lock as the block in
     * notifyResult.
     */
    public synchronized static void clearSession() {
        currentSession = null;
        pendingSession = null;
    }

    private static String getCarrier() {
        synchronized (SessionState.class) {
            // Defaults to "CT" when there is no session or it names no operator.
            if (currentSession == null || currentSession.getOperator() == null) {
                return "CT";
            }
            return currentSession.getOperator();
        }
    }
}
