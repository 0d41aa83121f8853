package com.qualaro.robin.api;

/**
 * The answer of an ApiClient call, delivered on the main thread.
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    /** The call failed: no connection, an HTTP error or an answer that is not JSON. */
    void onFailure(String errorResponse);
}
