/*
 * Robolectric tests of the biometric login SDK, driven through CtAuth against the local
 * CloudServer that ServerTestBase starts. Every test first re-runs init with one-key login turned
 * off. The page tests pre-login, build the biometric page from the recorded intent, click through
 * the privacy dialog and let the device answer with touch(). All results arrive through one
 * ResultListener that parses each into answer, so each assertion reads the latest result. Device
 * behaviour is steered through StandInDevice's static fields, which ServerTestBase resets before
 * each test.
 */
package cn.com.chinatelecom.account.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.chinatelecom.account.api.AuthConstants;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.biometrics.support.AuthSession;
import cn.com.chinatelecom.account.biometrics.ui.BiomAuthActivity;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.com.chinatelecom.account.sdk.internal.ConfigUtils;

import com.ifaa.sdk.api.StandInDevice;
import com.valmeza.ServerTestBase;
import com.valmeza.ifaa.R;
import com.valmeza.ifaa.activity.FingerPrintAuthActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CtAuthTest extends ServerTestBase {

    private final CtAuth ctAuth = CtAuth.getInstance();
    /**
     * Overwritten by each callback, so assertions always see the most recent result.
     */
    private JSONObject answer;
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onResult(String result) {
            try {
                answer = new JSONObject(result);
            } catch (Exception e) {
                // A result that is not JSON fails the test at once and shows the raw text.
                throw new AssertionError(result, e);
            }
        }
    };

    @Before
    public void initSdk() {
        // One-key login is off here, so pre-login takes the biometric path;
        // preLoginFailuresAreMappedTo804xx turns it on to check the other path.
        AuthConstants.setOneKeyEnabled(false);
        ctAuth.init(app, "app-id", "app-key", false);
    }

    /**
     * Every layout and view id comes from this module's resources; the tests find views by the
     * same ids.
     */
    private AuthPageConfig config() {
        return new AuthPageConfig.Builder()
                .setBiomAuthActivityLayoutId(R.layout.ct_account_biom_auth_activity)
                .setBiomAuthActivityViewIds(R.id.ct_account_biom_nav_goback, R.id.ct_account_biom_title_text,
                        R.id.ct_account_biom_desensphone, R.id.ct_account_biom_brand_view,
                        R.id.ct_account_biom_login_icon, R.id.ct_account_biom_login_text,
                        R.id.ct_account_biom_other_login_way, R.id.ct_auth_biom_privacy_checkbox,
                        R.id.ct_auth_biom_privacy_text)
                .setBiomDialogTitle("Account")
                .setFingerprintAuth("Fingerprint login", R.drawable.ct_account_fingerprint_icon, "Tap to log in")
                .setFaceAuth("Face login", R.drawable.ct_account_face_icon, "Tap to log in")
                .setPrivacyDialogLayoutId(R.layout.ct_account_privacy_dialog)
                .setPrivacyDialogViewIds(R.id.ct_account_dialog_privacy, R.id.ct_account_dialog_cancel, R.id.ct_account_dialog_confirm)
                .setWebviewActivityLayoutId(R.layout.ct_account_privacy_webview_activity)
                .setWebviewActivityViewIds(R.id.ct_account_webview_goback, R.id.ct_account_progressbar_gradient, R.id.ct_account_webview)
                .build();
    }

    /** Pre-login, then opens the login page it starts from the given context. */
    private BiomAuthActivity openPage(Context host) {
        // Pre-login runs first, so the session it starts is in place when the page opens.
        ctAuth.requestPreLogin(new CtSetting(5000, 5000, 10000), listener);
        ctAuth.openAuthActivity(host, config(), listener);
        // Robolectric records the started intent rather than launching it, so the page is built
        // from that intent explicitly.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Without the camera permission the SDK picks fingerprint, as deviceEnvironmentAndAuthType
        // also checks.
        assertEquals(AuthConstants.AUTH_FINGERPRINT, intent.getIntExtra("authType", 0));
        return Robolectric.buildActivity(BiomAuthActivity.class, intent).setup().get();
    }

    @Test
    public void preLoginStartsASessionAndTellsReceivers() {
        ctAuth.requestPreLogin(new CtSetting(5000, 5000, 10000), listener);
        assertEquals(0, answer.optInt("result"));
        assertNotNull(answer.optJSONObject("data").optString("sessionId", null));
        assertTrue(AuthSession.hasValidSession());
        // Pre-login also broadcasts an intent with the preAuth action, and it is the first
        // broadcast of the test.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("cn.com.chinatelecom.account.sdk.preAuth.Action", broadcast.getAction());
    }

    @Test
    public void preLoginFailuresAreMappedTo804xx() {
        // With no device id, pre-login fails with 80417.
        StandInDevice.deviceId = null;
        ctAuth.requestPreLogin(new CtSetting(5000, 5000, 10000), listener);
        assertEquals(80417, answer.optInt("result"));

        // deviceId is still null here, yet the answer is 80455, so the failure for no supported
        // types is reported ahead of the device id one; getAuthType then reports AUTH_NONE.
        StandInDevice.supportedTypes = 0;
        ctAuth.requestPreLogin(new CtSetting(5000, 5000, 10000), listener);
        assertEquals(80455, answer.optInt("result"));
        assertEquals(AuthConstants.AUTH_NONE, ctAuth.getAuthType());

        // Both device fields are still unusable, yet the one-key path succeeds: it returns an
        // access code, and openAuthActivity answers 0 without starting a page.
        AuthConstants.setOneKeyEnabled(true);
        ctAuth.requestPreLogin(new CtSetting(5000, 5000, 10000), listener);
        assertEquals(0, answer.optInt("result"));
        assertNotNull(answer.optJSONObject("data").optString("accessCode", null));
        ctAuth.openAuthActivity(app, config(), listener);
        assertEquals(0, answer.optInt("result"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deviceEnvironmentAndAuthType() throws Exception {
        // checkDeviceEnv returns a JSON object with exactly five entries, among them face support
        // and camera permission.
        JSONObject env = new JSONObject(ctAuth.checkDeviceEnv());
        assertEquals(5, env.length());
        assertTrue(env.getBoolean("isSupportedFace"));
        assertFalse(env.getBoolean("hasCameraPermission"));
        // The auth type follows the camera permission: fingerprint without it, face once it is
        // granted.
        assertEquals(AuthConstants.AUTH_FINGERPRINT, ctAuth.getAuthType());
        grantCamera();
        assertEquals(AuthConstants.AUTH_FACE, ctAuth.getAuthType());
    }

    @Test
    public void loginAfterAcceptingThePrivacyAgreementAnswersTheAccessCode() throws Exception {
        // This test opens the page from an Activity, while pageErrorsBackAndAgreement opens it
        // from the Application, so both host kinds are covered.
        BiomAuthActivity page = openPage(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("Fingerprint login", ((TextView) page.findViewById(R.id.ct_account_biom_title_text)).getText().toString());
        // The phone number is shown masked with asterisks.
        assertTrue(((TextView) page.findViewById(R.id.ct_account_biom_desensphone)).getText().toString().contains("****"));

        // Tapping login before agreeing shows the privacy dialog; confirming ticks the checkbox
        // and starts the fingerprint activity.
        page.findViewById(R.id.ct_account_biom_login_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ct_account_dialog_confirm).performClick();
        assertTrue(((CheckBox) page.findViewById(R.id.ct_auth_biom_privacy_checkbox)).isChecked());
        assertEquals(FingerPrintAuthActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // After the touch the device has answered, and the listener holds the login result.
        touch();
        assertEquals(0, answer.getInt("result"));
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getString("accessCode").length() > 0);
        // authCode must be exactly 64 lowercase hex characters.
        assertTrue(data.getString("authCode").matches("[0-9a-f]{64}"));
        // ifaaMsg is Base64 JSON, and a first login yields a REG request.
        assertEquals("REG", new JSONObject(new String(android.util.Base64.decode(answer.getString("ifaaMsg"), 0))).getString("action"));
        // A successful login ends the session.
        assertFalse(AuthSession.hasValidSession());

        // The page finishes only after the main looper runs, which is why touch() comes before the
        // check.
        ctAuth.finishAuthActivity();
        touch();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageErrorsBackAndAgreement() throws Exception {
        BiomAuthActivity page = openPage(app);
        // The agreement text opens a dialog whose WebView loads the configured protocol URL.
        page.findViewById(R.id.ct_auth_biom_privacy_text).performClick();
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.ct_account_webview);
        assertEquals(ConfigUtils.getCtProtocolUrl(), shadowOf(webView).getLastLoadedUrl());

        ((CheckBox) page.findViewById(R.id.ct_auth_biom_privacy_checkbox)).setChecked(true);
        // TEE result 102, which IFAAManagerTest sees as code 12, reaches this listener as 80412;
        // with the box ticked beforehand, tapping the login text needs no dialog confirm.
        StandInDevice.nextResult = 102;
        page.findViewById(R.id.ct_account_biom_login_text).performClick();
        touch();
        assertEquals(80412, answer.getInt("result"));

        // Going back reports RESULT_CODE_CANCEL and finishes the page.
        page.findViewById(R.id.ct_account_biom_nav_goback).performClick();
        touch();
        assertEquals(BiomAuthActivity.RESULT_CODE_CANCEL, answer.getInt("result"));
        assertTrue(page.isFinishing());

        // A result without a result field is passed on with its msg unchanged.
        AuthSession.notifyResult(app, "{\"msg\":\"no result\"}", "r1");
        touch();
        assertEquals("no result", answer.getString("msg"));
        // A result of 0 sent at this point is answered with RESULT_CODE_NO_SESSION instead of
        // success.
        AuthSession.notifyResult(app, "{\"result\":0,\"data\":{}}", "r2");
        touch();
        assertEquals(BiomAuthActivity.RESULT_CODE_NO_SESSION, answer.getInt("result"));
    }
}
