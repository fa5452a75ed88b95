/*
 * One domain entry: a settable address string plus the resolved IPs read through getResolvedIPs,
 * which has no setter. equals, hashCode and toString use only the address, so two entries with the
 * same address but different resolved IPs compare equal. For address example.com, toString gives
 * NetworkDomain{Address:example.com,}.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class NetworkDomain implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  NetworkDomain(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public NetworkDomain() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  public final native String getAddress();
  public final native void setAddress(String v);
  
  public native ResolvedIPs getResolvedIPs();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof NetworkDomain)) {
      return false;
    }
    NetworkDomain that = (NetworkDomain)o;
    boolean eq = true;
    // A null address equals only another null address.
    eq = eq && (this.getAddress() == null ? that.getAddress() == null : this.getAddress().equals(that.getAddress()));
    return eq;
  }

  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {getAddress()});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("NetworkDomain").append("{");
    b.append("Address:").append(getAddress()).append(",");
    return b.append("}").toString();
  }
}
