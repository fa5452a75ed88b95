package io.obnetro.gomobile.android;

/**
 * Reports the end of an asynchronous call: onSuccess once it worked, onError with its cause.
 */
public interface ErrListener {
    void onSuccess();
    void onError(Exception error);
}
