package com.galrono.pixgram.service.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Reports the course of a background task: onStart before it runs, onProgress while it runs and
 * onComplete with its result, or with an error message when it failed.
 */
public interface TaskCallback<T> {
    void onStart();

    void onProgress(Long... values);

    void onComplete(T retValue, String errorMessage);

    /** Runs work off the main thread and reports it to the callback on the main thread. */
    static <T> void run(final TaskCallback<T> callback, final Callable<T> work) {
        callback.onStart();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                String error = null;
                try {
                    result = work.call();
                } catch (Exception e) {
                    error = e.toString();
                }
                final T retValue = result;
                final String errorMessage = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(retValue, errorMessage);
                    }
                });
            }
        }).start();
    }
}
