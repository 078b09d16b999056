/*
 * Single shared dispatcher for SDK callbacks.
 */
package com.jalnoren.managers;

import android.os.Handler;
import android.os.Looper;

import com.ralbetec.jalnoren.baseservice.BBAppHelper;

/**
 * Runs the SDK callbacks: on the UI thread when BaseServiceConfig.setCallbackOnUIThread(true),
 * else at once on the calling thread.
 */
public class BBThreadManager {

    private static final BBThreadManager instance = new BBThreadManager();

    public static BBThreadManager getInstance() {
        return instance;
    }

    public void run(Runnable runnable) {
        // When already on the main thread, or with UI mode off, the runnable runs inline before
        // run returns; otherwise it is posted and runs later.
        if (BBAppHelper.isCallbackOnUIThread() && Looper.myLooper() != Looper.getMainLooper()) {
            // A new main-looper Handler per call; posts made from one thread run in order.
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
