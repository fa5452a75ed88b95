/*
 * Read-only list of Network entries, such as the one Client.networks returns. size gives the
 * count, and get reads one entry by long index. From Java it has no method that adds an entry.
 * Each get hands back a Network wrapping a native object.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class NetworkArray implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  NetworkArray(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public NetworkArray() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  public native Network get(long i);
  
  public native long size();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof NetworkArray)) {
      return false;
    }
    NetworkArray that = (NetworkArray)o;

    return true;
  }

  /**
   * Every instance hashes to 1, the value Arrays.hashCode gives for an empty array.
   */
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("NetworkArray").append("{");
    return b.append("}").toString();
  }
}
