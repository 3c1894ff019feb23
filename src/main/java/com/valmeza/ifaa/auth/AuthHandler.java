/*
 * Drives one IFAA authentication round. checkEnvironment verifies support, enrolment, camera
 * permission for face, a stored token and a device ID, then returns an AUTH_INIT request JSON
 * carrying Base64 TEE auth data. handleServerResponse decodes the server's Base64 message and
 * hands it to the authenticator with this object as its callback. The authenticator then calls
 * onStatus for progress, which is mirrored to the caller and to the default fingerprint or face
 * UI, and onResult, which builds the outgoing AUTH request or an error result. The token read in
 * checkEnvironment and the callback stored in handleServerResponse are reused by both callbacks,
 * so those two calls come first.
 */
package com.valmeza.ifaa.auth;

import android.util.Base64;

import com.valmeza.core.permission.PermissionUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.activity.FaceAuthActivity;
import com.valmeza.ifaa.activity.FingerPrintAuthActivity;
import com.valmeza.ifaa.bean.IFAARequest;
import com.valmeza.ifaa.bean.IFAAResponse;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.valmeza.sms.bean.SmsIfaaAuthRequest;
import com.ifaa.sdk.api.AuthenticatorManager;
import com.ifaa.sdk.auth.AuthenticatorCallback;
import com.ifaa.sdk.auth.message.AuthenticatorMessage;
import com.ifaa.sdk.auth.message.AuthenticatorResponse;

/**
 * 数据流向类
 * 主要完成对服务器数据体的解析，生成要发送服务器的数据体
 * 完成对TEE返回的数据体的接收和解析
 */
public class AuthHandler implements AuthenticatorCallback {
    private IFAABaseInfo baseInfo = null;
    /**
     * Read from prefs in checkEnvironment, then reused in the AUTH request and as the message of
     * the result for code 407.
     */
    private String token = null;
    /**
     * Set by handleServerResponse and used by the authenticator callbacks; sendCompleteStatus
     * checks it for null before use.
     */
    private IFAACallback callback = null;
    /**
     * The decoded server message, kept so resendAuthMessage can submit it again.
     */
    private String authData = null;
    /**
     * Incremented on each status 103 (no match) and set back to zero after each
     * handleServerResponse submission.
     */
    private int noMatchCount = 0;
    /**
     * When true, onResult sends a COMPLETED status before examining the result; AuthFlowManager
     * sets it before each dispatch.
     */
    private boolean completeOnResult = false;
    private Common.IFAAProcess process;
    /**
     * Data from the last successful TEE result, which is Base64-encoded into the AUTH request.
     */
    private String responseData;

    private IfaaSharedPreferences prefs = null;

    /**
     * With null base info the constructor logs and returns, leaving baseInfo and prefs null.
     */
    public AuthHandler(IFAABaseInfo ifaaBaseInfo) {
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        this.baseInfo = ifaaBaseInfo;
        prefs = new IfaaSharedPreferences(baseInfo);
    }

    public void setProcess(Common.IFAAProcess process) {
        this.process = process;
    }

    public void setCompleteOnResult(boolean completeOnResult) {
        this.completeOnResult = completeOnResult;
    }

    /**
     * @Name checkEnvironment- 检查环境和生成ifaaMsg
     * @Description - 检查环境包括如下
     * 检查系统是否支持IFAA，
     * 检查是否录入指纹/人脸，
     * 人脸认证时检查相机权限，
     * 检查本地是否注册过，
     * 生成认证初始化请求
     * @Return ifaaRequestJson请求数据
     */

