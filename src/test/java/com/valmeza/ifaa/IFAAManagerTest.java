/*
 * Robolectric tests of IFAAManager and RegistrationManager against the local CloudServer. The
 * sAuth helper runs the one-call flow and idles the looper so the device answers; its message is
 * AES text that decrypt opens with a key derived from the stored token. Other tests drive the
 * two-step flow, where ifaaAuthInit's output is posted to the server and the reply goes back to
 * ifaaAuth in Base64, and the sync path, where the test encrypts keys the way handleSyncResponse
 * reads them. Device outcomes are set through StandInDevice's static fields.
 */
package com.valmeza.ifaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.util.Base64;

import com.ifaa.sdk.api.StandInDevice;
import com.ifaa.sdk.authenticatorservice.compat.manager.UserManager;
import com.valmeza.ServerTestBase;
import com.valmeza.ifaa.auth.RegistrationManager;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.HttpClient;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;

public class IFAAManagerTest extends ServerTestBase {

    private IFAABaseInfo baseInfo(IFAAAuthTypeEnum type) {
        IFAABaseInfo info = new IFAABaseInfo(app);
        info.setAuthType(type);
        return info;
    }

    private Recorder sAuth(IFAABaseInfo info) {
        Recorder recorder = new Recorder();
        IFAAManager.sAuth(info, recorder);
        // touch runs the posted device answer; without it recorder.result is still null.
        touch();
        return recorder;
    }

    /** The request inside a toJsonAes text, decrypted with the stored token. */
    private JSONObject decrypt(String cipherText, String token) throws Exception {
        // The key is the first 16 bytes of SHA-256 over the token's UTF-8 bytes, an AES-128 key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)), 16);
        // The decoded bytes are a 16-byte IV followed by the ciphertext.
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        // For example, 64 decoded bytes leave 48 bytes of ciphertext after the IV.
        return new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
    }

    @Test
    public void sAuthRegistersFirstThenAuthenticates() throws Exception {
        IFAABaseInfo info = baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        Recorder first = sAuth(info);
        assertEquals("0", first.result.getCode());
        // Registration saves a token for the fingerprint type, and the returned request is
        // encrypted under that token.
        String token = new IfaaSharedPreferences(info).getIfaaToken();
        assertNotNull(token);
        JSONObject reg = decrypt(first.result.getMsg(), token);
        assertEquals("REG", reg.getString("action"));
        // The registration request carries the same token that was saved.
        assertEquals(token, reg.getString("token"));
        assertTrue(first.statuses.contains(AuthStatusCode.RESULT_SUCCESS));

        // A second call with the same base info sends AUTH instead of REG.
        Recorder second = sAuth(info);
        assertEquals("0", second.result.getCode());
        JSONObject auth = decrypt(second.result.getMsg(), new IfaaSharedPreferences(info).getIfaaToken());
        assertEquals("AUTH", auth.getString("action"));
        // Fingerprint is sent as authType 1, and face as 4 in faceNeedsTheCameraPermission.
        assertEquals(1, auth.getInt("authType"));
    }

