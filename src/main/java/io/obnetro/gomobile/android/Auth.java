/*
 * Java handle on a native authentication object, built from a config path and a management URL.
 * Login is started through login, loginWithSetupKeyAndSaveConfig or saveConfigIfSSOSupported, and
 * each reports its outcome through the listener it is given, not a return value. The static block
 * runs Android's initializer first, so the library is loaded before __NewAuth can be called.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class Auth implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  public Auth(String configPath, String managementURL) {
    this.refnum = __NewAuth(configPath, managementURL);
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Wraps a number that already names a native Auth, registering it with Seq just as the public
   * constructor does.
   */
  Auth(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewAuth(String configPath, String managementURL);
  
  public native void login(ErrListener resultListener, URLOpener urlOpener, boolean forceDeviceAuth);
  
  public native void loginWithSetupKeyAndSaveConfig(ErrListener resultListener, String setupKey, String deviceName);
  
  public native void saveConfigIfSSOSupported(SSOListener listener);
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Auth)) {
      return false;
    }
    Auth that = (Auth)o;

    return true;
  }

  @Override public int hashCode() {
    // Arrays.hashCode of an empty array is 1, so every Auth hashes to 1.
    return java.util.Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Auth").append("{");
    return b.append("}").toString();
  }
}
