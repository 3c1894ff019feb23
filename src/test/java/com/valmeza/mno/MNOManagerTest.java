/*
 * Tests MNOManager's init, its device-based auth types, and login through the operator page and
 * pre-login, against the cloud server from the base class. Before each test, newProcess resets
 * MNOManager's two static fields by reflection and turns the static one-key switch off, so each
 * test starts as a new process would. Results reach the result field through the callback. Code
 * "0" means success, "1" means failure or not initialised, and "2" means missing rights.
 */
package com.valmeza.mno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.api.AuthConstants;
import cn.com.chinatelecom.account.biometrics.CtAuth;
import cn.com.chinatelecom.account.biometrics.ui.BiomAuthActivity;

import com.ifaa.sdk.api.StandInDevice;
import com.valmeza.ServerTestBase;
import com.valmeza.cloud.CloudServer;
import com.valmeza.ifaa.R;
import com.valmeza.ifaa.utils.HttpClient;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.valmeza.mno.bean.MNOResult;
import com.valmeza.mno.biz.MNOCallback;
import com.valmeza.mno.constants.MNOCommon;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

public class MNOManagerTest extends ServerTestBase {

    /**
     * Overwritten by every call, so each assert must follow the call it checks.
     */
    private MNOResult result;
    private final MNOCallback callback = new MNOCallback() {
        @Override
        public void onResult(MNOResult mnoResult) {
            result = mnoResult;
        }
    };

    /** A new process: MNOManager's static state starts empty. */
    @Before
    public void newProcess() throws Exception {
        // isInit goes back to false and ctAuthResult to null. Any other static state MNOManager
        // keeps would also need resetting here, or one test would leak into the next.
        for (String name : new String[]{"isInit", "ctAuthResult"}) {
            Field field = MNOManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("isInit") ? false : null);
        }
        // AuthConstants keeps the one-key switch in a static field, so it is reset along with the
        // rest of the process state.
        AuthConstants.setOneKeyEnabled(false);
    }

    @Test
    public void initFetchesCredentialsOnceAndLaterStartsReadThem() throws Exception {
        MNOManager.init(app);
        IfaaSharedPreferences sp = new IfaaSharedPreferences(app);
        String appSecret = sp.getAppSecret();
        assertTrue(sp.getAppId().startsWith("app"));
        assertNotNull(appSecret);

        // The restart is simulated with the server stopped, so the second init can only succeed
        // from stored credentials; the unchanged secret shows nothing new was written.
        newProcess();
        server.stop();
        MNOManager.init(app);
        assertEquals(appSecret, sp.getAppSecret());
        // Init works offline, but authPhone still needs the server for its pre-login. It therefore
        // fails with "1", and the pre-login's own 80001 result sits inside the message JSON.
        new MNOManager(app).authPhone(callback);
        assertEquals("1", result.getCode());
        assertEquals(80001, new JSONObject(result.getMsg()).getInt("result"));
    }

    @Test
    public void initFailureLeavesLoginUnavailableUntilALaterInit() {
        // With the server down, init fails and leaves login refused with the not-initialised
        // message.
        server.stop();
        MNOManager.init(app);
        new MNOManager(app).getPhone(callback);
        assertEquals("1", result.getCode());
        assertEquals("尚未初始化", result.getMsg());

        server = CloudServer.start();
        // The new server's URL is handed to HttpClient again before the later init, which then
        // succeeds, so authPhone returns "0".
        HttpClient.setBaseUrl(server.baseUrl());
        MNOManager.init(app);
        new MNOManager(app).authPhone(callback);
        assertEquals("0", result.getCode());
    }

    @Test
    public void authTypeFollowsTheDevice() {
        MNOManager.init(app);
        // Fingerprint is the default, granting the camera switches the list to face, and zero
        // supported types gives an empty list. Since these changes come after init, getAuthType
        // must read the device on each call.
        assertEquals(Arrays.asList(MNOCommon.AuthTypeEnum.AUTHTYPE_FINGERPRINT), MNOManager.getAuthType());
        grantCamera();
        assertEquals(Arrays.asList(MNOCommon.AuthTypeEnum.AUTHTYPE_FACE), MNOManager.getAuthType());
        StandInDevice.supportedTypes = 0;
        assertEquals(Collections.emptyList(), MNOManager.getAuthType());
    }

    @Test
    public void getPhoneLogsInThroughThePageAndClosesIt() throws Exception {
        MNOManager.init(app);
        // getPhone gets an Activity host, so the login page is started from it and can be read
        // back from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new MNOManager(host).getPhone(callback);
        Intent intent = shadowOf(host).getNextStartedActivity();
        BiomAuthActivity page = Robolectric.buildActivity(BiomAuthActivity.class, intent).setup().get();
        ((CheckBox) page.findViewById(R.id.ct_auth_biom_privacy_checkbox)).setChecked(true);
        // The privacy box is ticked before the login icon is clicked, and touch() then completes
        // the biometric step.
        page.findViewById(R.id.ct_account_biom_login_icon).performClick();
        touch();

        assertEquals("0", result.getCode());
        // On success the message is the request JSON: the stored appId, a non-empty accessCode,
        // and a 64-char lower-case hex authCode, the length of a SHA-256 hex digest.
        JSONObject request = new JSONObject(result.getMsg());
        assertEquals(new IfaaSharedPreferences(app).getAppId(), request.getString("appId"));
        assertTrue(request.getString("accessCode").length() > 0);
        assertTrue(request.getString("authCode").matches("[0-9a-f]{64}"));
        assertNotNull(request.getString("ifaaMsg"));
        // The page closes after a delay, so the test waits 1.7 s of real time and drains the main
        // looper before checking it.
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());

        // the pre-login made after the first login is used once; the next one needs the server
        server.stop();
        new MNOManager(host).getPhone(callback);
        assertEquals(BiomAuthActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        new MNOManager(host).getPhone(callback);
        assertEquals("1", result.getCode());
    }

    @Test
    public void authPhoneAnswersThePreLoginAndReportsMissingRights() throws Exception {
        MNOManager.init(app);
        // Re-initialising CtAuth with an empty appId and appKey leaves the app without rights. The
        // first authPhone still answers with a session carrying a sessionId, but the second is
        // reported as missing rights, code "2".
        CtAuth.getInstance().init(app, "", "", false);
        new MNOManager(app).authPhone(callback);
        assertEquals("0", result.getCode());
        assertTrue(new JSONObject(result.getMsg()).getJSONObject("data").has("sessionId"));

        new MNOManager(app).authPhone(callback);
        assertEquals("2", result.getCode());
    }
}
