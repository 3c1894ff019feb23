/*
 * Coordinates an IFAA biometric session in two halves. register() vets the device, then lets
 * RegistrationManager.buildRequest decide between returning its own request, asking AuthHandler
 * for an auth-init request, or asking RegistrationHandler for a registration request.
 * processResponse() takes the server's reply, applies any sync response, unregister notice or new
 * token, and routes on the action field to the handler that will drive the authenticator. The
 * three handlers and the token store all share the one IFAABaseInfo given to the constructor. The
 * process value set through setProcess decides whether either Base64 step runs; while it is null,
 * neither does.
 */
package com.valmeza.ifaa.auth;

import android.util.Base64;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.bean.IFAAResponse;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.CheckUtil;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.ifaa.sdk.util.StringUtils;

import java.util.List;

public class AuthFlowManager {
    RegistrationHandler registration;
    AuthHandler authHandler;
    /**
     * Typed RegistrationManager; it builds the first request in register() and applies
     * syncResponse payloads in processResponse().
     */
    RegistrationManager syncHandler;
    /**
     * Null until setProcess is called, and compared by identity against Common.IFAAProcess values
     * in both register() and processResponse().
     */
    private Common.IFAAProcess process = null;
    private IfaaSharedPreferences prefs = null;
    private IFAABaseInfo baseInfo;

    public AuthFlowManager(IFAABaseInfo baseInfo) {
        this.baseInfo = baseInfo;
        registration = new RegistrationHandler(baseInfo);
        authHandler = new AuthHandler(baseInfo);
        syncHandler = new RegistrationManager(baseInfo);

        prefs = new IfaaSharedPreferences(baseInfo);
    }

    /**
     * Also pushes the process into the registration and auth handlers so their outgoing requests
     * match it; syncHandler is not given it.
     */
    public void setProcess(Common.IFAAProcess process) {
        this.process = process;
        registration.setProcess(process);
        authHandler.setProcess(process);
    }

    /**
     * @Name register- 注册命令
     * @Description - 检测设备环境，生成注册或认证请求数据
     * @Return ifaaReg
     */
    public IFAAResult register() {
        IFAAResult result = new IFAAResult();//注册或认证最终请求或返回的数据
        List<IFAAAuthTypeEnum> authTypes = IFAAManager.getSupportBIOTypes(baseInfo.getContext());
        // The checks run in order and the first failing one sets the result: no supported types,
        // unsupported type, nothing enrolled, then camera permission (face only). buildRequest
        // runs only when all of them pass.
        if ((authTypes == null) || (authTypes.size() == 0)) {
            result.init(IFAACommon.IFAA_STATUS_NOT_SUPPORT, "此设备不支持IFAA");
        } else if (!authTypes.contains(baseInfo.getAuthType())) {
            result.init(IFAACommon.IFAA_STATUS_NOT_SUPPORT, "此设备不支持此认证类型：" + baseInfo.getAuthType());
        } else if (!baseInfo.getAuthenticator().hasEnrolled()) {
            // Stays null for any auth type other than fingerprint or face, so the NOT_ENROLLED
            // result then carries no message.
            String msg = null;
            if (baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                msg = "此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面";
            } else if (baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FACE) {
                msg = "此设备没有录入人脸，请录入人脸后继续，可引导用户跳转到人脸录入界面";
            }
            result.init(IFAACommon.IFAA_STATUS_NOT_ENROLLED, msg);
        } else if (IFAAAuthTypeEnum.AUTHTYPE_FACE == baseInfo.getAuthType()
                && !CheckUtil.checkPermission(baseInfo.getContext().getApplicationContext(), "android.permission.CAMERA")) {
            result.init(IFAACommon.IFAA_PERMISSION_DENIED, "尚未获得 android.permission.CAMERA 权限");
        } else {
            prefs.getIfaaToken();
            // The code returned by buildRequest picks the next step. A success result is returned
            // as built, and a code matching none of the four branches is also returned unchanged.
            result = syncHandler.buildRequest();
            String ret = result.getCode();
            if (IFAACommon.IFAA_SUCCESS.compareToIgnoreCase(ret) == 0) {
            } else if (IFAACommon.IFAA_STATUS_REGISTERED.compareToIgnoreCase(ret) == 0) {
                result = authHandler.checkEnvironment();
            } else if (IFAACommon.IFAA_STATUS_NOT_REGISTERED.compareToIgnoreCase(ret) == 0) {  //认证密钥未生成，重新注册
                result = registration.checkEnvironment();
            } else if (IFAACommon.IFAA_STATUS_DELETED.compareToIgnoreCase(ret) == 0) {   //token无效，重新注册
                // The stored token is cleared before re-registering, and REG_INIT_EXT is passed
                // on; processResponse later routes that same action name to registration.
                prefs.saveIfaaToken(null);
                result = registration.checkEnvironment("REG_INIT_EXT");
            }
        }

        // MNO SDK 流程下对返回数据做 Base64 编码
        if (process == Common.IFAAProcess.IFAA_MNO_SDK) {
            String msg = result.getMsg();
            MyLog.debug(">>>ifaaReg：" + msg);
            // Only a success message is encoded, so error text stays readable. The DEFAULT flag
            // inserts line breaks into the output, unlike the NO_WRAP flag used inside the
            // handlers.
            if (result.getCode().equals(IFAACommon.IFAA_SUCCESS) && msg != null) {
                msg = Base64.encodeToString(msg.getBytes(), Base64.DEFAULT);
                result.setMsg(msg);
            }
        }
        return result;
    }

