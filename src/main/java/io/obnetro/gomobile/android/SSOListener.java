package io.obnetro.gomobile.android;

/**
 * onSuccess reports whether single sign-on is supported; onError carries the failure.
 */
public interface SSOListener {
    void onSuccess(boolean ssoSupported);
    void onError(Exception error);
}
