package com.galrono.pixgram.service.task;

/**
 * Reports the course of a background task: onStart before it runs, onProgress while it runs and
 * onComplete with its result, or with an error message when it failed.
 */
public interface TaskCallback<T> {
    void onStart();

    void onProgress(Long... values);

    void onComplete(T retValue, String errorMessage);
}
