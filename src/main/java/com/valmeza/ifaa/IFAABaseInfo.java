/*
 * Holds the settings for one IFAA authentication: the protocol and request versions, the chosen
 * biometric type, the transaction and user identifiers, the default-UI titles, and the SMS phone
 * number, request id and strategy. The authenticator for the current type is built on first use by
 * getAuthenticator. setAuthType rebuilds it when the type changes. When the SDK factory gives
 * null, createAuthenticator returns a no-op authenticator, so callers never get null. The two
 * static flags are shared by every instance, and their instance setters change them for all
 * instances.
 */
package com.valmeza.ifaa;

import android.content.Context;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.utils.AuthenticatorUtils;
import com.valmeza.sms.constants.Strategy;
import com.ifaa.sdk.api.AuthenticatorManager;
import com.ifaa.sdk.auth.AuthInfo;
import com.ifaa.sdk.auth.AuthenticatorCallback;
import com.ifaa.sdk.auth.IAuthenticator;
import com.ifaa.sdk.auth.message.AuthenticatorMessage;

public class IFAABaseInfo {

    private static final String IFAA_VERSION = "2.0";
    private static final String REQUEST_VERSION = "2.0.0";
    private Context context;

    private String ifaaVersion = IFAA_VERSION;
    private String requestVersion = REQUEST_VERSION;
    private IFAAAuthTypeEnum authType = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
    /**
     * Cached authenticator. It stays null until the first getAuthenticator call or until
     * setAuthType picks a different type.
     */
    private IAuthenticator authenticator = null;

    //交易信息，默认值
    private String transactionID = "simpleIFAA_android";
    /**
     * These defaults are sent unless the setters below replace them before the request is built.
     */
    private String userID = "sampleUser0000";
    private String transactionPayload = "transPayload";
    private String transactionType = "simpleIFAA_android";

    private String reasonTitle = null;
    private String fallbackTitle = null;
    private boolean usingDefaultAuthUI = false;
    // for SMS IFAA
    private String phoneNumber = null;
    private String requestId = null;
    private Strategy strategy = Strategy.DEFAULT;

    /**
     * Static, so one value is shared by every IFAABaseInfo instance; setShowPowerByIfaaTv writes
     * it for all of them.
     */
    static public Boolean showPowerByIfaaTv = true;
    public static boolean useFaceAuthAtReg = true;

    public boolean getUsingDefaultAuthUI(){
        return usingDefaultAuthUI;
    }

    public void setUsingDefaultAuthUI(boolean usingDefaultAuthUI){
        this.usingDefaultAuthUI = usingDefaultAuthUI;
    }

    public String getReasionTitle() {
        return reasonTitle;
    }

    private void setReasionTitle(String reasionTitle) {
        this.reasonTitle = reasionTitle;
    }

    public String getFallbackTitle() {
        return fallbackTitle;
    }

    private void setFallbackTitle(String fallbackTitle) {
        this.fallbackTitle = fallbackTitle;
    }

    /**
     * Sets both titles and switches the default-UI flag on in a single call.
     */
    public void usingDefaultAuthUI(String reasonTitle, String fallbackTitle){
        setReasionTitle(reasonTitle);
        setFallbackTitle(fallbackTitle);
        setUsingDefaultAuthUI(true);
    }

    /**
     * Keeps the context exactly as passed and sets up MyLog with it. setContext, by contrast,
     * stores the application context.
     */
    public IFAABaseInfo(Context context){
        this.context = context;
        MyLog.init(context);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Stores the application context, not the one passed in. A null argument throws
        // NullPointerException here.
        this.context = context.getApplicationContext();
    }

    public IFAAAuthTypeEnum getAuthType(){
        return authType;
    }

    /**
     * Creates a new authenticator only when the type actually differs. Passing the current type
     * keeps the cached instance. The old type is replaced only after creation succeeds.
     */
    public void setAuthType(IFAAAuthTypeEnum authType){
        if(authType != this.authType){
            this.authenticator = createAuthenticator(authType);
            this.authType = authType;
        }
    }

    /**
     * Never returns null, because createAuthenticator always returns an object. Later calls reuse
     * the same instance until setAuthType swaps it.
     */
    public IAuthenticator getAuthenticator(){
        if(this.authenticator == null){
          this.authenticator = createAuthenticator(authType);
        }
        return this.authenticator;
    }

    /**
     * Passes the type's numeric value and the parameters from AuthenticatorUtils to the SDK
     * factory, using the context held at this moment.
     */
    private IAuthenticator createAuthenticator(IFAAAuthTypeEnum authType){

        IAuthenticator authenticator = AuthenticatorManager.create(context, authType.getValue(), AuthenticatorUtils.getAuthenticatorParam(context));

        // fall back to a no-op authenticator when none could be created
        if(authenticator == null){
            // The no-op reports unsupported, not enrolled, status and init result 0, and an empty
            // id list. It returns null for auth info, device id and the synchronous process call.
            // Cancel, the callback process call and enrollment do nothing, so no callback is ever
            // invoked.
            return new IAuthenticator() {
                @Override
                public int checkUserStatus(String s) {
                    return 0;
                }

                @Override
                public boolean hasEnrolled() {
                    return false;
                }

                @Override
                public int getEnabled() {
                    return 0;
                }

                @Override
                public void cancel() {

                }

                @Override
                public void process(AuthenticatorMessage authenticatorMessage, AuthenticatorCallback authenticatorCallback) {

                }

                @Override
                public String process(AuthenticatorMessage authenticatorMessage) {
                    return null;
                }

                @Override
                public void startSystemEnrollManger() {

                }

                @Override
                public void cancel(Context context) {

                }

                @Override
                public AuthInfo getAuthInfo() {
                    return null;
                }

                @Override
                public int init(Context context) {
                    return 0;
                }

                @Override
                public String getDeviceId() {
                    return null;
                }

                @Override
                public boolean isSupported() {
                    return false;
                }

                @Override
                public int[] getIDList() {
                    return new int[0];
                }
            };
        }

        return authenticator;
    }
    public String getTransactionID() {
        return transactionID;
    }

    public String getUserID() {
        return userID;
    }

    public String getIfaaVersion() {
        return ifaaVersion;
    }

    public String getRequestVersion() {
        return requestVersion;
    }

    public String getTransactionPayload() {
        return transactionPayload;
    }

    public String getTransactionType() {
        return transactionType;
    }

    /**
     * Reads the shared static flag, not per-instance state.
     */
    public Boolean getShowPowerByIfaaTv() {
        return showPowerByIfaaTv;
    }

    public void setShowPowerByIfaaTv(Boolean showPowerByIfaaTv) {
        IFAABaseInfo.showPowerByIfaaTv = showPowerByIfaaTv;
    }

    public boolean isUseFaceAuthAtReg() {
        return useFaceAuthAtReg;
    }

    /**
     * Writes the static field through the instance, so the change is seen by every instance.
     */
    public void setUseFaceAuthAtReg(boolean useFaceAuthAtReg) {
        this.useFaceAuthAtReg = useFaceAuthAtReg;
    }

    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber = phoneNumber;
    }

    public void setStrategy(Strategy strategy){
        this.strategy = strategy;
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }

    public Strategy getStrategy(){
        return strategy;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setTransactionPayload(String transactionPayload) {
        this.transactionPayload = transactionPayload;
    }

}
