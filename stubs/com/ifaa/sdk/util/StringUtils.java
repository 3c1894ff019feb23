// Stand-in for the IFAA SDK / device: the SDK's string helpers.
package com.ifaa.sdk.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
