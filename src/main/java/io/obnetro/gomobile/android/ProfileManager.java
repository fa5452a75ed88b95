/*
 * Java proxy for a native profile manager created from a configuration directory. Every operation
 * is a native call that declares Exception. Profiles are addressed by name, listProfiles returns a
 * ProfileArray and getActiveProfile returns a Profile. The path getters come in two forms: one for
 * the active profile, and one for a profile named by the caller.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class ProfileManager implements Seq.Proxy
{
  static { Android.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  /**
   * configDir goes to native code, which returns the reference number this proxy keeps.
   */
  public ProfileManager(String configDir) {
    this.refnum = __NewProfileManager(configDir);
    Seq.trackGoRef(refnum, this);
  }
  
  ProfileManager(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewProfileManager(String configDir);
  
  /**
   * No state is compared, so any two ProfileManager proxies are equal and share one constant hash.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ProfileManager)) {
      return false;
    }
    ProfileManager that = (ProfileManager)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ProfileManager").append("{");
    return b.append("}").toString();
  }
  
  public native ProfileArray listProfiles() throws Exception;
  
  public native Profile getActiveProfile() throws Exception;
  
  public native void switchProfile(String profileName) throws Exception;
  
  public native void addProfile(String profileName) throws Exception;
  
  public native void removeProfile(String profileName) throws Exception;
  
  /**
   * Takes both the current name and the new one, since profiles are addressed by name.
   */
  public native void renameProfile(String oldName, String newName) throws Exception;
  
  public native void logoutProfile(String profileName) throws Exception;
  
  /**
   * These two take no name and act on the active profile; getConfigPath and getStateFilePath take
   * a profileName instead.
   */
  public native String getActiveConfigPath() throws Exception;
  
  public native String getActiveStateFilePath() throws Exception;
  
  public native String getConfigPath(String profileName) throws Exception;
  
  public native String getStateFilePath(String profileName) throws Exception;
  
}