    public IFAAResult checkEnvironment() {
        MyLog.debug("开始检查是否支持IFAA");

        // Each check returns its own failure code at once, so the token and device ID are only
        // read once support, enrolment and, for face, camera permission have passed.
        boolean sup = baseInfo.getAuthenticator().isSupported();
        if (!sup) {
            MyLog.error("当前系统不支持IFAA");
            return new IFAAResult(IFAACommon.IFAA_STATUS_NOT_SUPPORT, "当前系统不支持IFAA");
        }
        MyLog.debug("开始检查当前系统是否有录入指纹/人脸");
        boolean enrolled = baseInfo.getAuthenticator().hasEnrolled();
        if (!enrolled) {
            MyLog.error("此设备没有录入指纹/人脸，请录入指纹/人脸后继续，可引导用户跳转到指纹/人脸录入界面");
            return new IFAAResult(IFAACommon.IFAA_STATUS_NOT_ENROLLED, "此设备没有录入指纹/人脸，请录入指纹/人脸后继续，可引导用户跳转到指纹/人脸录入界面");
        }

        if (IFAAAuthTypeEnum.AUTHTYPE_FACE == baseInfo.getAuthType()) {
            MyLog.debug("当前认证类型为人脸，检查该应用是否有相机权限");
            if (!PermissionUtil.checkPermission(baseInfo.getContext().getApplicationContext(), "android.permission.CAMERA")) {
                return new IFAAResult(IFAACommon.IFAA_PERMISSION_DENIED, "尚未获得 android.permission.CAMERA 权限");
            }
        }

        // The token is kept in the field for the later AUTH request. A blank token returns
        // NOT_REGISTERED before any device or TEE data is requested.
        token = prefs.getIfaaToken();
        if (StringUtil.isBlank(token)) {
            MyLog.error("本地为未注册状态");
            return new IFAAResult(IFAACommon.IFAA_STATUS_NOT_REGISTERED, "本地为未注册状态");
        }


        String deviceId = baseInfo.getAuthenticator().getDeviceId();
        if (StringUtil.isBlank(deviceId)) {
            MyLog.error("TEE 错误:deviceId == null");
            return new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR, "TEE 错误:deviceId == null");
        }
        IFAARequest initRequest = new IFAARequest();
        initRequest.setVer(baseInfo.getRequestVersion());
        initRequest.setAction("AUTH_INIT");//action
        initRequest.setTransId(baseInfo.getTransactionID());
        initRequest.setTransPayload(baseInfo.getTransactionPayload());
        initRequest.setTransType(baseInfo.getTransactionType());
        initRequest.setUserId(baseInfo.getUserID());
        initRequest.setPackageId("com.valmeza.ifaa");
        initRequest.setPlatform("1");
        initRequest.setDeviceId(baseInfo.getAuthenticator().getDeviceId());
        initRequest.setAuthType(baseInfo.getAuthType().getValue());
        initRequest.setToken(token);
        initRequest.setIfaaVer(baseInfo.getIfaaVersion());
        // The auth data comes from the IFAA SDK with a null second argument and goes into the
        // request only in Base64 form.
        String ifaaMsg = AuthenticatorManager.getAuthData(baseInfo.getContext(), null);
        // NO_WRAP, so the encoded message has no line breaks inside the JSON field.
        String ifaaMsgBase64 = Base64.encodeToString(ifaaMsg.getBytes(), Base64.NO_WRAP);
        initRequest.setIfaaMsg(ifaaMsgBase64);
        // The request JSON travels back in the result's message field under a success code, and
        // the caller sends it on.
        String ifaaRequestJson = initRequest.toJson();

