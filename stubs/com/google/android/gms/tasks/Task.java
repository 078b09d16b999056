// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): a task that is
// already complete, with its result or its failure; listeners hear of it on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * The task is complete: the listener is called from the main thread's queue, after the caller
     * has carried on, as the real service does.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            // A failed task throws IllegalStateException here, unlike Play services, where
            // getResult throws RuntimeExecutionException.
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
