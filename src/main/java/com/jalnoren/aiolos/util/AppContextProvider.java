/*
 * Reaches the process Application by reflection on ActivityThread.currentApplication; any
 * reflective failure is printed and yields null, so callers must handle null.
 */
package com.jalnoren.aiolos.util;

import android.app.Application;

/**
 * 在没有传入 Context 时取得当前进程的 Application
 */
public class AppContextProvider {

    /**
     * @return 当前 Application，取不到时为 null
     */
    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
