/*
 * Login strategy that opens the CtAuth auth page once a prefetch has succeeded and turns the
 * page's outcome into an MNOResult for the caller's callback. On success it builds an AuthRequest
 * from the saved appId, the accessCode and authCode in the result data, and the result's ifaaMsg,
 * and sends its JSON with status "0". Otherwise the raw SDK JSON goes back with status "1". A
 * background thread closes the page 1500 ms after any result.
 */
package com.valmeza.mno.handler;

import android.content.Context;

import cn.com.chinatelecom.account.biometrics.CtAuth;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.ResultListener;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.R;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.valmeza.mno.bean.AuthRequest;
import com.valmeza.mno.bean.CtAuthResult;
import com.valmeza.mno.bean.MNOResult;
import com.valmeza.mno.biz.MNOCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权策略接口实现
 */
public class AuthPageLoginHandler implements LoginHandler {
    private MNOCallback callback;
    private Context context;
    /**
     * Null until supplied or built; once the default is built it is stored here and reused on
     * later calls.
     */
    private AuthPageConfig authPageConfig;

    public AuthPageLoginHandler(Context context, MNOCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    public AuthPageLoginHandler(Context context, MNOCallback callback, AuthPageConfig authPageConfig) {
        this(context, callback);
        this.authPageConfig = authPageConfig;
    }

    @Override
    public void onPreLogin(String preLoginJson) {
        // preLoginJson is not read; the auth page opens whatever it holds.
        if (authPageConfig == null) {
            authPageConfig = buildAuthPageConfig();
        }
        //唤起授权页一键登录
        CtAuth.getInstance().openAuthActivity(context, authPageConfig, new ResultListener() {
            @Override
            public void onResult(String result) {
                try {
                    // Starts as a failure result carrying the raw SDK JSON and is replaced only
                    // when the result code is 0.
                    MNOResult mnoResult = new MNOResult("1", result);
                    // Scheduled before parsing, so the page closes after both success and failure.
                    finishAuthPageDelayed();
                    CtAuthResult authResult = CtAuthResult.fromJson(result);

                    if (authResult.getResult() == 0) {
                        IfaaSharedPreferences sp = new IfaaSharedPreferences(context);
                        // The data field is a JSON string; if accessCode or authCode is missing,
                        // getString throws and the catch only prints, so the callback receives
                        // nothing for this result.
                        JSONObject data = new JSONObject(authResult.getData());
                        AuthRequest authRequest = new AuthRequest.Builder()
                                .setAppId(sp.getAppId())
                                .setAccessCode(data.getString("accessCode"))
                                .setAuthCode(data.getString("authCode"))
                                .setIfaaMsg(authResult.getIfaaMsg())
                                .build();
                        mnoResult = new MNOResult("0", authRequest.toJson());
                    } else {
                        MyLog.error("一键登入失败" + result);
                    }
                    callback.onResult(mnoResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void finishAuthPageDelayed() {
        Thread waitFinishThread = new Thread() {
            @Override
            public void run() {
                // 延迟1500ms后关闭授权页
                try {
                    // Sleeps off the calling thread; an interrupt ends the wait early and the page
                    // is closed at once.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                CtAuth.getInstance().finishAuthActivity();
            }
        };
        waitFinishThread.start();
    }

    private AuthPageConfig buildAuthPageConfig() {
        // View ids are passed by position, so each group must stay in the order of the setter's
        // parameters.
        return new AuthPageConfig.Builder()
                //生物识别授权页相关配置
                .setBiomAuthActivityLayoutId(R.layout.ct_account_biom_auth_activity)
                .setBiomAuthActivityViewIds(R.id.ct_account_biom_nav_goback, R.id.ct_account_biom_title_text,
                        R.id.ct_account_biom_desensphone, R.id.ct_account_biom_brand_view,
                        R.id.ct_account_biom_login_icon, R.id.ct_account_biom_login_text,
                        R.id.ct_account_biom_other_login_way, R.id.ct_auth_biom_privacy_checkbox,
                        R.id.ct_auth_biom_privacy_text)
                .setBiomDialogTitle("天翼账号")
                .setFingerprintAuth("指纹登录", R.drawable.ct_account_fingerprint_icon, "点击进行指纹登录")
                .setFaceAuth("人脸登录", R.drawable.ct_account_face_icon, "点击进行人脸登录")
                //隐私协议dialog相关配置
                .setPrivacyDialogLayoutId(R.layout.ct_account_privacy_dialog)
                .setPrivacyDialogViewIds(R.id.ct_account_dialog_privacy, R.id.ct_account_dialog_cancel,
                        R.id.ct_account_dialog_confirm)
                //隐私协议webview相关配置
                .setWebviewActivityLayoutId(R.layout.ct_account_privacy_webview_activity)
                .setWebviewActivityViewIds(R.id.ct_account_webview_goback,
                        R.id.ct_account_progressbar_gradient, R.id.ct_account_webview)
                .build();
    }


    @Override
    public MNOCallback getCallback() {
        return callback;
    }
}
