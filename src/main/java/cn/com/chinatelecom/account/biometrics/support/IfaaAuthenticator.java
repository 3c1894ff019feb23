/*
 * Implements AuthProvider on top of IFAAManager and holds no state, creating a fresh IFAAManager
 * for each init or authentication. collectSupportInfo gathers face and fingerprint support,
 * enrolment and camera permission into JSON, and resolveAuthType reads those same keys to choose a
 * method. initAuth and authenticate both build an IFAABaseInfo whose default UI shows the host app
 * name, then translate IFAA results into AuthResult codes.
 */
package cn.com.chinatelecom.account.biometrics.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import cn.com.chinatelecom.account.api.AuthConstants;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.internal.ConfigUtils;

import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class IfaaAuthenticator implements AuthProvider {

    private static final String TAG = "IfaaAuthenticator";

    /**
     * Maps IFAA results to local codes: "0" stays 0, "3" becomes 80403, and a code that is not a
     * number, or a null result, becomes 80454 with a fixed message.
     */
    private AuthResult toAuthResult(IFAAResult result) {
        AuthResult authResult = new AuthResult();

        try {
            authResult.code = Integer.parseInt(result.getCode());
            if (authResult.code != 0) {
                authResult.code = authResult.code + 80400;
            }
            authResult.message = result.getMsg();
        } catch (Exception e) {
            authResult.code = 80454;
            authResult.message = "Initializes the IFAA certification error";
            e.printStackTrace();
        }

        return authResult;
    }

    private IFAABaseInfo createBaseInfo(Context context, IFAAAuthTypeEnum authType) {
        AuthPageConfig config = AuthPageLauncher.getConfig();
        // The app name from the stored page config wins; otherwise the host app name from
        // ConfigUtils is used.
        String authAppName = config != null && config.getAuthAppName() != null ? config.getAuthAppName() : ConfigUtils.getAppName(context);
        IFAABaseInfo baseInfo = new IFAABaseInfo(context);
        baseInfo.setAuthType(authType);
        baseInfo.usingDefaultAuthUI(authAppName, "");
        return baseInfo;
    }

    @Override
    public int resolveAuthType(final Context context, boolean supportOneKey) {
        // These keys must match the ones collectSupportInfo writes; optBoolean reads a missing key
        // as false.
        JSONObject deviceInfo = this.collectSupportInfo(context);
        boolean isSupportedFace = deviceInfo.optBoolean("isSupportedFace");
        boolean hasEnrolledFaceId = deviceInfo.optBoolean("hasEnrolledFaceId");
        boolean hasCameraPermission = deviceInfo.optBoolean("hasCameraPermission");
        // Face is chosen first and needs hardware support, an enrolled face and the camera
        // permission; fingerprint needs only support and an enrolled finger.
        if (isSupportedFace && hasEnrolledFaceId && hasCameraPermission) {
            return AuthConstants.AUTH_FACE;
        } else {
            boolean isSupportedFinger = deviceInfo.optBoolean("isSupportedFingerprint");
            boolean hasEnrolledFingerprint = deviceInfo.optBoolean("hasEnrolledFingerprints");
            if (isSupportedFinger && hasEnrolledFingerprint) {
                return AuthConstants.AUTH_FINGERPRINT;
            } else {
                // Example: with no usable biometrics and one-key allowed the result is
                // AUTH_ONEKEY, otherwise AUTH_NONE.
                return supportOneKey ? AuthConstants.AUTH_ONEKEY : AuthConstants.AUTH_NONE;
            }
        }
    }

    @Override
    public AuthResult initAuth(final Context context, int authType) {
        // Every type other than AUTH_FINGERPRINT maps to face, so callers pass only face or
        // fingerprint, as CtAuth does after filtering out none and one-key.
        IFAAAuthTypeEnum authTypeEnum = authType == AuthConstants.AUTH_FINGERPRINT ? IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT : IFAAAuthTypeEnum.AUTHTYPE_FACE;
        IFAABaseInfo baseInfo = this.createBaseInfo(context, authTypeEnum);
        IFAAManager ifaaManager = new IFAAManager(baseInfo);
        return this.toAuthResult(ifaaManager.ifaaAuthInit());
    }

    @Override
    public JSONObject collectSupportInfo(Context context) {
        boolean isSupportedFingerprint = IFAAManager.isSupportIFAA(context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        boolean isSupportedFace = IFAAManager.isSupportIFAA(context, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        boolean hasEnrolledFingerprint = IFAAManager.hasEnrolled(context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        boolean hasEnrolledFace = IFAAManager.hasEnrolled(context, IFAAAuthTypeEnum.AUTHTYPE_FACE);
        // Camera permission is checked here because resolveAuthType refuses face without it.
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        JSONObject collectInfo = new JSONObject();

        // A put failure is only printed and whatever keys were written are still returned; missing
        // ones then read as false.
        try {
            collectInfo.put("isSupportedFingerprint", isSupportedFingerprint);
            collectInfo.put("isSupportedFace", isSupportedFace);
            collectInfo.put("hasEnrolledFingerprints", hasEnrolledFingerprint);
            collectInfo.put("hasEnrolledFaceId", hasEnrolledFace);
            collectInfo.put("hasCameraPermission", hasCameraPermission);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return collectInfo;
    }

    /**
     * The token goes to IFAAManager.ifaaAuth, and the callback receives the result after the same
     * code mapping that initAuth uses.
     */
    public void authenticate(Context context, int authType, String token, final AuthResultCallback callback) {
        IFAAAuthTypeEnum authTypeEnum = authType == AuthConstants.AUTH_FINGERPRINT ? IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT : IFAAAuthTypeEnum.AUTHTYPE_FACE;
        IFAABaseInfo baseInfo = this.createBaseInfo(context, authTypeEnum);
        IFAAManager ifaaManager = new IFAAManager(baseInfo);
        ifaaManager.ifaaAuth(token, new IFAACallback() {
            @Override
            public void onStatus(AuthStatusCode code) {
            }

            @Override
            public void onResult(IFAAResult result) {
                AuthResult authResult = IfaaAuthenticator.this.toAuthResult(result);
                callback.onResult(authResult);
            }
        });
    }
}
