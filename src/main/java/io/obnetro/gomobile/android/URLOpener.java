/*
 * Callbacks to open a URL with a user code and to report a successful login.
 */
package io.obnetro.gomobile.android;

public interface URLOpener {
    void open(String url, String userCode);
    void onLoginSuccess();
}
