// Stand-in for the IFAA SDK / device: the compat authenticator's device and hardware keys, kept in
// memory; a key exists once it has been imported.
package com.ifaa.sdk.authenticatorservice.compat.manager;

public class DeviceManager {

    private static byte[] deviceKey;
    private static byte[] hwKey;

    public static synchronized boolean isDeviceKeyExist() {
        return deviceKey != null;
    }

    public static synchronized boolean isHwKeyExist() {
        return hwKey != null;
    }

    public static synchronized boolean importDeviceKey(byte[] key) {
        if (key == null || key.length == 0) {
            return false;
        }
        deviceKey = key.clone();
        return true;
    }

    public static synchronized boolean importHwKey(byte[] key) {
        if (key == null || key.length == 0) {
            return false;
        }
        hwKey = key.clone();
        return true;
    }
}
