/*
 * Java proxy for a native list of strings, read through size and an indexed get. It holds only a
 * Seq reference number, which both constructors register with Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class PeerRoutes implements Seq.Proxy
{
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  PeerRoutes(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public PeerRoutes() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * No properties are compared, so any two PeerRoutes proxies are equal and share one constant
   * hash.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof PeerRoutes)) {
      return false;
    }
    PeerRoutes that = (PeerRoutes)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("PeerRoutes").append("{");
    return b.append("}").toString();
  }
  
  public native long size();
  
  /**
   * Unlike size, this declares Exception, so callers must handle a failure reported by native
   * code.
   */
  public native String get(long i) throws Exception;
  
}
