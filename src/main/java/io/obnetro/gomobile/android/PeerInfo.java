/*
 * Java proxy for a peer record that lives on the native side of the gomobile Seq bridge. The
 * object keeps only an integer reference, and every property read or write goes through a native
 * getter or setter on that record. equals, hashCode and toString are built from those getters, so
 * each call to them crosses into native code once per property read. The public constructor asks
 * native code for a new record, while the package-private one wraps a reference that native code
 * hands over. Both register the proxy with Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class PeerInfo implements Seq.Proxy
{
  static { Android.touch(); }
  
  /**
   * Seq reference number for the native record. It is final, so a proxy stands for the same record
   * for its whole life.
   */
  private final int refnum;
  
  /**
   * Raises Seq's count for refnum before returning the number, so a caller passing this proxy to
   * native code hands over a counted reference.
   */
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  /**
   * Wraps a record that already exists on the native side and is callable only from this package.
   * It must register with trackGoRef just as the public constructor does.
   */
  PeerInfo(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * __New creates a fresh native record, and this proxy is then registered under the number it
   * returns.
   */
  public PeerInfo() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * Compares 17 properties in a fixed order and returns false at the first difference, so later
   * getters are not called. For example, two peers with equal IP, IPv6 and FQDN but ConnStatus 1
   * and 2 stop at the ConnStatus check.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof PeerInfo)) {
      return false;
    }
    PeerInfo that = (PeerInfo)o;
    String thiscStr0 = getIP();
    String thatcStr0 = that.getIP();
    // A null string matches only another null; a non-null string is compared with String.equals.
    if (thiscStr0 == null) {
      if (thatcStr0 != null) {
        return false;
      }
    }
    else if (!thiscStr0.equals(thatcStr0))
      return false;
    String thiscStr1 = getIPv6();
    String thatcStr1 = that.getIPv6();
    if (thiscStr1 == null) {
      if (thatcStr1 != null) {
        return false;
      }
    }
    else if (!thiscStr1.equals(thatcStr1))
      return false;
    String thiscStr2 = getFQDN();
    String thatcStr2 = that.getFQDN();
    if (thiscStr2 == null) {
      if (thatcStr2 != null) {
        return false;
      }
    }
    else if (!thiscStr2.equals(thatcStr2))
      return false;
    // Long and boolean properties are compared by value with !=.
    long thiscLong0 = getConnStatus();
    long thatcLong0 = that.getConnStatus();
    if (thiscLong0 != thatcLong0) {
      return false;
    }
    String thiscStr3 = getPubKey();
    String thatcStr3 = that.getPubKey();
    if (thiscStr3 == null) {
      if (thatcStr3 != null) {
        return false;
      }
    }
    else if (!thiscStr3.equals(thatcStr3))
      return false;
    // Latency is compared as text here and LatencyMs as a number further down, so both must match.
    String thiscStr4 = getLatency();
    String thatcStr4 = that.getLatency();
    if (thiscStr4 == null) {
      if (thatcStr4 != null) {
        return false;
      }
    }
    else if (!thiscStr4.equals(thatcStr4))
      return false;
    long thiscLong1 = getLatencyMs();
    long thatcLong1 = that.getLatencyMs();
    if (thiscLong1 != thatcLong1) {
      return false;
    }
    long thiscLong2 = getBytesRx();
    long thatcLong2 = that.getBytesRx();
    if (thiscLong2 != thatcLong2) {
      return false;
    }
    long thiscLong3 = getBytesTx();
    long thatcLong3 = that.getBytesTx();
    if (thiscLong3 != thatcLong3) {
      return false;
    }
    String thiscStr5 = getConnStatusUpdate();
    String thatcStr5 = that.getConnStatusUpdate();
    if (thiscStr5 == null) {
      if (thatcStr5 != null) {
        return false;
      }
    }
    else if (!thiscStr5.equals(thatcStr5))
      return false;
    boolean thiscBool0 = getRelayed();
    boolean thatcBool0 = that.getRelayed();
    if (thiscBool0 != thatcBool0) {
      return false;
    }
    boolean thiscBool1 = getRosenpassEnabled();
    boolean thatcBool1 = that.getRosenpassEnabled();
    if (thiscBool1 != thatcBool1) {
      return false;
    }
    String thiscStr6 = getLastWireguardHandshake();
    String thatcStr6 = that.getLastWireguardHandshake();
    if (thiscStr6 == null) {
      if (thatcStr6 != null) {
        return false;
      }
    }
    else if (!thiscStr6.equals(thatcStr6))
      return false;
    String thiscStr7 = getLocalIceCandidateType();
    String thatcStr7 = that.getLocalIceCandidateType();
    if (thiscStr7 == null) {
      if (thatcStr7 != null) {
        return false;
      }
    }
    else if (!thiscStr7.equals(thatcStr7))
      return false;
    String thiscStr8 = getRemoteIceCandidateType();
    String thatcStr8 = that.getRemoteIceCandidateType();
    if (thiscStr8 == null) {
      if (thatcStr8 != null) {
        return false;
      }
    }
    else if (!thiscStr8.equals(thatcStr8))
      return false;
    String thiscStr9 = getLocalIceCandidateEndpoint();
    String thatcStr9 = that.getLocalIceCandidateEndpoint();
    if (thiscStr9 == null) {
      if (thatcStr9 != null) {
        return false;
      }
    }
    else if (!thiscStr9.equals(thatcStr9))
      return false;
    String thiscStr10 = getRemoteIceCandidateEndpoint();
    String thatcStr10 = that.getRemoteIceCandidateEndpoint();
    if (thiscStr10 == null) {
      if (thatcStr10 != null) {
        return false;
      }
    }
    else if (!thiscStr10.equals(thatcStr10))
      return false;
    // Reached only when every one of the 17 properties matched. getPeerRoutes takes no part in the
    // comparison.
    return true;
  }
  
  /**
   * Boxes the same 17 values that equals compares, in the same order, so equal peers give equal
   * hashes. Arrays.hashCode counts a null string element as 0.
   */
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {getIP(), getIPv6(), getFQDN(), getConnStatus(), getPubKey(), getLatency(), getLatencyMs(), getBytesRx(), getBytesTx(), getConnStatusUpdate(), getRelayed(), getRosenpassEnabled(), getLastWireguardHandshake(), getLocalIceCandidateType(), getRemoteIceCandidateType(), getLocalIceCandidateEndpoint(), getRemoteIceCandidateEndpoint()});
  }
  
  /**
   * Writes one Name:value pair per property, each followed by a comma, e.g.
   * PeerInfo{IP:a,IPv6:b,...,RemoteIceCandidateEndpoint:q,}. A null string prints as null.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("PeerInfo").append("{");
    b.append("IP:").append(getIP()).append(",");
    b.append("IPv6:").append(getIPv6()).append(",");
    b.append("FQDN:").append(getFQDN()).append(",");
    b.append("ConnStatus:").append(getConnStatus()).append(",");
    b.append("PubKey:").append(getPubKey()).append(",");
    b.append("Latency:").append(getLatency()).append(",");
    b.append("LatencyMs:").append(getLatencyMs()).append(",");
    b.append("BytesRx:").append(getBytesRx()).append(",");
    b.append("BytesTx:").append(getBytesTx()).append(",");
    b.append("ConnStatusUpdate:").append(getConnStatusUpdate()).append(",");
    b.append("Relayed:").append(getRelayed()).append(",");
    b.append("RosenpassEnabled:").append(getRosenpassEnabled()).append(",");
    b.append("LastWireguardHandshake:").append(getLastWireguardHandshake()).append(",");
    b.append("LocalIceCandidateType:").append(getLocalIceCandidateType()).append(",");
    b.append("RemoteIceCandidateType:").append(getRemoteIceCandidateType()).append(",");
    b.append("LocalIceCandidateEndpoint:").append(getLocalIceCandidateEndpoint()).append(",");
    b.append("RemoteIceCandidateEndpoint:").append(getRemoteIceCandidateEndpoint()).append(",");
    return b.append("}").toString();
  }
  
  /**
   * Native accessors. Each get reads the value from the native record and each set writes it
   * there, since the proxy's only Java field is refnum.
   */
  public final native String getIP();
  public final native void setIP(String v);
  
  public final native String getIPv6();
  public final native void setIPv6(String v);
  
  public final native String getFQDN();
  public final native void setFQDN(String v);
  
  /**
   * ConnStatus, LatencyMs, BytesRx and BytesTx are longs, while Latency, ConnStatusUpdate and
   * LastWireguardHandshake are strings.
   */
  public final native long getConnStatus();
  public final native void setConnStatus(long v);
  
  public final native String getPubKey();
  public final native void setPubKey(String v);
  
  public final native String getLatency();
  public final native void setLatency(String v);
  
  public final native long getLatencyMs();
  public final native void setLatencyMs(long v);
  
  public final native long getBytesRx();
  public final native void setBytesRx(long v);
  
  public final native long getBytesTx();
  public final native void setBytesTx(long v);
  
  public final native String getConnStatusUpdate();
  public final native void setConnStatusUpdate(String v);
  
  public final native boolean getRelayed();
  public final native void setRelayed(boolean v);
  
  public final native boolean getRosenpassEnabled();
  public final native void setRosenpassEnabled(boolean v);
  
  public final native String getLastWireguardHandshake();
  public final native void setLastWireguardHandshake(String v);
  
  public final native String getLocalIceCandidateType();
  public final native void setLocalIceCandidateType(String v);
  
  public final native String getRemoteIceCandidateType();
  public final native void setRemoteIceCandidateType(String v);
  
  public final native String getLocalIceCandidateEndpoint();
  public final native void setLocalIceCandidateEndpoint(String v);
  
  public final native String getRemoteIceCandidateEndpoint();
  public final native void setRemoteIceCandidateEndpoint(String v);
  
  /**
   * Unlike the accessors, this method is not final, and equals, hashCode and toString do not use
   * it. It returns a PeerRoutes proxy, which offers size and an indexed get.
   */
  public native PeerRoutes getPeerRoutes();
  
}
