/*
 * List of NetworkDomain entries, for example the one Network.getNetworkDomains returns. add
 * appends an entry, size gives the count, and get reads one entry by long index. Only get declares
 * Exception, so reading can fail with a checked exception while adding cannot.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class NetworkDomains implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  NetworkDomains(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public NetworkDomains() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * Takes a NetworkDomain object, not a string, so an entry is built and its address set before it
   * is added.
   */
  public native void add(NetworkDomain networkDomain);
  
  public native NetworkDomain get(long idx) throws Exception;
  
  public native long size();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof NetworkDomains)) {
      return false;
    }
    NetworkDomains that = (NetworkDomains)o;

    return true;
  }

  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("NetworkDomains").append("{");
    return b.append("}").toString();
  }
}
