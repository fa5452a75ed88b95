/*
 * Java proxy for a native SSH session record with ID, Host, Port and User, read and written
 * through native accessors. equals, hashCode and toString are built on those four getters, so each
 * call reads the values from native code. The public constructor creates a record with __New, and
 * the package-private one wraps an existing reference. Both register with Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class SSHSessionEntry implements Seq.Proxy
{
  static { Android.touch(); }
  
  /**
   * Seq reference number for the native session record.
   */
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  SSHSessionEntry(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public SSHSessionEntry() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * Checks ID, Host, Port, then User, and returns false at the first mismatch. Strings match when
   * both are null or equal, and Port is compared by value.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof SSHSessionEntry)) {
      return false;
    }
    SSHSessionEntry that = (SSHSessionEntry)o;
    String thiscStr0 = getID();
    String thatcStr0 = that.getID();
    if (thiscStr0 == null) {
      if (thatcStr0 != null) {
        return false;
      }
    }
    else if (!thiscStr0.equals(thatcStr0))
      return false;
    String thiscStr1 = getHost();
    String thatcStr1 = that.getHost();
    if (thiscStr1 == null) {
      if (thatcStr1 != null) {
        return false;
      }
    }
    else if (!thiscStr1.equals(thatcStr1))
      return false;
    long thiscLong0 = getPort();
    long thatcLong0 = that.getPort();
    if (thiscLong0 != thatcLong0) {
      return false;
    }
    String thiscStr2 = getUser();
    String thatcStr2 = that.getUser();
    if (thiscStr2 == null) {
      if (thatcStr2 != null) {
        return false;
      }
    }
    else if (!thiscStr2.equals(thatcStr2))
      return false;
    return true;
  }
  
  /**
   * Hashes the same four values that equals compares, so equal entries hash alike; Port is boxed
   * as a Long.
   */
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {getID(), getHost(), getPort(), getUser()});
  }
  
  /**
   * Produces e.g. SSHSessionEntry{ID:a,Host:b,Port:22,User:c,}, with a comma after every pair,
   * including the last.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("SSHSessionEntry").append("{");
    b.append("ID:").append(getID()).append(",");
    b.append("Host:").append(getHost()).append(",");
    b.append("Port:").append(getPort()).append(",");
    b.append("User:").append(getUser()).append(",");
    return b.append("}").toString();
  }
  
  /**
   * Native accessors. The Java side stores no field values, so every get reads from the native
   * record.
   */
  public final native String getID();
  public final native void setID(String v);
  
  public final native String getHost();
  public final native void setHost(String v);
  
  public final native long getPort();
  public final native void setPort(long v);
  
  public final native String getUser();
  public final native void setUser(String v);
  
}
