/*
 * Callbacks that receive terminal output bytes, close reasons, errors and the connected event.
 */
package io.obnetro.gomobile.android;

public interface SSHTerminalListener {
    void onData(byte[] data);
    void onClose(String reason);
    void onError(String message);
    void onConnected();
}
