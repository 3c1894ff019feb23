/*
 * Entry point for biometric login that picks face, fingerprint, one-key or no authentication
 * through IfaaAuthenticator and routes each request to match. When only one-key login is available
 * the calls go to SdkFacade. When face or fingerprint is available, requestPreLogin runs IFAA
 * initialisation and then a pre-login whose response AuthSession keeps, and openAuthActivity
 * stores the page config and listener before launching the biometric page. When nothing is
 * available the listener gets error 80455 directly. init passes the app credentials to SdkFacade
 * and sets up AuthConstants and the IFAA layer, while the other calls read their context from
 * AccountSdk.
 */
package cn.com.chinatelecom.account.biometrics;

import android.content.Context;
import android.content.Intent;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.AccountSdk;
import cn.com.chinatelecom.account.api.AuthConstants;
import cn.com.chinatelecom.account.api.PreLoginCallback;
import cn.com.chinatelecom.account.api.core.SdkInitializer;
import cn.com.chinatelecom.account.api.util.ResultBuilder;
import cn.com.chinatelecom.account.biometrics.support.AuthPageLauncher;
import cn.com.chinatelecom.account.biometrics.support.AuthProvider;
import cn.com.chinatelecom.account.biometrics.support.AuthResult;
import cn.com.chinatelecom.account.biometrics.support.AuthSession;
import cn.com.chinatelecom.account.biometrics.support.IfaaAuthenticator;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.com.chinatelecom.account.sdk.SdkFacade;
import cn.com.chinatelecom.account.sdk.internal.PageConfigManager;

import com.valmeza.ifaa.IFAAManager;

import org.json.JSONObject;

public class CtAuth {

    private static final String TAG = "CtAuth";

    //不支持生物识别
    public static int AUTH_NONE = AuthConstants.AUTH_NONE;
    //指纹
    public static int AUTH_FINGERPRINT = AuthConstants.AUTH_FINGERPRINT;
    //面容
    public static int AUTH_FACE = AuthConstants.AUTH_FACE;
    //一键登录
    public static int AUTH_ONEKEY = AuthConstants.AUTH_ONEKEY;
	//一键登录
	public static int SUPPORT_ONEKEY = 0;
    //面容
    public static int SUPPORT_FACE = 2;
    //支持指纹和面容
    public static int SUPPORT_FACE_FINGERPRINT = 3;
	//指纹
	public static int SUPPORT_FINGERPRINT = 1;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CtAuth instance;

    public static CtAuth getInstance() {
        if (instance == null) {
            synchronized (CtAuth.class) {
                if (instance == null) {
                    instance = new CtAuth();
                }
            }
        }
        return instance;
    }

    private static boolean logEnabled = false;

    /**
     * Runs SdkFacade setup first, then AuthConstants.init, IFAA initialisation with the given
     * context and finally SdkInitializer; calling it again repeats every step.
     */
    public void init(Context ctx, String appId, String appKey, boolean enable) {
        logEnabled = enable;
        SdkFacade.getInstance().init(ctx, appId, appKey, enable);
        AuthConstants.init();
        IFAAManager.IFAAInit(ctx);

        SdkInitializer.initialize();
    }

    public void setAuth(String authUrl) {
        AuthConstants.setAuth(authUrl);
    }

    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        Context ctx = AccountSdk.getInstance().getContext();
        AuthProvider provider = new IfaaAuthenticator();
        // Face wins over fingerprint, and one-key is returned only when neither is usable and
        // AuthConstants allows one-key; otherwise the result is AUTH_NONE.
        int authType = provider.resolveAuthType(ctx, AuthConstants.isOneKeyEnabled());
        int code = 0;
        String msg = "";

