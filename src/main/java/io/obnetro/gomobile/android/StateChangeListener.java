/*
 * Callbacks for session-expiry warnings and for generic state-change notifications.
 */
package io.obnetro.gomobile.android;

public interface StateChangeListener {
    void onSessionExpiring(long timeLeftSeconds, long timeUntilExpirySeconds, boolean isTTLAvailable);
    void onStateChanged();
}
