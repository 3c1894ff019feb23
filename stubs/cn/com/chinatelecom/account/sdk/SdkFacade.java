// Stand-in for the operator account SDK's facade: app registration and one-key login.
package cn.com.chinatelecom.account.sdk;

import android.content.Context;

import cn.com.chinatelecom.account.api.AccountSdk;
import cn.com.chinatelecom.account.api.AuthConstants;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.util.ResultBuilder;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkFacade {

    private static final SdkFacade INSTANCE = new SdkFacade();

    private volatile String appId;
    private volatile String appKey;

    public static SdkFacade getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx, String appId, String appKey, boolean enableLog) {
        AccountSdk.appContext = ctx.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * The operator refuses an app initialised without appId or appKey.
     */
    public boolean hasAppRights() {
        return !isBlank(appId) && !isBlank(appKey);
    }

    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        listener.onResult(oneKeyResult());
    }

    /**
     * The stand-in shows no page of its own: it answers the listener at once.
     */
    public void openAuthActivity(Context ctx, AuthPageConfig config, ResultListener listener) {
        listener.onResult(oneKeyResult());
    }

    public void finishAuthActivity() {
        // No one-key page is ever opened by the stand-in, so there is nothing to close.
    }

    /**
     * One-key login result for this app and a fresh nonce; an app without appId or appKey is
     * refused with -64, as in AccountSdk.preLogin.
     */
    private String oneKeyResult() {
        String id = appId;
        if (!hasAppRights()) {
            return ResultBuilder.build(-64, "the app has no rights for this service");
        }
        String nonce = UUID.randomUUID().toString();
        try {
            JSONObject data = new JSONObject();
            data.put("accessCode", AccountSdk.getInstance().getAccessCode(id, nonce));
            data.put("authCode", AuthConstants.generateAuthCode(AccountSdk.appContext, id + ":" + nonce).toLowerCase());
            JSONObject json = new JSONObject();
            json.put("result", 0);
            json.put("msg", "success");
            json.put("data", data);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