        if (authType == AuthConstants.AUTH_NONE) {
            // 80455 is the same code openAuthActivity reports when no method is available.
            code = 80455;
            msg = "Biometric authentication is not currently supported";
        }else if(authType == AuthConstants.AUTH_ONEKEY){
            // The one-key path hands the listener to SdkFacade and returns, so this method does
            // not answer a second time.
            SdkFacade.getInstance().requestPreLogin(setting,listener);
            return;
        } else {
            // A code of 0 means IFAA accepted the init; any other code is the IFAA code plus
            // 80400, or 80454 when it could not be read, and it is passed to the listener below.
            AuthResult authResult = provider.initAuth(ctx,authType);
            if (authResult.code == 0) {
                // Kept in a static so getLocalIfaaMsg returns the message of the latest successful
                // init.
                localIfaaMsg = authResult.message;
                AccountSdk.getInstance().preLogin(setting, authType, new PreLoginCallback() {
                    @Override
                    public void onResult(String msg) {
                        // Stores the parsed pre-login response as the current session and gives
                        // that response to the caller's listener before the broadcast is sent.
                        AuthSession.startSession(msg, listener);
                        try{
                            Intent intent = new Intent();
                            intent.setAction("cn.com.chinatelecom.account.sdk.preAuth.Action");
                            // Failures while sending are only printed, and by this point the
                            // listener has already been answered.
                            AccountSdk.appContext.sendBroadcast(intent);
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                });
                // Returning here leaves the answer to the pre-login callback; the shared error
                // report below runs only for AUTH_NONE or a failed init.
                return;
            }
            code = authResult.code;
            msg = authResult.message;
        }

        listener.onResult(ResultBuilder.build(code, msg));
    }

    /**
     * Overwritten on every successful IFAA init and null until the first one.
     */
    private static String localIfaaMsg;

    public static String getLocalIfaaMsg() {
        return localIfaaMsg;
    }

    /**
     * Returns the five device flags from collectSupportInfo as a JSON string, or an empty string
     * if anything throws.
     */
    public String checkDeviceEnv() {
        String r = "";
        try {
            Context ctx = AccountSdk.getInstance().getContext();
            IfaaAuthenticator authenticator = new IfaaAuthenticator();
            JSONObject json = authenticator.collectSupportInfo(ctx);
            r = json.toString();
            AccountSdk.log(TAG, r);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Falls back to AUTH_NONE when detection throws.
     */
    public int getAuthType() {
        int authType = AuthConstants.AUTH_NONE;
        try {
            Context ctx = AccountSdk.getInstance().getContext();
            IfaaAuthenticator authenticator = new IfaaAuthenticator();
            authType = authenticator.resolveAuthType(ctx,AuthConstants.isOneKeyEnabled());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return authType;
    }

    /**
     * 打开生物识别认证页面，不支持生物识别时直接回调错误结果
     */
    public void openAuthActivity(Context ctx, AuthPageConfig config, ResultListener listener) {
        // The type is resolved again here with the passed context rather than reusing an earlier
        // result.
        IfaaAuthenticator authenticator = new IfaaAuthenticator();
        int authType = authenticator.resolveAuthType(ctx, AuthConstants.isOneKeyEnabled());
        if (authType == AuthConstants.AUTH_NONE) {
            listener.onResult(ResultBuilder.build(80455, "Biometric authentication is not currently supported"));
        } else if(authType == AuthConstants.AUTH_ONEKEY){
            SdkFacade.getInstance().openAuthActivity(ctx,config,listener);
        }else {
            // Config and listener are stored before the page starts: IfaaAuthenticator reads the
            // app name from AuthPageLauncher's config, startAuthActivity reads its transition
            // animations, and AuthSession.notifyResult answers through this listener.
            PageConfigManager.getInstance().setConfig(config);
            AuthSession.setResultListener(listener);
            AuthPageLauncher.setConfig(config);
            AuthPageLauncher.startAuthActivity(ctx, authType);
        }
    }

    /**
     * 主动关闭生物识别的界面
     */
    public void finishAuthActivity() {
        // Closes both the one-key page through SdkFacade and the biometric page, so the caller
        // need not know which one is open.
        SdkFacade.getInstance().finishAuthActivity();
        AuthPageLauncher.finishActivity();
    }
}
