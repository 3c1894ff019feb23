/*
 * Sets up the CtAuth login SDK and serves phone-number login requests. init, meant to succeed once
 * per process, loads app credentials from shared preferences or fetches and saves them from the
 * server. It then initialises the SDK and starts a prefetch whose successful result is cached in a
 * static field. getPhone and authPhone answer status "1" until init has succeeded, then pass a
 * LoginHandler to preLogin. preLogin either uses the cached prefetch once and starts a new one, or
 * requests a fresh prefetch and reports failures through the handler's callback.
 */
package com.valmeza.mno;

import android.content.Context;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.biometrics.CtAuth;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.ResultListener;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.HttpClient;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.valmeza.mno.handler.AuthPageLoginHandler;
import com.valmeza.mno.handler.CallbackLoginHandler;
import com.valmeza.mno.handler.LoginHandler;
import com.valmeza.mno.bean.CtAuthResult;
import com.valmeza.mno.bean.InitRequest;
import com.valmeza.mno.bean.InitResponse;
import com.valmeza.mno.bean.MNOResult;
import com.valmeza.mno.biz.MNOCallback;
import com.valmeza.mno.constants.MNOCommon;
import com.ifaa.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MNO管理类
 * 承载管理初始化，手机号码查询等操作
 */
public class MNOManager {
    /**
     * app context
     */
    private Context context;
    private AuthPageConfig authPageConfig = null;
    //是否已经初始化
    private static boolean isInit = false;
    //预取号结果
    private static CtAuthResult ctAuthResult = null;

    public MNOManager(Context context) {
        this.context = context;
    }

    public AuthPageConfig getAuthPageConfig() {
        return authPageConfig;
    }

    /**
     * 初始化应用
     */
    public static void init(Context context) {
        MyLog.debug("MNOManagerInit");
        if (isInit) {
            MyLog.error(">>已经初始化");
            return;
        }
        //查询是否已保存appId和appSecret
        IfaaSharedPreferences sp = new IfaaSharedPreferences(context);
        String appId = sp.getAppId();
        String appSecret = sp.getAppSecret();
        //进行云端初始化
        try {
            // The server is asked only when either saved value is blank; saved credentials are
            // reused without a network call.
            if (StringUtils.isBlank(appId) || StringUtils.isBlank(appSecret)) {
                MyLog.error(">>进行云端初始化");
                //获取appid 和 appSecret
                InitRequest initReq = new InitRequest(context);
                MyLog.error(">>>InitReq" + initReq.toJson());
                String result = new HttpClient(Common.IFAAProcess.IFAA_MNO).post(initReq.toFromBody(), HttpClient.AliPostAction.MNO_INIT);
                // 响应中含有appSecret，不输出响应内容
                MyLog.error(">>>InitRsp received");

                // A null response counts as a network failure; this and any code other than "0000"
                // return before the SDK init, leaving isInit false.
                InitResponse initResponse = InitResponse.fromJson(result);
                if (initResponse == null) {
                    MyLog.error("初始化失败，网络错误");
                    return;
                }
                if (!initResponse.getCode().equals("0000")) {
                    MyLog.error("初始化失败" + initResponse.getMsg());
                    return;
                }
                // The data field is itself a JSON string; a missing appId or appSecret throws
                // JSONException, which is only printed, and execution goes on to the SDK init with
                // the values read so far.
                JSONObject json = new JSONObject(initResponse.getData());
                appId = json.getString("appId");
                appSecret = json.getString("appSecret");
                sp.saveAppData(appId, appSecret);
                MyLog.error(">>云端初始化成功");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //对天翼账号服务进行初始化
        CtAuth.getInstance().init(context, appId, appSecret, false);
        MyLog.error(">>APP初始化 appid= " + appId);
        // The prefetch is asynchronous, so isInit is true before its result arrives; a request
        // made in that gap finds no cache and asks for its own prefetch.
        preLogin();//预取号
        isInit = true;
    }

    public static List<MNOCommon.AuthTypeEnum> getAuthType() {
        // Only 1 (fingerprint) and 2 (face) are mapped; any other value yields an empty list, so
        // the list never holds more than one entry.
        int typeInt = CtAuth.getInstance().getAuthType();
        List<MNOCommon.AuthTypeEnum> authTypeEnums = new ArrayList<>();
        switch (typeInt) {
            case 1:
                authTypeEnums.add(MNOCommon.AuthTypeEnum.AUTHTYPE_FINGERPRINT);
                break;
            case 2:
                authTypeEnums.add(MNOCommon.AuthTypeEnum.AUTHTYPE_FACE);
                break;
        }
        return authTypeEnums;
    }

    /**
     * 进行一键登录
     */
    public void getPhone(MNOCallback callback) {
        MyLog.debug("进行一键登入");
        // A null config makes AuthPageLoginHandler build its default page configuration.
        getPhone(callback, null);
    }

    public void getPhone(MNOCallback callback, AuthPageConfig config) {
        if (!isInit) {
            MyLog.debug("尚未初始化");
            callback.onResult(new MNOResult("1", "尚未初始化"));
            return;
        }
        preLogin(new AuthPageLoginHandler(context, callback, config));
    }

    public void authPhone(MNOCallback callback) {
        if (!isInit) {
            MyLog.debug("尚未初始化");
            callback.onResult(new MNOResult("1", "尚未初始化"));
            return;
        }
        // Success returns the prefetch JSON itself, without opening the auth page.
        preLogin(new CallbackLoginHandler(context, callback));
    }

    /**
     * 提前预取号
     */
    private static void preLogin() {
        CtAuth.getInstance().requestPreLogin(new CtSetting(5000, 5000, 10000), new ResultListener() {
            @Override
            public void onResult(String s) {
                // This local shadows the static field, hence the qualified MNOManager.ctAuthResult
                // below; a failed prefetch leaves the cache empty and notifies no one.
                CtAuthResult ctAuthResult = CtAuthResult.fromJson(s);
                if (ctAuthResult.getResult() == 0) {
                    MNOManager.ctAuthResult = ctAuthResult;
                } else {
                    MyLog.error("提前预期号失败" + s);
                }
            }
        });
    }

    /**
     * 执行预取号
     */
    private void preLogin(LoginHandler handler) {
        // Cache hit: the handler gets the cached result re-serialised by toJson, the cache is
        // cleared so it is used once, and a new background prefetch refills it for the next
        // request.
        if (ctAuthResult != null) {
            handler.onPreLogin(ctAuthResult.toJson());
            ctAuthResult = null;
            preLogin();
            return;
        }
        MyLog.debug("preLogin init  提前预取号失败了");
        CtAuth.getInstance().requestPreLogin(new CtSetting(5000, 5000, 10000), new ResultListener() {
            @Override
            public void onResult(String s) {
                CtAuthResult ctAuthResult = CtAuthResult.fromJson(s);
                // On failure the result has status "1" and carries the raw SDK JSON, except result
                // -64, which becomes status "2" with a fixed message; either way it goes to the
                // handler's callback, not to onPreLogin.
                if (ctAuthResult.getResult() != 0) {
                    MNOResult result = new MNOResult("1", s);
                    MyLog.error("预取号失败" + s);
                    if (ctAuthResult.getResult() == -64) {
                        result = new MNOResult("2", "服务端权限尚未通。如第一次使用app需要服务端注册稍等即可。");
                    }
                    handler.getCallback().onResult(result);
                } else {
                    // On success the raw SDK string goes to the handler, unlike the cache path,
                    // which passes toJson output.
                    handler.onPreLogin(s);
                }
            }
        });
    }
}
