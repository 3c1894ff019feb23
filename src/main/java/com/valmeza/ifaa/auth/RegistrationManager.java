/*
 * Builds the client side of IFAA fingerprint registration and restores missing local key material
 * from the server's reply. buildRequest assembles a JSON request from IFAABaseInfo. When the
 * framework does not support the requested biometric type, it uses the compatible authenticator:
 * it checks for the stored token's user key and for the device and hardware keys, and adds a
 * Base64 sync request with a fresh key exchange if any is missing. The syncUser, syncDevice and
 * masterSecret fields carry that decision to handleSyncResponse, so buildRequest must run first on
 * the same instance. When nothing needs syncing and a token is stored, checkLocalRegistration asks
 * the authenticator for the user's status and then keeps or clears the token.
 */
package com.valmeza.ifaa.auth;

import android.os.Build;
import android.util.Base64;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.bean.IFAARequest;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.bean.KeyExchange;
import com.valmeza.ifaa.bean.SessionKey;
import com.valmeza.ifaa.bean.SyncRequest;
import com.valmeza.ifaa.bean.SyncResponse;
import com.valmeza.ifaa.constants.EtasCipherSuite;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.valmeza.ifaa.utils.JsonUtil;
import com.ifaa.sdk.api.AuthenticatorManager;
import com.ifaa.sdk.authenticatorservice.common.manager.IFAAFwFactory;
import com.ifaa.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.ifaa.sdk.authenticatorservice.compat.manager.EtasContextManager;
import com.ifaa.sdk.authenticatorservice.compat.manager.EtasMasterSecret;
import com.ifaa.sdk.authenticatorservice.compat.manager.UserManager;
import com.ifaa.sdk.util.StringUtils;

import org.json.JSONException;

/**
 * 指纹注册相关类
 */
public class RegistrationManager {

    /**
     * Supplies the context, authenticator, user and transaction data that every method reads; it
     * stays null if the constructor received null.
     */
    private IFAABaseInfo baseInfo = null;
    /**
     * Persists the registration token across calls; buildRequest reads it and
     * checkLocalRegistration writes it.
     */
    private IfaaSharedPreferences preferences = null;
    /**
     * Key-exchange state that buildRequest creates only when it requests a sync;
     * handleSyncResponse derives the session key from it, so it must be the same object whose
     * exchange went to the server.
     */
    private EtasMasterSecret masterSecret = null;
    /**
     * Set by buildRequest on the compatible path when the device key or the hardware key is
     * absent.
     */
    private boolean syncDevice = false;
    /**
     * Set by buildRequest on the compatible path when no token is stored or no user key entry
     * exists for it.
     */
    private boolean syncUser = false;

    public RegistrationManager(IFAABaseInfo ifaaBaseInfo) {
        // A missing IFAA initialisation is only logged; construction still continues.
        if (!IFAAManager.isInit) {
            MyLog.error("请在Application中调用ETASManager.IFAAInit(context);进行IFAA初始化，否则将会出现不可预测的异常");
        }
        // On null input this returns early and leaves both baseInfo and preferences null.
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        this.preferences = new IfaaSharedPreferences(ifaaBaseInfo);
        this.baseInfo = ifaaBaseInfo;
    }

    /**
     * 拼装IFAA注册的指纹请求
     *
     * @return com.valmeza.ifaa.bean.IFAAResult
     */
    public IFAAResult buildRequest() {

        IFAAResult ifaaResult = null;
        // Without a device id no request is built; the TEE error result is returned before the
        // sync flags or the master secret are touched.
        if (StringUtil.isBlank(this.baseInfo.getAuthenticator().getDeviceId())) {
            MyLog.error("TEE 错误:deviceId == null");
            return new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR, "TEE 错误:deviceId == null");
        }

        // Read once and used twice: to look up the user key entry and to choose between returning
        // the request and checking local status.
        String token = this.preferences.getIfaaToken();
        IFAARequest ifaaRequest = new IFAARequest();
        ifaaRequest.setVer(this.baseInfo.getRequestVersion());
        ifaaRequest.setAction("CAP");
        ifaaRequest.setTransId(this.baseInfo.getTransactionID());
        ifaaRequest.setTransPayload(this.baseInfo.getTransactionPayload());
        ifaaRequest.setTransType(this.baseInfo.getTransactionType());
        ifaaRequest.setUserId(this.baseInfo.getUserID());
        ifaaRequest.setPackageId("com.valmeza.ifaa");
        ifaaRequest.setPlatform("1");
        ifaaRequest.setAuthType(this.baseInfo.getAuthType().getValue());
        ifaaRequest.setIfaaVer(baseInfo.getIfaaVersion());
        ifaaRequest.setDeviceId(this.baseInfo.getAuthenticator().getDeviceId());
        // The authenticator's auth data is Base64-encoded with NO_WRAP so it stays one unbroken
        // string inside the JSON field.
        ifaaRequest.setIfaaMsg(Base64.encodeToString(
                AuthenticatorManager.getAuthData(this.baseInfo.getContext(), null).getBytes(), Base64.NO_WRAP));

