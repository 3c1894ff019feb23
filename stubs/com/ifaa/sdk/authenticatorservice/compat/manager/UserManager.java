// Stand-in for the IFAA SDK / device: the compat authenticator's user key pairs, kept in memory by alias.
package com.ifaa.sdk.authenticatorservice.compat.manager;

import java.util.HashMap;
import java.util.Map;

public class UserManager {

    private static final Map<String, byte[]> KEYS = new HashMap<String, byte[]>();

    public static synchronized boolean isKeyEntry(byte[] alias) {
        return alias != null && KEYS.containsKey(new String(alias));
    }

    public static synchronized boolean importKeyPair(byte[] alias, byte[] key) {
        if (alias == null || alias.length == 0 || key == null || key.length == 0) {
            return false;
        }
        KEYS.put(new String(alias), key.clone());
        return true;
    }
}
