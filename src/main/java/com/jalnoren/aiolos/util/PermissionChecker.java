/*
 * Asks whether this process holds a permission, checked against its own pid and uid; a null
 * Context returns false.
 */
package com.jalnoren.aiolos.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * 权限检查
 */
public class PermissionChecker {

    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
