/*
 * Runs IFAA registration in steps called in order. checkEnvironment builds the init request for
 * the server, handleServerResponse passes the server's reply into the TEE, and onResult, the TEE's
 * callback, turns the registration data into the REG request. The server's regData and token are
 * kept in fields, so resendRegMessage can repeat the TEE step after a face no-match. TEE statuses
 * go to the caller's IFAACallback and, when the default UI is on, to the fingerprint or face
 * screen. handleUnRegMessage removes the key when the server says it is no longer valid.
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
import com.ifaa.sdk.auth.IAuthenticator;
import com.ifaa.sdk.auth.message.AuthenticatorMessage;
import com.ifaa.sdk.auth.message.AuthenticatorResponse;

/**
 * 注册数据流向类
 * Builds the registration init request, hands the server's registration message to the TEE and
 * turns the TEE's answer into the REG request, as AuthHandler does for authentication.
 */
public class RegistrationHandler implements AuthenticatorCallback {
    /**
     * When the constructor gets null it stops early, leaving baseInfo and prefs null.
     */
    private IFAABaseInfo baseInfo = null;
    /**
     * Token from the last response that passed the checks; it goes into each request that
     * buildRequest makes after that. Until then it is null.
     */
    private String token = null;
    /**
     * Set by handleServerResponse; resendRegMessage and the TEE callbacks depend on it having been
     * set there first.
     */
    private IFAACallback callback = null;
    /**
     * The server's registration message after Base64 decoding; resendRegMessage sends it to the
     * TEE again.
     */
    private String regData = null;
    /**
     * When true, onResult sends the completed status first, before the result is mapped and any
     * failure status is shown.
     */
    private boolean completeOnResult = false;
    /**
     * Chooses the format of the REG request in buildRegRequest.
     */
    private Common.IFAAProcess process;

    private IfaaSharedPreferences prefs = null;