    @Test
    public void faceNeedsTheCameraPermission() throws Exception {
        IFAABaseInfo info = baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FACE);
        // Face without the camera permission ends with code 19.
        assertEquals("19", sAuth(info).result.getCode());
        grantCamera();
        Recorder recorder = sAuth(info);
        assertEquals("0", recorder.result.getCode());
        assertEquals(4, decrypt(recorder.result.getMsg(), new IfaaSharedPreferences(info).getIfaaToken()).getInt("authType"));
    }

    @Test
    public void deviceAndNetworkErrorsStopTheFlow() {
        // No supported types gives code 1; an enrolledTypes value of 4 leaves fingerprint
        // unenrolled and gives code 4.
        StandInDevice.supportedTypes = 0;
        assertEquals("1", sAuth(baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT)).result.getCode());
        StandInDevice.reset();
        StandInDevice.enrolledTypes = 4;
        assertEquals("4", sAuth(baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT)).result.getCode());
        StandInDevice.reset();
        // A stopped server makes HttpClient.post return null, which the flow reports as code 20.
        server.stop();
        assertEquals("20", sAuth(baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT)).result.getCode());
    }

    @Test
    public void teeOutcomesMapToCodes() {
        IFAABaseInfo info = baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        // The first call registers, so the cases below exercise authentication.
        sAuth(info);
        // Each pair is the TEE result set on the device and the code the flow must report; for
        // example, 102 gives 12.
        String[][] cases = {{"102", "12"}, {"103", "14"}, {"113", "13"}, {"129", "15"}, {"405", "17"}};
        for (String[] c : cases) {
            StandInDevice.nextResult = Integer.parseInt(c[0]);
            assertEquals("TEE " + c[0], c[1], sAuth(info).result.getCode());
        }
        // 407 gives code 11, with the stored token as the message instead of a payload.
        StandInDevice.nextResult = 407;
        IFAAResult locked = sAuth(info).result;
        assertEquals("11", locked.getCode());
        assertEquals(new IfaaSharedPreferences(info).getIfaaToken(), locked.getMsg());
    }

    @Test
    public void registrationFailuresAreReported() {
        // Failed registrations use the same mapping (102 gives 12, 129 gives 15), and afterwards
        // checkUserStatus is 0.
        StandInDevice.nextResult = 102;
        IFAABaseInfo info = baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        assertEquals("12", sAuth(info).result.getCode());
        StandInDevice.nextResult = 129;
        assertEquals("15", sAuth(info).result.getCode());
        assertEquals("the key was not registered", 0, info.getAuthenticator().checkUserStatus(null));
    }

    /**
     * Posts straight to the server's simple-init path, the way an app would send ifaaAuthInit's
     * output.
     */
    private String post(String requestBase64) {
        FormBody form = new FormBody.Builder().add("ifaaMsg", requestBase64).build();
        return new HttpClient(Common.IFAAProcess.IFAA_MNO).post(form, HttpClient.AliPostAction.SIMPLE_IFAA_INIT);
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void twoStepFlowTakesTheServerReplyInBase64() throws Exception {
        IFAAManager manager = new IFAAManager(baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT));
        // ifaaAuthInit returns a Base64 CAP request directly, with no callback.
        IFAAResult init = manager.ifaaAuthInit();
        assertEquals("0", init.getCode());
        assertEquals("CAP", new JSONObject(new String(Base64.decode(init.getMsg(), Base64.DEFAULT))).getString("action"));

        // A manager built for face in between does not change the first manager's type: its reply
        // still yields authType 1.
        new IFAAManager(baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FACE));
        Recorder recorder = new Recorder();
        // The server reply is passed back in Base64.
        manager.ifaaAuth(b64(post(init.getMsg())), recorder);
        touch();
        assertEquals("0", recorder.result.getCode());
        JSONObject reg = new JSONObject(new String(Base64.decode(recorder.result.getMsg(), Base64.DEFAULT)));
        assertEquals("REG", reg.getString("action"));
        assertEquals(1, reg.getInt("authType"));

        // Empty text, text that is not Base64, the server's reply to an empty message, an unknown
        // action and an empty object all give code 9, and the check runs without touch, so these
        // failures are reported synchronously.
        String[] badReplies = {"", "not base64 !", b64(post("")), b64("{\"code\":\"0000\",\"action\":\"DELETE\"}"), b64("{}")};
        for (String reply : badReplies) {
            Recorder bad = new Recorder();
            manager.ifaaAuth(reply, bad);
            assertEquals(reply, "9", bad.result.getCode());
        }
    }

    @Test
    public void unRegisterNoticeDropsTheKeyAndToken() {
        IFAABaseInfo info = baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        sAuth(info);
        // After registration checkUserStatus is 2.
        assertEquals(2, info.getAuthenticator().checkUserStatus(null));
        IFAAManager manager = new IFAAManager(info);
        Recorder recorder = new Recorder();
        // A reply carrying unRegMsg makes ifaaAuth remove the token and the key before any touch.
        manager.ifaaAuth(b64("{\"code\":\"0000\",\"action\":\"AUTH_INIT\",\"token\":\"t\",\"unRegMsg\":\"bye\",\"msg\":\"" + b64("c") + "\"}"), recorder);
        assertNull(new IfaaSharedPreferences(info).getIfaaToken());
        assertEquals(0, info.getAuthenticator().checkUserStatus(null));
        touch();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void syncResponseImportsTheKeysAfterASyncRequest() throws Exception {
        // With no supported types, buildRequest's message contains a syncRequest field.
        StandInDevice.supportedTypes = 0;
        RegistrationManager manager = new RegistrationManager(baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT));
        IFAAResult request = manager.buildRequest();
        assertEquals("0", request.getCode());
        assertTrue(request.getMsg().contains("syncRequest"));
        // Missing parts are checked in this order: an empty response, then keyExchange, then the
        // server IV.
        assertEquals("system error,synchronous response parameter is empty.", manager.handleSyncResponse(b64("{}"), "t").getMsg());
        IFAAResult noExchange = manager.handleSyncResponse(b64("{\"encIfaaKey\":\"a\",\"encHwkey\":\"b\"}"), "t");
        assertEquals("9", noExchange.getCode());
        assertEquals("keyExchange is null", noExchange.getMsg());
        String noIv = "{\"encIfaaKey\":\"a\",\"encHwkey\":\"b\",\"keyExchange\":{\"random\":\"" + b64("r") + "\"}}";
        assertEquals("server iv is null", manager.handleSyncResponse(b64(noIv), "t").getMsg());

        String syncRequest = new JSONObject(request.getMsg()).getString("syncRequest");
        JSONObject exchange = new JSONObject(new String(Base64.decode(syncRequest, Base64.DEFAULT))).getJSONObject("keyExchange");
        byte[] serverRandom = "server random".getBytes(StandardCharsets.UTF_8);
        // The session key is SHA-256 of the client random followed by the server random, used as a
        // 32-byte AES key, with the server's IV, here 16 zero bytes.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(Base64.decode(exchange.getString("random"), Base64.DEFAULT));
        sha.update(serverRandom);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha.digest(), "AES"), new IvParameterSpec(new byte[16]));
        JSONObject sync = new JSONObject().put("keyExchange", new JSONObject()
                .put("random", Base64.encodeToString(serverRandom, Base64.NO_WRAP))
                .put("masterIv", Base64.encodeToString(new byte[16], Base64.NO_WRAP)));
        // Each field is encrypted as its own name, so the imported value can be recognised
        // afterwards.
        for (String field : new String[]{"encIfaaKey", "encHwkey", "encAuthInfo"}) {
            sync.put(field, Base64.encodeToString(cipher.doFinal(field.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        }
        // null from handleSyncResponse means the import succeeded.
        assertNull(manager.handleSyncResponse(b64(sync.toString()), "tok"));
        // Reads UserManager's static KEYS map reflectively, to see that encAuthInfo was stored
        // under the token passed in.
        Field keys = UserManager.class.getDeclaredField("KEYS");
        keys.setAccessible(true);
        assertEquals("encAuthInfo", new String(((Map<String, byte[]>) keys.get(null)).get("tok"), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceQueries() {
        // The device configured in ServerTestBase supports fingerprint and face, in that order,
        // but not iris.
        assertEquals(Arrays.asList(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, IFAAAuthTypeEnum.AUTHTYPE_FACE), IFAAManager.getSupportBIOTypes(app));
        assertTrue(IFAAManager.isSupportIFAA(app, IFAAAuthTypeEnum.AUTHTYPE_FACE));
        assertFalse(IFAAManager.isSupportIFAA(app, IFAAAuthTypeEnum.AUTHTYPE_IRIS));
        assertTrue(IFAAManager.hasEnrolled(app));
        StandInDevice.enrolledTypes = 1;
        assertFalse(IFAAManager.hasEnrolled(app, IFAAAuthTypeEnum.AUTHTYPE_FACE));
        StandInDevice.enrolledTypes = 4;
        // With enrolledTypes at 4, getLocalFpSetId returns "0".
        assertEquals("0", IFAAManager.getLocalFpSetId(app));
        StandInDevice.reset();

        // 6 is refused and the earlier value 3 stays; 5 is accepted.
        IFAAManager.setAuthNumber(6);
        assertEquals(3, IFAAManager.getAuthNumber());
        IFAAManager.setAuthNumber(5);
        assertEquals(5, IFAAManager.getAuthNumber());

        // Starting enrollment opens the system security settings.
        IFAAManager.startSystemEnrollManger(app, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // A second sAuth while the first is still waiting, followed by ifaaCancel, gives the
        // waiting callback code 12 without a touch.
        IFAAManager.sAuth(baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT), new Recorder());
        Recorder pending = new Recorder();
        IFAAManager.sAuth(baseInfo(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT), pending);
        IFAAManager.ifaaCancel(app, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        assertEquals("12", pending.result.getCode());
    }
}
