/*
 * Java proxy for a native profile record with ID, Name, Email and IsActive, read and written
 * through native accessors. equals, hashCode and toString are built on those four getters, so each
 * call reads the values from native code. The public constructor creates a new record with __New,
 * while the package-private one wraps a reference handed over by native code. Both register with
 * Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class Profile implements Seq.Proxy
{
  static { Android.touch(); }
  
  /**
   * Seq reference number for the native profile record.
   */
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  Profile(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public Profile() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * Checks ID, Name and Email, then IsActive, and returns false at the first mismatch. Strings
   * match when both are null or String.equals holds.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Profile)) {
      return false;
    }
    Profile that = (Profile)o;
    String thiscStr0 = getID();
    String thatcStr0 = that.getID();
    if (thiscStr0 == null) {
      if (thatcStr0 != null) {
        return false;
      }
    }
    else if (!thiscStr0.equals(thatcStr0))
      return false;
    String thiscStr1 = getName();
    String thatcStr1 = that.getName();
    if (thiscStr1 == null) {
      if (thatcStr1 != null) {
        return false;
      }
    }
    else if (!thiscStr1.equals(thatcStr1))
      return false;
    String thiscStr2 = getEmail();
    String thatcStr2 = that.getEmail();
    if (thiscStr2 == null) {
      if (thatcStr2 != null) {
        return false;
      }
    }
    else if (!thiscStr2.equals(thatcStr2))
      return false;
    boolean thiscBool0 = getIsActive();
    boolean thatcBool0 = that.getIsActive();
    if (thiscBool0 != thatcBool0) {
      return false;
    }
    return true;
  }
  
  /**
   * Hashes the same four values that equals compares, so equal profiles hash alike.
   */
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {getID(), getName(), getEmail(), getIsActive()});
  }
  
  /**
   * Produces e.g. Profile{ID:a,Name:b,Email:c,IsActive:true,}, with a comma after every pair,
   * including the last.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Profile").append("{");
    b.append("ID:").append(getID()).append(",");
    b.append("Name:").append(getName()).append(",");
    b.append("Email:").append(getEmail()).append(",");
    b.append("IsActive:").append(getIsActive()).append(",");
    return b.append("}").toString();
  }
  
  /**
   * Native accessors. The Java side stores no field values, so every get reads from the native
   * record.
   */
  public final native String getID();
  public final native void setID(String v);
  
  public final native String getName();
  public final native void setName(String v);
  
  public final native String getEmail();
  public final native void setEmail(String v);
  
  public final native boolean getIsActive();
  public final native void setIsActive(boolean v);
  
}
