/*
 * Holds the fields of a request to the IFAA server; setters fill them and JsonUtil serializes
 * them, using the field names as keys. toJson gives the plain JSON. toJsonAes gives the same JSON
 * encrypted under a key derived from the token field, so the token must be set before encrypting.
 */
package com.valmeza.ifaa.bean;

import android.util.Base64;

import com.valmeza.ifaa.utils.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A request to the IFAA server; the field names are the JSON keys.
 */
public class IFAARequest {

    private String ver;
    private String action;
    private String transId;
    private String transPayload;
    private String transType;
    private String userId;
    private String packageId;
    private String platform;
    private String deviceId;
    /**
     * Bit value from IFAAAuthTypeEnum, for example 4 for face.
     */
    private int authType;
    private String token;
    private String ifaaVer;
    private String ifaaMsg;
    private String syncRequest;

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    /**
     * The JSON encrypted with AES-128/CBC under the first 16 bytes of SHA-256(token), as Base64
     * (NO_WRAP) of the random IV followed by the cipher text.
     */
    public String toJsonAes() {
        try {
            // SHA-256 of the token's UTF-8 bytes gives 32 bytes, and the first 16 of them form the
            // AES-128 key.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(token).getBytes(StandardCharsets.UTF_8));
            // A new random IV is made on each call, so the same JSON encrypts differently each
            // time; the receiver reads the IV from the first 16 bytes.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(toJson().getBytes(StandardCharsets.UTF_8));
            // For example, a 40-byte JSON pads to 48 bytes of cipher text; with the IV that makes
            // 64 bytes, or 88 Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Algorithm errors are rethrown unchecked, so callers have no checked exception to
            // handle.
            throw new IllegalStateException(e);
        }
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setTransPayload(String transPayload) {
        this.transPayload = transPayload;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setIfaaVer(String ifaaVer) {
        this.ifaaVer = ifaaVer;
    }

    public void setIfaaMsg(String ifaaMsg) {
        this.ifaaMsg = ifaaMsg;
    }

    public void setSyncRequest(String syncRequest) {
        this.syncRequest = syncRequest;
    }
}
