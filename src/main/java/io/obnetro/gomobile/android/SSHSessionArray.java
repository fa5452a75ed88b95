/*
 * Java proxy for a native list of SSH session entries. It can be grown with add from four plain
 * values and is read back through length and an indexed get that returns SSHSessionEntry proxies.
 * The public constructor uses __NewSSHSessionArray, while the package-private one wraps an
 * existing reference. Both register with Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class SSHSessionArray implements Seq.Proxy
{
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  public SSHSessionArray() {
    this.refnum = __NewSSHSessionArray();
    Seq.trackGoRef(refnum, this);
  }
  
  SSHSessionArray(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewSSHSessionArray();
  
  /**
   * No entries are compared, so any two SSHSessionArray proxies are equal and share one constant
   * hash.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof SSHSessionArray)) {
      return false;
    }
    SSHSessionArray that = (SSHSessionArray)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("SSHSessionArray").append("{");
    return b.append("}").toString();
  }
  
  public native long length();
  
  public native SSHSessionEntry get(long i);
  
  /**
   * The four arguments match SSHSessionEntry's ID, Host, Port and User properties; port is a long.
   */
  public native void add(String id, String host, long port, String user);
  
}