        MyLog.debug("认证请求 ifaaRequestJson is : \n" + ifaaRequestJson);
        return new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaRequestJson);
    }

    /**
     * @param serverResponse -ifaaResponse请求数据
     * @param cb,            用来回调 返回码
     * @Description - 包括解析出ifaaMessage数据 ，且 进行认证操作
     */
    public void handleServerResponse(String serverResponse, IFAACallback cb) {
        // The callback is stored first so that every error path below and the later authenticator
        // callbacks all report to it.
        this.callback = cb;
        MyLog.debug(" 服务器返回数据 ： " + serverResponse);
        if (StringUtil.isBlank(serverResponse)) {
            MyLog.error("返回数据 serverMsg 为空");
            callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "返回数据 serverMsg 为空"));
            return;
        }
        IFAAResponse ifaaResponse = IFAAResponse.fromJson(serverResponse);
        if (StringUtil.isNull(ifaaResponse)) {
            MyLog.error("ifaaResponse == null ");
            callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaResponse == null "));
            return;
        }

        MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
        // Any code other than "0000" is a server error, and the server's msg is passed on as the
        // message.
        if (!"0000".equals(ifaaResponse.getCode())) {
            String ifaaMsg = ifaaResponse.getMsg();
            // 服务器返回错误
            MyLog.error("服务器错误 ： " + ifaaMsg);
            callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, ifaaMsg));
            return;
        }

        String ifaaMessageBase64 = ifaaResponse.getMsg();
        MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);
        if (ifaaMessageBase64 == null) {
            MyLog.error("ifaaMessageBase64 == null ");
            callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaMessageBase64 == null "));
            return;
        }

        // Decoded with NO_WRAP to match the encoding in checkEnvironment. An empty msg decodes to
        // "" and is rejected just below.
        String ifaaMessage = new String(Base64.decode(ifaaMessageBase64, Base64.NO_WRAP));
        MyLog.debug("ifaaMessage : " + ifaaMessage);
        if ("".equals(ifaaMessage)) {
            MyLog.error("ifaaMessage == null ");
            callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaMessage == null "));
            return;
        }
        // Kept so resendAuthMessage can resubmit the same data without another server round.
        authData = ifaaMessage;
        // 获取服务器返回的 ifaaMessage 值  交给TEE ，进行认证操作
        AuthenticatorMessage msg = new AuthenticatorMessage(3, 2);
        msg.setData(ifaaMessage);
        msg.setUserId(baseInfo.getUserID());
        msg.setTransType(baseInfo.getTransactionType());
        // Submits the decoded message to the authenticator; it reports back through onStatus and
        // onResult on this object.
        baseInfo.getAuthenticator().process(msg, this);
        noMatchCount = 0;
    }

    /**
     * Name onStatus - 获取状态，并进行处理
     * Description - 对应不同状态给出不同提示
     *
     * @param status
     */
    @Override
    public void onStatus(int status) {
        // Maps authenticator codes: 1 waiting, 2 inputting, 103 no match, 100 success, 113
        // timeout. Any other code is logged and dropped, so neither the caller nor the UI hears of
        // it.
        AuthStatusCode authStatusCode;
        MyLog.debug("认证 status : " + status);
        if (status == 1) {
            authStatusCode = AuthStatusCode.STATUS_WAITING_FOR_INPUT;
        } else if (status == 2) {
            authStatusCode = AuthStatusCode.STATUS_INPUTTING;
        } else if (status == 103) {
            authStatusCode = AuthStatusCode.STATUS_NO_MATCH;
            noMatchCount++;
        } else if (status == 100) {
            authStatusCode = AuthStatusCode.RESULT_SUCCESS;
        } else if (status == 113) {
            authStatusCode = AuthStatusCode.RESULT_TIMEOUT;
        } else {
            MyLog.error("未知状态码 ： " + status);
            return;
        }
        callback.onStatus(authStatusCode);

        // With the default UI, fingerprint updates go to FingerPrintAuthActivity and every other
        // type goes to FaceAuthActivity, which is also given this handler and the callback.
        if (baseInfo.getUsingDefaultAuthUI()) {
            if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                FingerPrintAuthActivity.updateStatus(baseInfo, authStatusCode, false);
            } else {
                FaceAuthActivity.updateStatus(false, null, this, baseInfo, authStatusCode, callback);
            }
        }
    }

    /**
     * @Name onResult - 获取最终TEE端的结果
     * @Description - 对不同情况给出不同的提示
     */
    @Override
    public void onResult(AuthenticatorResponse msg) {
        // code starts as a TEE error, so branches that only set a message, such as 405 and the
        // generic else, report under that code.
        IFAAResult result = null;
        String code = IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR;
        String message = null;
        String ifaaToken = null;
        MyLog.debug("认证 AUTH Result : " + msg.getResult());

        // This is sent before the result is examined. Failure and success both send COMPLETED
        // again below, so the caller can receive it twice in one round.
        if (completeOnResult) {
            sendCompleteStatus();
        }

        // Result 103 maps to RESULT_FAIL and reports an auth-fail code, unlike status 103, which
        // only counts a no-match.
        if (msg.getResult() == 103) {
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_FAIL;
            callback.onStatus(authStatusCode);
            if (baseInfo.getUsingDefaultAuthUI()) {
                if (baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    FingerPrintAuthActivity.updateStatus(baseInfo, authStatusCode, false);
                } else {
                    FaceAuthActivity.updateStatus(false, null, this, baseInfo, authStatusCode, callback);
                }
            }
            code = IFAACommon.IFAA_STATUS_RESULT_AUTH_FAIL;
            message = "系统验证失败";
        } else if (msg.getResult() == 102) {
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_CANCELED;
            // A cancel becomes a fallback only with the default fingerprint UI and its fallback
            // flag set. The flag is cleared so the next cancel is reported as a plain cancel.
            if (baseInfo.getUsingDefaultAuthUI() &&
                    IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType() &&
                    FingerPrintAuthActivity.isFallbackSelected()) {
                authStatusCode = AuthStatusCode.RESULT_FALLBACK;
                FingerPrintAuthActivity.setFallbackSelected(false);
                code = IFAACommon.IFAA_STATUS_RESULT_FALLBACK;
                message = "本地认证操作已被取消并跳转到其他操作";
            } else {
                code = IFAACommon.IFAA_STATUS_RESULT_CANCELED;
                message = "本地认证操作已被取消";
            }
            callback.onStatus(authStatusCode);
        } else if (msg.getResult() == 129) {
            // message is set only inside the default-UI branch, so without that UI the blocked
            // result carries a null message.
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_SYSTEMBLOCK;
            callback.onStatus(authStatusCode);
            if (baseInfo.getUsingDefaultAuthUI()) {
                if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                    FingerPrintAuthActivity.updateStatus(baseInfo, authStatusCode, false);
                    message = "连续多次校验失败，指纹校验被暂时锁定";
                } else {
                    FaceAuthActivity.updateStatus(false, null, this, baseInfo, authStatusCode, callback);
                    message = "连续多次校验失败，人脸校验被暂时锁定";
                }
            }
            code = IFAACommon.IFAA_STATUS_RESULT_SYSTEM_BLOCK;
        } else if (msg.getResult() == 113) {
            AuthStatusCode authStatusCode = AuthStatusCode.RESULT_TIMEOUT;
            callback.onStatus(authStatusCode);
            if (baseInfo.getUsingDefaultAuthUI() &&
                    IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                FingerPrintAuthActivity.updateStatus(baseInfo, authStatusCode, false);
            }
            message = "认证超时";
            code = IFAACommon.IFAA_STATUS_RESULT_TIMEOUT;
        } else if (msg.getResult() == 405) {
            MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
            message = "TEE调用返回空";
        } else if (msg.getErrorMessage() != null &&
                msg.getErrorMessage().contains("NOT_SUPPORT_ERROR_TYPE") &&
                "Xiaomi".equalsIgnoreCase(android.os.Build.BRAND)) {
            message = "错误 : 手机系统问题, 请升级系统版本";
            code = IFAACommon.IFAA_STATUS_RESULT_SYSTEM_ERROR;
        } else {
            message = "错误 : TEE 认证失败. 错误信息为 " + msg.getErrorMessage();
        }

        // Any result other than 100 is a failure. Failure results are built only for fingerprint
        // auth; for face, result stays null and onResult is not called from this method.
        if (msg.getResult() != 100) {
            MyLog.error(message);

            sendCompleteStatus();
            if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                // For result 407, the stored token is returned as the message under code "11"
                // instead of the error text.
                if (msg.getResult() == 407) {
                    ifaaToken = token;
                    code = "11";
                    result = new IFAAResult(code, ifaaToken);
                } else {
                    result = new IFAAResult(code, message);
                }
            }
        } else {
            // The AUTH request repeats the AUTH_INIT fields, with action AUTH and the TEE's
            // response data as the Base64 ifaaMsg.
            String cipherData = null;
            IFAARequest authRequest = new IFAARequest();
            authRequest.setVer(baseInfo.getRequestVersion());
            authRequest.setAction("AUTH");//action
            authRequest.setTransId(baseInfo.getTransactionID());
            authRequest.setTransPayload(baseInfo.getTransactionPayload());
            authRequest.setTransType(baseInfo.getTransactionType());
            authRequest.setUserId(baseInfo.getUserID());
            authRequest.setPackageId("com.valmeza.ifaa");
            authRequest.setPlatform("1");
            String deviceId = baseInfo.getAuthenticator().getDeviceId();
            authRequest.setDeviceId(deviceId);
            authRequest.setAuthType(baseInfo.getAuthType().getValue());
            authRequest.setToken(token);
            authRequest.setIfaaVer(baseInfo.getIfaaVersion());

            responseData = msg.getData();
            MyLog.debug("responseData = " + responseData);
            String responseBase64 = Base64.encodeToString(responseData.getBytes(), Base64.NO_WRAP);
            authRequest.setIfaaMsg(responseBase64);
            // SIMPLE and SMS send the request through toJsonAes, and SMS also wraps it with the
            // request ID. MNO_SDK sends plain JSON Base64-encoded with DEFAULT (line-wrapped).
            // With no process set, result stays null and the callback gets no result.
            if (process == Common.IFAAProcess.IFAA_SIMPLE || process == Common.IFAAProcess.IFAA_SMS) {
                cipherData = authRequest.toJsonAes();
                if (process == Common.IFAAProcess.IFAA_SMS) {
                    SmsIfaaAuthRequest smsRequest = new SmsIfaaAuthRequest();
                    smsRequest.setIfaaMsg(cipherData);
                    smsRequest.setRequestId(baseInfo.getRequestId());

                    cipherData = smsRequest.toJson();
                }
                result = new IFAAResult(IFAACommon.IFAA_SUCCESS, cipherData);
            } else if (process == Common.IFAAProcess.IFAA_MNO_SDK) {
                cipherData = authRequest.toJson();
                result = new IFAAResult(IFAACommon.IFAA_SUCCESS, Base64.encodeToString(cipherData.getBytes(), Base64.DEFAULT));
            }
            MyLog.debug("注册响应 ifaaRequestJson is : \n" + cipherData);
            sendCompleteStatus();
        }
        if (result != null) {
            callback.onResult(result);
        }
    }

    /**
     * Sends RESULT_COMPLETED to the caller when a callback is set, and to the default UI for
     * either auth type. It can run more than once per round.
     */
    public void sendCompleteStatus() {
        MyLog.debug("sendAuthStatusCodeComplete");

        AuthStatusCode authStatusCode = AuthStatusCode.RESULT_COMPLETED;
        if (callback != null) {
            callback.onStatus(authStatusCode);
        }

        if (baseInfo.getUsingDefaultAuthUI()) {
            if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                FingerPrintAuthActivity.updateStatus(baseInfo, authStatusCode, false);
            } else {
                FaceAuthActivity.updateStatus(false, null, this, baseInfo, authStatusCode, callback);
            }
        }
    }

    /**
     * Resubmits the message kept by the last handleServerResponse, setting only the data and not
     * the user ID or transaction type added there. authData is null until handleServerResponse has
     * accepted a message.
     */
    public void resendAuthMessage() {
        AuthenticatorMessage msg = new AuthenticatorMessage(3, 2);
        msg.setData(authData);
        baseInfo.getAuthenticator().process(msg, this);
    }
}
