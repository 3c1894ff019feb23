/*
 * Small checks: a string is empty when it is null or zero-length, and permission checks defer to
 * PermissionUtil.
 */
package com.valmeza.ifaa.utils;

import android.content.Context;

import com.valmeza.core.permission.PermissionUtil;

public class CheckUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean checkPermission(Context context, String permission) {
        return PermissionUtil.checkPermission(context, permission);
    }
}
