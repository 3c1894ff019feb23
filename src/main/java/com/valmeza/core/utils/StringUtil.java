package com.valmeza.core.utils;

public class StringUtil {

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