    public RegistrationHandler(IFAABaseInfo ifaaBaseInfo) {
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

    public IFAAResult checkEnvironment() {
        return checkEnvironment("REG_INIT");
    }

    /**
     * Same device checks as AuthHandler.checkEnvironment (1, 4, 19, 17); code 0 carries the
     * registration init request (REG_INIT or REG_INIT_EXT) as its message.
     */
    public IFAAResult checkEnvironment(String action) {
        // Checks run in order, and the first one that fails is returned: unsupported device,
        // nothing enrolled, camera permission for face, then an empty device id.
        IAuthenticator authenticator = baseInfo.getAuthenticator();
        if (!authenticator.isSupported()) {
            return new IFAAResult(IFAACommon.IFAA_STATUS_NOT_SUPPORT, "当前系统不支持IFAA");
        }
        if (!authenticator.hasEnrolled()) {
            return new IFAAResult(IFAACommon.IFAA_STATUS_NOT_ENROLLED, "此设备没有录入指纹/人脸，请录入指纹/人脸后继续，可引导用户跳转到指纹/人脸录入界面");
        }
        if (IFAAAuthTypeEnum.AUTHTYPE_FACE == baseInfo.getAuthType()
                && !PermissionUtil.checkPermission(baseInfo.getContext().getApplicationContext(), "android.permission.CAMERA")) {
            return new IFAAResult(IFAACommon.IFAA_PERMISSION_DENIED, "尚未获得 android.permission.CAMERA 权限");
        }
        String deviceId = authenticator.getDeviceId();
        if (StringUtil.isBlank(deviceId)) {
            return new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR, "TEE 错误:deviceId == null");
        }
        // The TEE's auth data, asked for with a null second argument, becomes the Base64 ifaaMsg
        // of the init request.
        String ifaaMsg = AuthenticatorManager.getAuthData(baseInfo.getContext(), null);
        String ifaaRequestJson = buildRequest(action, deviceId, ifaaMsg).toJson();
        MyLog.debug("注册请求 ifaaRequestJson is : \n" + ifaaRequestJson);
        return new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaRequestJson);
    }

    /**
     * The shared fields come from baseInfo. packageId and platform are fixed, token is the current
     * field, and ifaaMsg is the given text in Base64 without line breaks.
     */
    private IFAARequest buildRequest(String action, String deviceId, String ifaaMsg) {
        IFAARequest request = new IFAARequest();
        request.setVer(baseInfo.getRequestVersion());
        request.setAction(action);
        request.setTransId(baseInfo.getTransactionID());
        request.setTransPayload(baseInfo.getTransactionPayload());
        request.setTransType(baseInfo.getTransactionType());
        request.setUserId(baseInfo.getUserID());
        request.setPackageId("com.valmeza.ifaa");
        request.setPlatform("1");
        request.setDeviceId(deviceId);
        request.setAuthType(baseInfo.getAuthType().getValue());
        request.setToken(token);
        request.setIfaaVer(baseInfo.getIfaaVersion());
        request.setIfaaMsg(Base64.encodeToString(ifaaMsg.getBytes(), Base64.NO_WRAP));
        return request;
    }

    /**
     * Hands the server's registration message to the TEE; a bad reply reports code 9.
     */
    public void handleServerResponse(String serverResponse, IFAACallback cb) {
        this.callback = cb;
        // Errors are checked in order: an unparseable response, then a code other than "0000"
        // (whose msg becomes the error), then a missing or empty decoded msg. Any of them ends
        // with IFAA_SERVER_ERROR and no TEE call.
        IFAAResponse ifaaResponse = IFAAResponse.fromJson(serverResponse);
        String error = null;
        if (ifaaResponse == null) {
            error = "ifaaResponse == null ";
        } else if (!"0000".equals(ifaaResponse.getCode())) {
            error = ifaaResponse.getMsg();
        } else if (ifaaResponse.getMsg() == null
                || (regData = new String(Base64.decode(ifaaResponse.getMsg(), Base64.NO_WRAP))).isEmpty()) {
            error = "ifaaMessage == null ";
        }
        if (error != null) {
            MyLog.error("注册失败 ： " + error);
            callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, error));
            return;
        }
        // The token is stored only once the response has passed the checks; then the message goes
        // to the TEE.
        token = ifaaResponse.getToken();
        resendRegMessage();
    }

    /**
     * Sends the registration message of the last server response to the TEE (again).
     */
    public void resendRegMessage() {
        // The stored regData is sent with this handler as the callback, so onStatus and onResult
        // come back here.
        AuthenticatorMessage msg = new AuthenticatorMessage(2, 2);
        msg.setData(regData);
        msg.setUserId(baseInfo.getUserID());
        msg.setTransType(baseInfo.getTransactionType());
        baseInfo.getAuthenticator().process(msg, this);
    }

    @Override
    public void onStatus(int status) {
        AuthStatusCode authStatusCode;
        switch (status) {
            case 1:
                authStatusCode = AuthStatusCode.STATUS_WAITING_FOR_INPUT;
                break;
            case 2:
                authStatusCode = AuthStatusCode.STATUS_INPUTTING;
                break;
            case 103:
                authStatusCode = AuthStatusCode.STATUS_NO_MATCH;
                break;
            case 100:
                authStatusCode = AuthStatusCode.RESULT_SUCCESS;
                break;
            case 113:
                authStatusCode = AuthStatusCode.RESULT_TIMEOUT;
                break;
            default:
                MyLog.error("未知状态码 ： " + status);
                return;
        }
        callback.onStatus(authStatusCode);
        showStatus(authStatusCode);
    }

    /**
     * Reports the REG request (code 0) or the failure, mapped as in AuthHandler.onResult.
     */
    @Override
    public void onResult(AuthenticatorResponse msg) {
        if (completeOnResult) {
            sendCompleteStatus();
        }
        IFAAResult result;
        // status is set only for outcomes the screen should show; cancel and fallback are reported
        // to the callback alone.
        AuthStatusCode status = null;
        switch (msg.getResult()) {
            case 100:
                result = new IFAAResult(IFAACommon.IFAA_SUCCESS, buildRegRequest(msg.getData()));
                break;
            case 102:
                // A cancel (102) counts as a fallback only with the default fingerprint UI and the
                // fallback flag set. The flag is cleared so that the next cancel is a plain one.
                if (baseInfo.getUsingDefaultAuthUI() && IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()
                        && FingerPrintAuthActivity.isFallbackSelected()) {
                    FingerPrintAuthActivity.setFallbackSelected(false);
                    callback.onStatus(AuthStatusCode.RESULT_FALLBACK);
                    result = new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_FALLBACK, "本地认证操作已被取消并跳转到其他操作");
                } else {
                    callback.onStatus(AuthStatusCode.RESULT_CANCELED);
                    result = new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_CANCELED, "本地认证操作已被取消");
                }
                break;
            case 103:
                status = AuthStatusCode.RESULT_FAIL;
                result = new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_AUTH_FAIL, "系统验证失败");
                break;
            case 113:
                status = AuthStatusCode.RESULT_TIMEOUT;
                result = new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_TIMEOUT, "认证超时");
                break;
            case 129:
                status = AuthStatusCode.RESULT_SYSTEMBLOCK;
                result = new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_SYSTEM_BLOCK, "连续多次校验失败，校验被暂时锁定");
                break;
            default:
                result = new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR, "错误 : TEE 注册失败. 错误信息为 " + msg.getErrorMessage());
                break;
        }
        if (status != null) {
            callback.onStatus(status);
            showStatus(status);
        }
        MyLog.debug("注册结果 : " + result);
        // The default screen gets RESULT_COMPLETED before the caller sees the result.
        sendCompleteStatus();
        callback.onResult(result);
    }

    /**
     * The REG request carrying the TEE's registration data, in the process's format.
     */
    private String buildRegRequest(String teeData) {
        // The format depends on process. IFAA_MNO_SDK gives the plain JSON in Base64 with DEFAULT
        // flags, which break long output into lines. Any other process gets the AES-encrypted
        // JSON, and IFAA_SMS then wraps it with the request id.
        IFAARequest regRequest = buildRequest("REG", baseInfo.getAuthenticator().getDeviceId(), teeData);
        if (process == Common.IFAAProcess.IFAA_MNO_SDK) {
            return Base64.encodeToString(regRequest.toJson().getBytes(), Base64.DEFAULT);
        }
        String cipherData = regRequest.toJsonAes();
        if (process == Common.IFAAProcess.IFAA_SMS) {
            SmsIfaaAuthRequest smsRequest = new SmsIfaaAuthRequest();
            smsRequest.setIfaaMsg(cipherData);
            smsRequest.setRequestId(baseInfo.getRequestId());
            cipherData = smsRequest.toJson();
        }
        return cipherData;
    }

    private void sendCompleteStatus() {
        if (callback != null) {
            callback.onStatus(AuthStatusCode.RESULT_COMPLETED);
        }
        // The screen is updated even when no callback has been set.
        showStatus(AuthStatusCode.RESULT_COMPLETED);
    }

    private void showStatus(AuthStatusCode status) {
        if (baseInfo.getUsingDefaultAuthUI()) {
            // Any auth type other than fingerprint goes to the face screen. This handler passes
            // itself and a null auth handler, so the face screen's retries call resendRegMessage.
            if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                FingerPrintAuthActivity.updateStatus(baseInfo, status, true);
            } else {
                FaceAuthActivity.updateStatus(true, this, null, baseInfo, status, callback);
            }
        }
    }

    /**
     * The server's notice that the key is no longer valid: the TEE drops it and the stored token
     * is cleared.
     */
    public void handleUnRegMessage(String unRegMsg) {
        // The TEE call gets no callback, and the stored token is cleared right after it.
        AuthenticatorMessage msg = new AuthenticatorMessage(4, 2);
        msg.setData(unRegMsg);
        msg.setUserId(baseInfo.getUserID());
        baseInfo.getAuthenticator().process(msg);
        prefs.saveIfaaToken(null);
        MyLog.info("认证密钥已注销");
    }
}
