/*
 * Binds Java to a native library. Loading this class loads the library and runs native setup once,
 * after which the static native functions and the value classes in this package can be used. The
 * private proxy classes stand for native objects that implement the listener and platform
 * interfaces. Each proxy holds a reference number registered with Seq, which ties the native
 * object's lifetime to the Java proxy. Constants for client states, connection status,
 * anonymization levels, SSH error markers and split tunnel modes are exported here so Java code
 * can compare against them.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public abstract class Android {
  static {
    Seq.touch(); // for loading the native library
    // _init must follow Seq.touch because a native method can only be bound once its library is
    // loaded; if either step throws, every later use of Android fails with NoClassDefFoundError.
    _init();
  }
  
  private Android() {} // uninstantiable
  
  private static native void _init();
  
  /**
   * The body is empty on purpose: calling any static method makes the JVM initialize Android, so
   * the static block above runs first. The value classes call this from their own static blocks
   * before any native call of theirs.
   */
  public static void touch() {}
  
  /**
   * Stands for a native object that implements URLOpener, and every call goes straight to native
   * code. Being private, it is reachable from Java only through the interface type.
   */
  private static final class proxyURLOpener implements Seq.Proxy, URLOpener {
    /**
     * Identifies the native object in Seq's reference table; being final, a proxy never switches
     * to another object.
     */
    private final int refnum;
    
    /**
     * Bumps the count Seq keeps for this number and returns the number, for when the proxy is
     * handed back into native code. Every proxy below repeats this method and the constructor
     * pattern.
     */
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    /**
     * Registers the proxy with Seq as soon as the number is stored, so the native object is
     * tracked for the proxy's whole life.
     */
    proxyURLOpener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native void open(String url, String userCode);
    
    public native void onLoginSuccess();
    
  }
  
  /**
   * configureInterface and updateAddr can throw a checked Exception from native code, while
   * protectSocket reports its outcome only as a boolean.
   */
  private static final class proxyTunAdapter implements Seq.Proxy, TunAdapter {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyTunAdapter(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native long configureInterface(String address, String ipv6Address, long mtu, String dns, String searchDomains, String routes) throws Exception;
    
    public native boolean protectSocket(int fd);
    
    public native void updateAddr(String address) throws Exception;
    
  }
  
  private static final class proxyStateChangeListener implements Seq.Proxy, StateChangeListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyStateChangeListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native void onSessionExpiring(long state, long remaining, boolean unusedBool);
    
    public native void onStateChanged();
    
  }
  
  private static final class proxySSOListener implements Seq.Proxy, SSOListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxySSOListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native void onSuccess(boolean unusedBool);
    
    public native void onError(Exception error);
    
  }
  
  /**
   * Unlike the SSOListener and ErrListener proxies, whose onError takes an Exception, this
   * listener's onError takes a plain String message.
   */
  private static final class proxySSHTerminalListener implements Seq.Proxy, SSHTerminalListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxySSHTerminalListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native void onConnected();
    
    public native void onData(byte[] data);
    
    public native void onClose(String reason);
    
    public native void onError(String message);
    
  }
  
  /**
   * All three methods return paths as plain strings and declare no exception.
   */
  private static final class proxyPlatformFiles implements Seq.Proxy, PlatformFiles {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyPlatformFiles(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native String cacheDir();
    
    public native String configurationFilePath();
    
    public native String stateFilePath();
    
  }
  
  private static final class proxyNetworkChangeListener implements Seq.Proxy, NetworkChangeListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyNetworkChangeListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native void onNetworkChanged(String addrList);
    
    public native void setInterfaceIP(String ip);
    
    public native void setInterfaceIPv6(String ip);
    
  }
  
  /**
   * iFaces returns the whole interface list as one string and may throw.
   */
  private static final class proxyIFaceDiscover implements Seq.Proxy, IFaceDiscover {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyIFaceDiscover(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native String iFaces() throws Exception;
    
  }
  
  private static final class proxyErrListener implements Seq.Proxy, ErrListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyErrListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native void onSuccess();
    
    public native void onError(Exception error);
    
  }
  
  private static final class proxyDnsReadyListener implements Seq.Proxy, DnsReadyListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyDnsReadyListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native void onReady();
    
  }
  
  /**
   * Covers all seven ConnectionListener callbacks, including the two that carry data: address
   * lists as strings and the peer count as a long.
   */
  private static final class proxyConnectionListener implements Seq.Proxy, ConnectionListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyConnectionListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    // Calling a interface method or abstract method.
    public native void onConnected();
    
    public native void onDisconnected();
    
    public native void onConnecting();
    
    public native void onDisconnecting();
    
    public native void onStateChanged(long newState);
    
    public native void onAddressChanged(String ipv4List, String ipv6List);
    
    public native void onPeersListChanged(long size);
    
  }
  
  // Client State Constants
  public static final long ClientStateConnected = 1;
  
  public static final long ClientStateConnecting = 2;
  
  /**
   * The client states are not listed in numeric order: 0 disconnected, 1 connected, 2 connecting,
   * 3 disconnecting, 4 no network.
   */
  public static final long ClientStateDisconnected = 0;
  
  public static final long ClientStateDisconnecting = 3;
  
  public static final long ClientStateNoNetwork = 4;
  
  // Connection Status Constants
  public static final long ConnStatusConnected = 2;
  
  /**
   * The ConnStatus set reuses the numbers of the client-state set with other meanings: 1 is
   * ConnStatusConnecting but ClientStateConnected, and 2 is ConnStatusConnected but
   * ClientStateConnecting. A value must therefore be compared only against the set it came from.
   */
  public static final long ConnStatusConnecting = 1;
  
  public static final long ConnStatusIdle = 0;
  
  // Anonymization Level Constants
  public static final String AnonymizeLevelDefault = "default";
  
  /**
   * Client.debugBundle takes an anonymizeLevel string beside its anonymize flag; these are the two
   * level strings declared here.
   */
  public static final String AnonymizeLevelStrict = "strict";
  
  /**
   * Markers exported so Java callers can classify SSH errors
   * without redefining the strings.
   */
  public static final String HostKeyUnknownMarker = "obnetro-ssh-hostkey-unknown";
  
  /**
   * Like HostKeyUnknownMarker, this string must match the one the native side puts into errors for
   * the classification to work.
   */
  public static final String PasswordRequiredMarker = "obnetro-ssh-password-required";
  
  // Split Tunnel Mode Constants
  public static final long SplitTunnelModeExclude = 1;
  
  public static final long SplitTunnelModeInclude = 2;
  
  /**
   * Modes run 0 off, 1 exclude, 2 include. Because they are long, a Java switch cannot use them
   * directly and needs an int cast or an if chain.
   */
  public static final long SplitTunnelModeOff = 0;
  
  /**
   * Removes a single known-hosts entry.
   */
  public static native void removeKnownHost(String hostname, String port, String publicKey, long position) throws Exception;
  
  /**
   * Each of these three getters has a matching setter below that takes a String.
   */
  public static native String getEnvKeyNBForceRelay();
  
  public static native String getEnvKeyNBInactivityThreshold();
  
  public static native String getEnvKeyNBLazyConn();
  
  public static native void setEnvKeyNBForceRelay(String v);
  
  public static native void setEnvKeyNBInactivityThreshold(String v);
  
  public static native void setEnvKeyNBLazyConn(String v);
  
  /**
   * Declares Exception, while new Auth goes through __NewAuth, which declares none; use this
   * factory when a construction failure must reach the caller as an exception.
   */
  public static native Auth newAuth(String configPath, String managementURL) throws Exception;
  
  /**
   * Takes the same six arguments as the Client constructor; neither path declares an exception.
   */
  public static native Client newClient(long sdkVersion, String deviceName, String clientVersion, TunAdapter tunAdapter, IFaceDiscover iFaceDiscover, NetworkChangeListener networkChangeListener);
  
  public static native EnvList newEnvList();
  
  public static native PackageList newPackageList();
  
  public static native Preferences newPreferences(String configInput);
  
  public static native ProfileManager newProfileManager(String dataDir);
  
  /**
   * Builds on an existing Client, so that Client must be created first.
   */
  public static native SSHClient newSSHClient(Client client);
  
  public static native SSHSessionArray newSSHSessionArray();
  
  /**
   * This and newSplitTunnelStore both take a directory plus a file name and may throw.
   */
  public static native SSHSessionStore newSSHSessionStore(String dataDir, String filename) throws Exception;
  
  public static native SplitTunnelSettings newSplitTunnelSettings();
  
  public static native SplitTunnelStore newSplitTunnelStore(String dataDir, String filename) throws Exception;
}
