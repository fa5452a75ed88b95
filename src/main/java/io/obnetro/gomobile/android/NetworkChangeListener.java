package io.obnetro.gomobile.android;

/**
 * NetworkChangeListener is invoked when there is a routing change.
 */
public interface NetworkChangeListener {
  /**
   * OnNetworkChanged is invoked when there is a routing change.
   * @param addrList comma-separated list of prefixes
   */
  void onNetworkChanged(String addrList);
  
  /**
   * SetInterfaceIP is invoked when the interface IP is set.
   * @param ip IP address with prefix
   */
  void setInterfaceIP(String ip);
  
  /**
   * SetInterfaceIPv6 is invoked when the interface IPv6 is set.
   * @param ip IP address with prefix
   */
  void setInterfaceIPv6(String ip);
}