        //兼容接口口标志性变量清空
        this.syncUser = false;
        // Resetting the state from an earlier call means a framework-path request, or one needing
        // no sync, leaves handleSyncResponse with nothing to do, and it returns null.
        this.syncDevice = false;
        this.masterSecret = null;

        // 系统框架不支持当前认证类型时使用兼容认证器
        boolean isCompatAuthenticator = true;
        org.ifaa.android.manager.IFAAManager manager = IFAAFwFactory.getIFAAManager(this.baseInfo.getContext());
        // getSupportBIOTypes returns a bitmask, and the AND with the auth type value is nonzero
        // only if that type's bit is set. For example, a mask of 3 and a type value of 2 give 2,
        // so the framework path is kept.
        if (manager != null && (manager.getSupportBIOTypes(this.baseInfo.getContext())
                & this.baseInfo.getAuthType().getValue()) != 0) {
            isCompatAuthenticator = false;
        }
        MyLog.debug("查询状态 isCompatAuthenticator: " + isCompatAuthenticator);
        if (isCompatAuthenticator) {

            //比对用户是否存在
            if (StringUtils.isEmpty(token)) {
                this.syncUser = true;
            } else {
                // Checks whether the compatible key store holds a user key entry under the token's
                // bytes.
                boolean isSyncUser = UserManager.isKeyEntry(token.getBytes());
                MyLog.debug("查询状态 isSyncUser: " + isSyncUser);
                if (!isSyncUser) {
                    this.syncUser = true;
                }
            }

            //比对设备密钥是否存在,或者硬件密钥是否存在
            EtasContextManager.getInstance().setContext(this.baseInfo.getContext());
            boolean isDeviceKeyExist = DeviceManager.isDeviceKeyExist();
            boolean isHwKeyExist = DeviceManager.isHwKeyExist();
            // If either key is absent, a device sync is requested, and the server's reply must
            // then carry both the device key and the hardware key.
            if (!isDeviceKeyExist || !isHwKeyExist) {
                this.syncDevice = true;
            }
            MyLog.debug("查询状态 isDeviceKeyExist: " + isDeviceKeyExist);
            MyLog.debug("查询状态 isHwKeyExist: " + isHwKeyExist);

            //服务端同步注册请求
            if (this.syncUser || this.syncDevice) {
                // A new master secret is created for each sync request; its key exchange goes into
                // the request, and handleSyncResponse later processes the reply with this same
                // object.
                this.masterSecret = new EtasMasterSecret();
                KeyExchange keyExchange = this.masterSecret.createKeyExchange();
                SyncRequest syncRequest = new SyncRequest();
                syncRequest.setSyncDevice(this.syncDevice);
                syncRequest.setKeyExchange(keyExchange);

                //API 23及以上支持ECDSA和RSA算法套件，以下仅支持RSA
                int[] cipherSuites;
                // API level 23 is Android 6.0; below it only the RSA suite is offered, and from it
                // on ECDSA is listed first.
                if (Build.VERSION.SDK_INT >= 23) {
                    cipherSuites = new int[]{EtasCipherSuite.ECDSA_AES256_SHA256.getValue(), EtasCipherSuite.RSA_AES256_SHA256.getValue()};
                } else {
                    cipherSuites = new int[]{EtasCipherSuite.RSA_AES256_SHA256.getValue()};
                }

                syncRequest.setCipherSuites(cipherSuites);
                // Base64.DEFAULT inserts line breaks into long output, unlike the NO_WRAP encoding
                // used for ifaaMsg.
                String syncRequestBase = Base64.encodeToString(JsonUtil.toJson(syncRequest).getBytes(), Base64.DEFAULT);
                ifaaRequest.setSyncRequest(syncRequestBase);
            }
        }

