package io.obnetro.gomobile.android;

/**
 * onReady is called once the engine's DNS is ready; it carries no data.
 */
public interface DnsReadyListener {
    void onReady();
}
