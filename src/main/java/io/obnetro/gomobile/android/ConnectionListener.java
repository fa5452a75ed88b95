package io.obnetro.gomobile.android;

/**
 * ConnectionListener is the interface for listening to connection events.
 * It provides both lifecycle events and network configuration changes.
 */
public interface ConnectionListener {
  /**
   * OnConnected is called when the connection becomes fully operational
   */
  void onConnected();
  
  /**
   * OnDisconnected is called when the connection is terminated
   */
  void onDisconnected();
  
  /**
   * OnConnecting is called when connection attempt starts
   */
  void onConnecting();
  
  /**
   * OnDisconnecting is called when disconnection starts
   */
  void onDisconnecting();
  
  /**
   * OnStateChanged is called when client state changes
   */
  void onStateChanged(long newState);
  
  /**
   * OnAddressChanged is called when interface addresses change
   * @param ipv4List Comma-separated list of IPv4 addresses in CIDR notation (e.g., "100.64.0.1/10,192.168.1.5/24")
   * @param ipv6List Comma-separated list of IPv6 addresses in CIDR notation
   */
  void onAddressChanged(String ipv4List, String ipv6List);
  
  /**
   * OnPeersListChanged is called when the peer list changes
   */
  void onPeersListChanged(long size);
}
