/*
 * Java proxy for a native list whose entries come back as PeerInfo proxies through size and an
 * indexed get. It holds only a Seq reference number, which both constructors register with Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class PeerInfoArray implements Seq.Proxy
{
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  PeerInfoArray(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public PeerInfoArray() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * No properties are compared, so any two PeerInfoArray proxies are equal, and hashCode returns
   * the same constant for all of them.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof PeerInfoArray)) {
      return false;
    }
    PeerInfoArray that = (PeerInfoArray)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("PeerInfoArray").append("{");
    return b.append("}").toString();
  }
  
  public native long size();
  
  public native PeerInfo get(long i);
  
}
