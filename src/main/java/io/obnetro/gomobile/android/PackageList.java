/*
 * List of package name strings, held natively. add appends a name, size gives the count, and get
 * reads a name by long index. None of the three declares an exception, unlike DNSList.get and
 * NetworkDomains.get. Android.newPackageList builds one as well.
 */
package io.obnetro.gomobile.android;

import go.Seq;

/**
 * PackageList is a list of Android package names for split-tunnel routing.
 */
public final class PackageList implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  /**
   * NewPackageList creates a new PackageList.
   */
  public PackageList() {
    this.refnum = __NewPackageList();
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Wraps a number that already names a native list, for example one that Android.newPackageList
   * returns.
   */
  PackageList(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewPackageList();
  
  public native void add(String pkg);
  
  public native String get(long i);
  
  public native long size();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof PackageList)) {
      return false;
    }
    PackageList that = (PackageList)o;

    return true;
  }

  @Override public int hashCode() {
    // Every PackageList hashes to 1, the value Arrays.hashCode gives for an empty array.
    return java.util.Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("PackageList").append("{");
    return b.append("}").toString();
  }
}