    /**
     * Failures before dispatch are reported through callback.onResult directly. After dispatch,
     * the chosen handler reports its own result, so the final check only fires for a non-success
     * code left in result.
     */
    public void processResponse(String response, IFAACallback callback) {
        // Starts as success so that, when nothing fails, the final check at the end sends nothing.
        IFAAResult result = new IFAAResult(IFAACommon.IFAA_SUCCESS, "执行成功");
        if (process == Common.IFAAProcess.IFAA_MNO_SDK) {
            if (CheckUtil.isEmpty(response)) {
                result.init(IFAACommon.IFAA_SERVER_ERROR, "ifaaMsg为空");
                callback.onResult(result);
                return;
            }
            try {
                // Base64.decode throws IllegalArgumentException on bad input, which
                // is reported here as code 9.
                response = new String(Base64.decode(response, Base64.DEFAULT));
            } catch (Exception e) {
                result.init(IFAACommon.IFAA_SERVER_ERROR, "ifaaMsg解Base64失败");
                callback.onResult(result);
                return;
            }
        }

        MyLog.debug(">>>ifaaRsp：" + response);
        IFAAResponse ifaaResponse = IFAAResponse.fromJson(response);
        if (ifaaResponse == null) {
            result.init(IFAACommon.IFAA_SERVER_ERROR, "ifaaResponse序列化失败");
        } else {
            String action = ifaaResponse.getAction();
            if (CheckUtil.isEmpty(action)) {
                result.init(IFAACommon.IFAA_SERVER_ERROR, "action字段为空");
            } else {
                String token = ifaaResponse.getToken();

                // A sync response replaces result with the sync handler's outcome. If that outcome
                // is a failure, it is reported at the end even though the action below is still
                // dispatched.
                String syncResponse = ifaaResponse.getSyncResponse();
                if (!CheckUtil.isEmpty(syncResponse)) {
                    result = syncHandler.handleSyncResponse(syncResponse, token);
                }
                //注销时server主动下发的认证密钥无效通知
                String unRegRsp = ifaaResponse.getUnRegMsg();
                // An unregister message takes precedence: when one is present, the token from this
                // response is not saved.
                if (!CheckUtil.isEmpty(unRegRsp)) {
                    registration.handleUnRegMessage(unRegRsp);
                } else if (!StringUtils.isBlank(token)) {
                    prefs.saveIfaaToken(token);
                }

                switch (action) {
                    case "AUTH_INIT":
                        // completeOnResult makes the handler send a COMPLETED status as soon as
                        // the authenticator returns its result.
                        authHandler.setCompleteOnResult(true);
                        authHandler.handleServerResponse(response, callback);
                        break;
                    case "REG_INIT":
                    case "REG_INIT_EXT":
                        registration.setCompleteOnResult(true);
                        registration.handleServerResponse(response, callback);
                        break;
                    default:
                        // An unrecognised action leaves result as a server error, which the final
                        // check then sends to the callback.
                        result.init(IFAACommon.IFAA_SERVER_ERROR, "未知action : " + action);
                        break;
                }
            }
        }

        // The null check covers a null returned by handleSyncResponse; only a non-success code
        // reaches the callback here.
        if (result != null && result.getCode().compareToIgnoreCase(IFAACommon.IFAA_SUCCESS) != 0) {
            callback.onResult(result);
        }
    }

}
