/*
 * List of DNS server strings, held natively, for Client.run, runWithoutLogin and onUpdatedHostDNS.
 * add appends an entry, size reports the count, and get reads one entry by long index. Both add
 * and get declare Exception, so a failure arrives as a checked exception, not as null.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class DNSList implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  DNSList(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Creates an empty native list through __New; a list can also be wrapped around an existing
   * number by the package-private constructor.
   */
  public DNSList() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  public native void add(String elem) throws Exception;
  
  public native String get(long i) throws Exception;
  
  public native long size();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof DNSList)) {
      return false;
    }
    DNSList that = (DNSList)o;

    return true;
  }

  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("DNSList").append("{");
    return b.append("}").toString();
  }
}
