package com.qualaro.robin.listener;

/**
 * The answer of an API call, delivered on the main thread: the result, or an error text
 * ("generic" for a failure that brings no message).
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError(String error);
}
