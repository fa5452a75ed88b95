/*
 * Java handle on the native client. It is built from device details plus a TunAdapter,
 * IFaceDiscover and NetworkChangeListener that native code can call back into. run, or
 * runWithoutLogin, then starts it with platform paths, DNS servers, a DnsReadyListener and
 * environment entries. Connection and state listeners are attached and detached in set/remove
 * pairs, and routes, peers, networks and status are read back through further native calls.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class Client implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  public Client(long sdkVersion, String deviceName, String clientVersion, TunAdapter tunAdapter, IFaceDiscover iFaceDiscover, NetworkChangeListener networkChangeListener) {
    // refnum is final and must be assigned before trackGoRef, so the native object is created
    // first and registered right after.
    this.refnum = __NewClient(sdkVersion, deviceName, clientVersion, tunAdapter, iFaceDiscover, networkChangeListener);
    Seq.trackGoRef(refnum, this);
  }
  
  Client(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewClient(long sdkVersion, String deviceName, String clientVersion, TunAdapter tunAdapter, IFaceDiscover iFaceDiscover, NetworkChangeListener networkChangeListener);
  
  /**
   * Pairs with extendAuthSession below, which takes a URLOpener and reports its outcome through
   * the ErrListener.
   */
  public native void cancelExtendAuthSession();
  
  public native String debugBundle(PlatformFiles platformFiles, boolean anonymize, String anonymizeLevel) throws Exception;
  
  public native void deselectRoute(String route) throws Exception;
  
  public native void dismissSessionWarning();
  
  public native void extendAuthSession(URLOpener urlOpener, boolean forceDeviceAuth, ErrListener resultListener);
  
  public native TunSettings getTunSettings() throws Exception;
  
  public native NetworkArray networks();
  
  public native void notifyNetworkChange();
  
  public native void onUpdatedHostDNS(DNSList dnsList) throws Exception;
  
  public native PeerInfoArray peersList();
  
  /**
   * Removal takes no argument, so at most the one listener set through setConnectionListener is in
   * play; the same holds for the state listener pair.
   */
  public native void removeConnectionListener();
  
  public native void removeStateChangeListener();
  
  /**
   * The file descriptor travels as a long, as TunAdapter.configureInterface returns it.
   */
  public native void renewTun(long fd) throws Exception;
  
  /**
   * Differs from runWithoutLogin only by the URLOpener and forceDeviceAuth arguments, which the
   * login step uses; both declare Exception.
   */
  public native void run(PlatformFiles platformFiles, URLOpener urlOpener, boolean forceDeviceAuth, DNSList dnsList, DnsReadyListener dnsReadyListener, EnvList envList) throws Exception;
  
  /**
   * Runs the client without the login step.
   */
  public native void runWithoutLogin(PlatformFiles platformFiles, DNSList dnsList, DnsReadyListener dnsReadyListener, EnvList envList) throws Exception;
  
  public native void selectRoute(String route) throws Exception;
  
  public native long sessionExpiresAtUnix();
  
  public native void setConnectionListener(ConnectionListener listener);
  
  public native void setInfoLogLevel();
  
  /**
   * Passes an explicit flag, whereas notifyNetworkChange takes no argument.
   */
  public native void setNetworkAvailable(boolean available);
  
  public native void setStateChangeListener(StateChangeListener listener);
  
  public native void setTraceLogLevel();
  
  public native String status();
  
  public native void stop();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Client)) {
      return false;
    }
    Client that = (Client)o;

    return true;
  }

  /**
   * Every Client hashes to 1, the value Arrays.hashCode gives for an empty array.
   */
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Client").append("{");
    return b.append("}").toString();
  }
}
