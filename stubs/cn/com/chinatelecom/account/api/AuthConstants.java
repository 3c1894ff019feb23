// Stand-in for the operator account SDK's auth constants: auth types, switches and the auth-code digest.
package cn.com.chinatelecom.account.api;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthConstants {

    public static final int AUTH_NONE = 0;
    public static final int AUTH_FINGERPRINT = 1;
    public static final int AUTH_FACE = 2;
    public static final int AUTH_ONEKEY = 3;

    private static volatile String authUrl;
    private static volatile boolean oneKeyEnabled = false;

    public static void init() {
        // Nothing to prepare in the stand-in.
    }

    public static void setAuth(String url) {
        authUrl = url;
    }

    public static boolean isOneKeyEnabled() {
        return oneKeyEnabled;
    }

    /**
     * Set by a run or a test; the app itself never turns one-key login on.
     */
    public static void setOneKeyEnabled(boolean enabled) {
        oneKeyEnabled = enabled;
    }

    /**
     * SHA-256 of the input as upper-case hex. A null input is digested as empty text.
     */
    public static String generateAuthCode(Context context, String input) {
        return sha256Hex(input == null ? "" : input).toUpperCase();
    }

    static String sha256Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
