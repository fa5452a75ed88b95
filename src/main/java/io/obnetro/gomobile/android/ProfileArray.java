/*
 * Java proxy for a native list of Profile entries, read through length and an indexed get. It
 * holds only a Seq reference number, which both constructors register with Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class ProfileArray implements Seq.Proxy
{
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  ProfileArray(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public ProfileArray() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * No properties are compared, so any two ProfileArray proxies are equal and share one constant
   * hash.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ProfileArray)) {
      return false;
    }
    ProfileArray that = (ProfileArray)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ProfileArray").append("{");
    return b.append("}").toString();
  }
  
  /**
   * Named length here, while PeerInfoArray and PeerRoutes use size.
   */
  public native long length();
  
  public native Profile get(long i);
  
}
