/*
 * Java proxy for a native preferences object opened from a configuration path. Every getter
 * declares Exception while no setter does, so read failures surface at the getter, and commit is
 * the only write-side call that can report one. The proxy holds just a Seq reference number,
 * registered by both constructors. equals, hashCode and toString read no settings.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class Preferences implements Seq.Proxy
{
  static { Android.touch(); }
  
  /**
   * Seq reference number for the native preferences object, fixed for the proxy's life.
   */
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  /**
   * configPath goes to native code, which returns the reference number this proxy keeps.
   */
  public Preferences(String configPath) {
    this.refnum = __NewPreferences(configPath);
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Wraps a preferences object that already exists on the native side and is used only within this
   * package.
   */
  Preferences(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewPreferences(String configPath);
  
  /**
   * No settings are compared, so any two Preferences proxies are equal and share one constant
   * hash.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Preferences)) {
      return false;
    }
    Preferences that = (Preferences)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Preferences").append("{");
    return b.append("}").toString();
  }
  
  /**
   * Each getter may throw because the value is read from native code on every call.
   */
  public native String getManagementURL() throws Exception;
  /**
   * Setters declare no checked exception, so the caller has no failure to handle until commit.
   */
  public native void setManagementURL(String v);
  
  public native String getAdminURL() throws Exception;
  public native void setAdminURL(String v);
  
  public native String getPreSharedKey() throws Exception;
  public native void setPreSharedKey(String v);
  
  public native boolean getRosenpassEnabled() throws Exception;
  public native void setRosenpassEnabled(boolean v);
  
  public native boolean getRosenpassPermissive() throws Exception;
  public native void setRosenpassPermissive(boolean v);
  
  public native boolean getServerSSHAllowed() throws Exception;
  public native void setServerSSHAllowed(boolean v);
  
  public native boolean getEnableSSHRoot() throws Exception;
  public native void setEnableSSHRoot(boolean v);
  
  public native boolean getEnableSSHSFTP() throws Exception;
  public native void setEnableSSHSFTP(boolean v);
  
  public native boolean getEnableSSHLocalPortForwarding() throws Exception;
  public native void setEnableSSHLocalPortForwarding(boolean v);
  
  public native boolean getEnableSSHRemotePortForwarding() throws Exception;
  public native void setEnableSSHRemotePortForwarding(boolean v);
  
  public native boolean getDisableClientRoutes() throws Exception;
  public native void setDisableClientRoutes(boolean v);
  
  public native boolean getDisableServerRoutes() throws Exception;
  public native void setDisableServerRoutes(boolean v);
  
  public native boolean getDisableDNS() throws Exception;
  public native void setDisableDNS(boolean v);
  
  public native boolean getDisableFirewall() throws Exception;
  public native void setDisableFirewall(boolean v);
  
  public native boolean getBlockInbound() throws Exception;
  public native void setBlockInbound(boolean v);
  
  public native boolean getDisableIPv6() throws Exception;
  public native void setDisableIPv6(boolean v);
  
  public native boolean getRemoteJobsAllowed() throws Exception;
  public native void setRemoteJobsAllowed(boolean v);
  
  /**
   * Takes no arguments and declares Exception, so it acts on the values already given to the
   * setters and is where their failure can be reported.
   */
  public native void commit() throws Exception;
  
}
