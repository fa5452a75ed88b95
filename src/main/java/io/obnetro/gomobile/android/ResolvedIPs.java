/*
 * Java proxy for a native list of strings that can be grown with add and read through size and an
 * indexed get. It holds only a Seq reference number, which both constructors register with Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class ResolvedIPs implements Seq.Proxy
{
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  ResolvedIPs(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public ResolvedIPs() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * No entries are compared, so any two ResolvedIPs proxies are equal and share one constant hash.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ResolvedIPs)) {
      return false;
    }
    ResolvedIPs that = (ResolvedIPs)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ResolvedIPs").append("{");
    return b.append("}").toString();
  }
  
  public native long size();
  
  /**
   * Declares Exception, so a failed read from native code must be handled by the caller.
   */
  public native String get(long i) throws Exception;
  
  /**
   * Declares no exception, unlike get.
   */
  public native void add(String v);
  
}
