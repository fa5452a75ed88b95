/*
 * Key/value entries, held natively, that Client.run and runWithoutLogin take. put stores a value
 * under a key and get reads it back by key. Neither declares an exception, unlike the DNSList
 * calls. Android.newEnvList offers a second way to create one besides this constructor.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class EnvList implements Seq.Proxy {
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  /**
   * EnvList is list of environment variables to pass in to client.Run.
   * Use NewEnvList to create, NewEnvList().Put(k,v) to modify
   */
  public EnvList() {
    this.refnum = __NewEnvList();
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Wraps a number that already names a native list, such as one returned by Android.newEnvList.
   */
  EnvList(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewEnvList();
  
  public native String get(String elem);
  
  public native void put(String key, String value);
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof EnvList)) {
      return false;
    }
    EnvList that = (EnvList)o;

    return true;
  }

  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("EnvList").append("{");
    return b.append("}").toString();
  }
}
