/*
 * Offers static device queries (supported biometric types, support for a type, enrollment, the
 * fingerprint set id), two shared settings (the authentication count and the init flag), and two
 * authentication flows. The simple flow, sAuth, builds its own AuthFlowManager. Its register
 * result supplies a request message, which is Base64-encoded and posted to the server, and the
 * reply goes to processResponse, which answers through the callback. The instance flow uses the
 * flow manager made in the constructor: ifaaAuthInit must come first and returns the request, then
 * ifaaAuth takes the server's reply. Failures before the network step are returned or passed to
 * the callback directly.
 */
package com.valmeza.ifaa;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.auth.AuthFlowManager;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.AuthenticatorUtils;
import com.valmeza.ifaa.utils.HttpClient;
import com.ifaa.sdk.api.AuthenticatorManager;
import com.ifaa.sdk.auth.IAuthenticator;
import com.ifaa.sdk.authenticatorservice.common.manager.IFAAFwFactory;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class IFAAManager {

    private IFAABaseInfo ifaaBaseInfo;
    /** Each instance keeps its own flow manager from ifaaAuthInit to ifaaAuth. */
    private AuthFlowManager flowManager;

    /**
     * Static and set true only by IFAAInit.
     */
    public static boolean isInit = false;

    /**
     * Default of 3 authentication attempts. setAuthNumber accepts only 1 to 5, so it stays in that
     * range.
     */
    private static int authNumber = 3;




    public IFAAManager(IFAABaseInfo ifaaBaseInfo){
        this.ifaaBaseInfo = ifaaBaseInfo;
        this.flowManager = new AuthFlowManager(ifaaBaseInfo);
    }

    /**
     * Builds a fresh authenticator from the application context on every call instead of reusing
     * one from IFAABaseInfo.
     */
    public static void startSystemEnrollManger(Context context, IFAAAuthTypeEnum authType){
       IAuthenticator authenticator = AuthenticatorManager.create(context.getApplicationContext(), authType.getValue(), AuthenticatorUtils.getAuthenticatorParam(context));

        authenticator.startSystemEnrollManger();
    }

    /**
     * Never returns null. A null context, an absent framework manager or any exception gives an
     * empty list. Types are added in the fixed order of the checks below; a mask with the
     * fingerprint and face bits set yields [FINGERPRINT, FACE].
     */
    public static List<IFAAAuthTypeEnum> getSupportBIOTypes(Context context){
        List<IFAAAuthTypeEnum> authTypeList =  new ArrayList<IFAAAuthTypeEnum>();

        if(context == null){
            MyLog.error("参数错误，context == null");
            return authTypeList;
        }

        try{
            org.ifaa.android.manager.IFAAManager ifaaManager = IFAAFwFactory.getIFAAManager(context);

            if(ifaaManager != null){

                int supportBIOTypes = ifaaManager.getSupportBIOTypes(context);

                if((supportBIOTypes & IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue()) != 0){
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
                }

                if((supportBIOTypes & IFAAAuthTypeEnum.AUTHTYPE_IRIS.getValue()) != 0){
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_IRIS);
                }

                if((supportBIOTypes & IFAAAuthTypeEnum.AUTHTYPE_FACE.getValue()) != 0){
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_FACE);
                }

                if((supportBIOTypes & IFAAAuthTypeEnum.AUTHTYPE_HARDWARE_IC.getValue()) != 0){
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_HARDWARE_IC);
                }

                if((supportBIOTypes & IFAAAuthTypeEnum.AUTHTYPE_IN_SCREEN_FINGERPRINT.getValue()) != 0){
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_IN_SCREEN_FINGERPRINT);
                }
            }
        }catch(Exception e){
            MyLog.error(e.getMessage());
        }

        return authTypeList;
    }

    /**
     * Cancels the ongoing verification.
     */
    public static void ifaaCancel(Context context, IFAAAuthTypeEnum authType){
        IAuthenticator authenticator = AuthenticatorManager.create(context.getApplicationContext(), authType.getValue(), AuthenticatorUtils.getAuthenticatorParam(context));
        authenticator.cancel();
    }


    /**
     * Two-stage check: the framework bitmask must contain the type's bit, and only then is the SDK
     * asked. A null context or no framework manager gives false.
     */
    public static boolean isSupportIFAA(Context context, IFAAAuthTypeEnum authType) {
        if(context == null){
            MyLog.error("参数错误，context == null");
            return false;
        }

        org.ifaa.android.manager.IFAAManager ifaaManager = IFAAFwFactory.getIFAAManager(context);

        if(ifaaManager != null){
           int supportType = ifaaManager.getSupportBIOTypes(context);

           // If the mask has only the fingerprint bit and face is asked for, the AND is 0 and the
           // SDK is never consulted.
           if((supportType & authType.getValue()) == 0){
               return false;
           }else{
               return AuthenticatorManager.isSupportIFAA(context, authType.getValue());
           }
        }

        return false;
    }


    /**
     * Always asks about the fingerprint type. A null authenticator counts as not enrolled.
     */
    public static boolean hasEnrolled(Context context){
        IAuthenticator authenticator = AuthenticatorManager.create(context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue(), AuthenticatorUtils.getAuthenticatorParam(context));
        if (authenticator == null){
            return false;
        }
        return authenticator.hasEnrolled();
    }

    public static boolean hasEnrolled(Context context, IFAAAuthTypeEnum authType){
        IAuthenticator authenticator = AuthenticatorManager.create(context, authType.getValue(), AuthenticatorUtils.getAuthenticatorParam(context));
        if (authenticator == null){
            return false;
        }
        return authenticator.hasEnrolled();
    }


    /**
     * Returns "0" when no fingerprint is enrolled, and also when the reflective call fails,
     * because authenticatorId keeps its initial 0.
     */
    public static String getLocalFpSetId(Context context) {
        if (!hasEnrolled(context)) {
            MyLog.error("系统没有录入指纹！！");
            return "0";
        }

        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        long authenticatorId = 0;
        try {
            // hidden API, reached through reflection
            authenticatorId = (long) fingerprintManager.getClass().getDeclaredMethod("getAuthenticatorId").invoke(fingerprintManager);
        } catch (Exception e) {
            MyLog.error("getLocalFpSetId error: " + e.getMessage());
        }

        return String.valueOf(authenticatorId);
    }

    public static int getAuthNumber(){
        return authNumber;
    }

    /**
     * Accepts values from 1 to 5.
     */
    public static void setAuthNumber(int authnumber) {
        // For example, 0 and 6 are rejected: the error is logged and the previous value is kept.
        if (authnumber <= 0 || authnumber >= 6) {
            MyLog.error("设置认证次数必须大于0小于6");
        } else {
            authNumber = authnumber;
        }
    }

    /**
     * isInit becomes true once aidlInit returns, without any outcome being checked.
     */
    public static void IFAAInit(Context context){
        MyLog.debug(">>>>>>>静默初始化IFAAInit");
        AuthenticatorManager.aidlInit(context);
        isInit = true;
    }


        /* simple IFAA version*/
    public static void sAuth(IFAABaseInfo baseInfo, IFAACallback callback){
        String response = null;
        IFAAResult ifaaResult;

         // A flow manager of its own for this call. On success, register() puts the request
         // message in msg; any other code goes straight to the callback.
         AuthFlowManager flowManager = new AuthFlowManager(baseInfo);
         flowManager.setProcess(Common.IFAAProcess.IFAA_SIMPLE);
        ifaaResult = flowManager.register();
        String code = ifaaResult.getCode();
        String msg = ifaaResult.getMsg();
        if(!code.equals(IFAACommon.IFAA_SUCCESS)){
            callback.onResult(ifaaResult);
            return;
        }

        MyLog.debug(">>>>ifaa请求报文:"+msg);
        HttpClient httpClient = new HttpClient(Common.IFAAProcess.IFAA_SIMPLE);
        // msg.getBytes() uses the platform default charset. Base64.DEFAULT wraps the output with
        // line breaks before it becomes the ifaaMsg form field.
        String encodedMsg = Base64.encodeToString(msg.getBytes(), Base64.DEFAULT);
        FormBody postForm = new FormBody.Builder().add("ifaaMsg",encodedMsg).build();
        response = httpClient.post(postForm, HttpClient.AliPostAction.SIMPLE_IFAA_INIT);
        MyLog.debug(">>>>ifaa请求响应:"+response);

        // A null response from the post is reported as IFAA_NETWORK_ERROR ("20"), and
        // processResponse is skipped.
        if(response == null){
            ifaaResult = new IFAAResult(IFAACommon.IFAA_NETWORK_ERROR, "网络请求失败");
            callback.onResult(ifaaResult);
            return;
        }
        // Turns the server reply into the final result and delivers it through the callback.
        flowManager.processResponse(response, callback);
    }

    /**
     * Convenience form: builds a base info with the given type and default-UI titles, and keeps
     * the default transaction values.
     */
    public static void sAuth(Context context, IFAAAuthTypeEnum authType, String reasionTitle, String fallbackTitle, IFAACallback callback){
        IFAABaseInfo ifaaBase = new IFAABaseInfo(context);

        ifaaBase.setAuthType(authType);
        ifaaBase.usingDefaultAuthUI(reasionTitle, fallbackTitle);

        IFAAManager.sAuth(ifaaBase, callback);
    }

    /**
     * simple IFAA end..
     */

    public IFAAResult ifaaAuthInit(){
        // Call this before ifaaAuth on the same instance. On success, the result's msg holds the
        // request to send to the server.
        flowManager.setProcess(Common.IFAAProcess.IFAA_MNO_SDK);
        return flowManager.register();
    }


    public void ifaaAuth(String s2cMsg, IFAACallback callback){
        // Sets the process again before handing the server message to the same flow manager that
        // ifaaAuthInit used.
        flowManager.setProcess(Common.IFAAProcess.IFAA_MNO_SDK);
        flowManager.processResponse(s2cMsg, callback);
    }


    public static String getVersion(){
        // A fixed string that does not change at runtime.
        return "[2.9.2.debug] [debug]";
    }
}
