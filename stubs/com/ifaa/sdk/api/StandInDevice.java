// Stand-in for the IFAA SDK / device: the settings of the simulated device (which biometrics it has and
// which are enrolled, its id, and how the next process() answers), set by a run or a test.
package com.ifaa.sdk.api;

import android.os.Build;

import java.security.MessageDigest;

public class StandInDevice {

    /** Computed once from the build, so it stays the same for the whole run. */
    private static final String DEVICE_ID = "ifaa-device-" + digestHex(Build.FINGERPRINT + "/" + Build.MODEL);

    /** Bitmask of auth types present: fingerprint 1, iris 2, face 4. */
    public static int supportedTypes;
    /** Bitmask of auth types with something enrolled. */
    public static int enrolledTypes;
    public static String deviceId;
    /** The result code the next process() answers; goes back to 100 after answering. */
    public static int nextResult;
    /** While > 0, a process() answers status 103 (no match) and no result, and counts it down. */
    public static int noMatches;
    /** Delay before the simulated finger / face answer. */
    public static long touchDelayMs;

    static {
        reset();
    }

    public static void reset() {
        supportedTypes = 1 | 4;
        enrolledTypes = 1 | 4;
        deviceId = DEVICE_ID;
        nextResult = 100;
        noMatches = 0;
        touchDelayMs = 300;
        Authenticator.dropPending();
    }

    private static String digestHex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
