package dz.gsa.connect;

/** The tunnel status to show; UNCHANGED leaves the shown status as it is. */
enum TunnelStatus {
    OFFLINE, CONNECTING, CONNECTED, UNCHANGED;

    static TunnelStatus afterNetworkSelection(boolean hadNetwork, boolean hasNetwork, boolean connected) {
        if (!hasNetwork) return OFFLINE;
        if (!hadNetwork) return connected ? CONNECTED : CONNECTING;
        return UNCHANGED;
    }

    static TunnelStatus fromEngine(boolean hasNetwork, boolean connected) {
        if (connected) return CONNECTED;
        return hasNetwork ? CONNECTING : OFFLINE;
    }
}