        String ifaaRequestJson = ifaaRequest.toJson();
        MyLog.debug("查询状态 ifaaRequestJson is : \n" + ifaaRequestJson);
        // The test is for null, not empty. An empty token on the compatible path has already set
        // syncUser, but on the framework path it reaches checkLocalRegistration.
        if (token == null || this.syncUser || this.syncDevice) {
            // 本地尚未注册或需要同步，返回注册请求
            ifaaResult = new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaRequestJson);
        } else {
            // 检查本地注册状态
            ifaaResult = this.checkLocalRegistration(token);
        }

        return ifaaResult;
    }

    /**
     * 处理服务器返回的同步信息
     *
     * @param responseMsg
     * @param token
     * @return com.valmeza.ifaa.bean.IFAAResult，成功时为 null
     */
    public IFAAResult handleSyncResponse(String responseMsg, String token) {
        // Returns null on success, and also when neither flag is set. Each failure returns a
        // server-error result at its first failed step, so keys imported before that step stay
        // imported.
        if (this.syncDevice) {
            // responseMsg is expected to be the Base64 encoding of a JSON SyncResponse; a parse
            // failure only prints the stack trace and leaves syncResponse null.
            String decodeString = new String(Base64.decode(responseMsg, Base64.DEFAULT));
            SyncResponse syncResponse = null;
            try {
                // 解析同步响应
                syncResponse = JsonUtil.fromJson(decodeString, SyncResponse.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A device sync requires both the encrypted device key and the encrypted hardware key.
            if (syncResponse == null || StringUtils.isEmpty(syncResponse.getEncIfaaKey()) || StringUtils.isEmpty(syncResponse.getEncHwkey())) {
                MyLog.error("system error,synchronous response parameter is empty.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,synchronous response parameter is empty.");
            }


            KeyExchange serverKeyExchange = syncResponse.getKeyExchange();
            if (serverKeyExchange == null) {
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "keyExchange is null");
            }

            // The server's random and master IV are both checked for null before any session key
            // is derived.
            if (serverKeyExchange.getRandom() == null) {
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "server Random is null");
            }

            if (serverKeyExchange.getMasterIv() == null) {
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "server iv is null");
            }

            SessionKey sessionKey;
            try {
                // Any exception while deriving the session key becomes a server error carrying
                // that exception's message.
                sessionKey = this.masterSecret.calSession(serverKeyExchange);
            } catch (Exception e) {
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, e.getMessage());
            }

            byte[] deviceKey = this.masterSecret.decryptData(sessionKey, Base64.decode(syncResponse.getEncIfaaKey(), Base64.DEFAULT));
            // An empty decryption result is treated the same as a failed decryption.
            if (deviceKey == null || deviceKey.length < 1) {
                MyLog.error("system error,decrypt device key failed.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt device key failed.");
            }
            if (!DeviceManager.importDeviceKey(deviceKey)) {
                MyLog.error("system error,import device key failed.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,import device key failed.");
            }

            byte[] hwKey = this.masterSecret.decryptData(sessionKey, Base64.decode(syncResponse.getEncHwkey(), Base64.DEFAULT));
            if (hwKey == null || hwKey.length < 1) {
                MyLog.error("system error,decrypt hardware key failed.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt hardware key failed.");
            }
            if (!DeviceManager.importHwKey(hwKey)) {
                MyLog.error("system error,import hardware key failed.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,import hardware key failed.");
            }

        }

        // This branch also runs when syncDevice is set. In that case the response is decoded a
        // second time, the device key is imported again, and the user key pair is imported as
        // well. EncIfaaKey gives the device key and encAuthInfo the user key material.
        if (this.syncUser | this.syncDevice) {

            // The user key is stored under the token's bytes, so a blank token stops here even
            // when only a device sync was requested.
            if (StringUtil.isBlank(token)) {
                MyLog.error("token 字段为空，参数异常");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "token 字段为空，参数异常");
            }

            String decodeString = new String(Base64.decode(responseMsg, Base64.DEFAULT));
            SyncResponse syncResponse = null;
            try {
                // 解析同步响应
                syncResponse = JsonUtil.fromJson(decodeString, SyncResponse.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unlike the device block above, this requires encAuthInfo, and it demands encHwkey
            // only when syncDevice is set.
            if (syncResponse == null || StringUtils.isEmpty(syncResponse.getEncIfaaKey()) || StringUtils.isEmpty(syncResponse.getEncAuthInfo())) {
                MyLog.error("system error,synchronous response parameter is empty.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,synchronous response parameter is empty.");
            }


            KeyExchange serverKeyExchange = syncResponse.getKeyExchange();
            if (serverKeyExchange == null) {
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "keyExchange is null");
            }

            if (serverKeyExchange.getRandom() == null) {
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "server Random is null");
            }

            if (serverKeyExchange.getMasterIv() == null) {
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "server iv is null");
            }

            SessionKey sessionKey;
            try {
                sessionKey = this.masterSecret.calSession(serverKeyExchange);
            } catch (Exception e) {
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, e.getMessage());
            }

            byte[] deviceKey = this.masterSecret.decryptData(sessionKey, Base64.decode(syncResponse.getEncIfaaKey(), Base64.DEFAULT));
            if (deviceKey == null || deviceKey.length < 1) {
                MyLog.error("system error,decrypt user key failed.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt user key failed.");
            }

            byte[] authInfo = this.masterSecret.decryptData(sessionKey, Base64.decode(syncResponse.getEncAuthInfo(), Base64.DEFAULT));
            if (authInfo == null || authInfo.length < 1) {
                MyLog.error("system error,decrypt authInfo failed.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt authInfo failed.");
            }

            // The hardware key is checked, decrypted and imported only for device syncs, and
            // before the device key.
            if (this.syncDevice) {
                if (StringUtils.isEmpty(syncResponse.getEncHwkey())) {
                    MyLog.error("system error,synchronous hwKey is empty.");
                    return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,synchronous hwKey is empty.");
                }

                byte[] hwKey = this.masterSecret.decryptData(sessionKey, Base64.decode(syncResponse.getEncHwkey(), Base64.DEFAULT));
                if (hwKey == null || hwKey.length < 1) {
                    MyLog.error("system error,decrypt hardware key failed.");
                    return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt hardware key failed.");
                }
                if (!DeviceManager.importHwKey(hwKey)) {
                    MyLog.error("system error,import hardware key failed.");
                    return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,import hardware key failed.");
                }
            }

            if (!DeviceManager.importDeviceKey(deviceKey)) {
                MyLog.error("system error,import device key failed.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,import device key failed.");
            }

            // Stores the decrypted auth info under the token's bytes, the same key that
            // buildRequest's isKeyEntry lookup uses.
            if (!UserManager.importKeyPair(token.getBytes(), authInfo)) {
                MyLog.error("system error,import user key failed.");
                return new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,import user key failed.");
            }
        }

        // Reaching this point means every required import succeeded, or that no sync was pending.
        return null;
    }

    /**
     * 检查本地注册，返回检查结果
     *
     * @param token
     * @return com.valmeza.ifaa.bean.IFAAResult
     */
    public IFAAResult checkLocalRegistration(String token) {
        IFAAResult ifaaResult = null;

        int tempStatus;

        MyLog.debug("开始检查本地注册状态：token = " + token);

        // Per the messages below, status -1 or 1 means registered but the fingerprint data was
        // deleted, 2 means registered, 0 means not registered, and any other value is a client
        // error.
        tempStatus = this.baseInfo.getAuthenticator().checkUserStatus(token);

        MyLog.debug("本地注册状态： status = " + tempStatus);

        switch (tempStatus) {
            case -1:
            case 1:
                MyLog.info("本地指纹已经注册，但是注册的指纹模组数据已经被删除");
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_DELETED, "本地指纹已经注册，但是注册的指纹模组数据已经被删除");
                break;
            case 2:
                // Only status 2 saves the token, making it the token that the next buildRequest
                // reads.
                this.preferences.saveIfaaToken(token);
                MyLog.info("账号本地已经注册，注册的 TOKEN 为 ： " + token);
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_REGISTERED, token);
                break;
            case 0:
                MyLog.info("本地指纹尚未注册");
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_NOT_REGISTERED, "本地指纹尚未注册");
                break;
            default:
                ifaaResult = new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, "错误 ： 本地注册状态异常");
        }

        // Status 0 and unknown statuses clear the stored token, while -1 and 1 keep it. For
        // example, status 5 yields a client error with the token cleared, and status -1 yields the
        // deleted result with the token kept for the next buildRequest.
        if (tempStatus != 2
                && tempStatus != 1
                && tempStatus != -1) {
            MyLog.info("清除本地保存的 token 信息, token = " + token);
            this.preferences.saveIfaaToken(null);
        }

        return ifaaResult;
    }
}
