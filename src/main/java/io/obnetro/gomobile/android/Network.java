/*
 * One network entry with a name, network, peer, status and selection flag, all stored natively.
 * Each getter and setter crosses into native code, and nothing is cached in Java. Instances come
 * from NetworkArray.get or from the constructor. equals, hashCode and toString use the five plain
 * fields but leave out getNetworkDomains.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class Network implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  Network(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public Network() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  public final native String getName();
  public final native void setName(String v);
  
  public final native String getNetwork();
  public final native void setNetwork(String v);
  
  public final native String getPeer();
  public final native void setPeer(String v);
  
  public final native String getStatus();
  public final native void setStatus(String v);
  
  public final native boolean getIsSelected();
  public final native void setIsSelected(boolean v);
  
  /**
   * Not final, unlike the field accessors, and has no setter. Domains are changed through the
   * returned NetworkDomains object.
   */
  public native NetworkDomains getNetworkDomains();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Network)) {
      return false;
    }
    Network that = (Network)o;
    boolean eq = true;
    // Each string comparison is null-safe: two nulls match, and a null never matches a non-null
    // value. Each field may be fetched from native code twice per comparison.
    eq = eq && (this.getName() == null ? that.getName() == null : this.getName().equals(that.getName()));
    eq = eq && (this.getNetwork() == null ? that.getNetwork() == null : this.getNetwork().equals(that.getNetwork()));
    eq = eq && (this.getPeer() == null ? that.getPeer() == null : this.getPeer().equals(that.getPeer()));
    eq = eq && (this.getStatus() == null ? that.getStatus() == null : this.getStatus().equals(that.getStatus()));
    eq = eq && this.getIsSelected() == that.getIsSelected();
    return eq;
  }

  @Override public int hashCode() {
    // Uses the same five fields as equals, so equal entries hash alike; getIsSelected is boxed to
    // Boolean for the array.
    return java.util.Arrays.hashCode(new Object[] {getName(), getNetwork(), getPeer(), getStatus(), getIsSelected()});
  }

  /**
   * With name a, network b, peer c, status d and selected true, the result is
   * Network{Name:a,Network:b,Peer:c,Status:d,IsSelected:true,}. The trailing comma comes from the
   * last append.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Network").append("{");
    b.append("Name:").append(getName()).append(",");
    b.append("Network:").append(getNetwork()).append(",");
    b.append("Peer:").append(getPeer()).append(",");
    b.append("Status:").append(getStatus()).append(",");
    b.append("IsSelected:").append(getIsSelected()).append(",");
    return b.append("}").toString();
  }
}
