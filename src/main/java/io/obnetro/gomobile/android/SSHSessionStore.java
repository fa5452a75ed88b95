/*
 * Wraps a Go-side store that loads and saves an SSHSessionArray, with the Java object holding only
 * an integer refnum. The public constructor has native code build the store from a cache directory
 * and a device name, while the package-private one adopts a refnum that already exists.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class SSHSessionStore implements Seq.Proxy {
    static { Android.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public SSHSessionStore(String cacheDir, String deviceName) {
        this.refnum = __NewSSHSessionStore(cacheDir, deviceName);
        // Registering with go.Seq ties the release of the Go object to this Java proxy.
        go.Seq.trackGoRef(refnum, this);
    }
    
    SSHSessionStore(int refnum) {
        this.refnum = refnum;
        go.Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewSSHSessionStore(String cacheDir, String deviceName);
    public native SSHSessionArray load() throws Exception;
    public native void save(SSHSessionArray sessions) throws Exception;
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof SSHSessionStore)) {
            return false;
        }
        SSHSessionStore that = (SSHSessionStore)o;
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SSHSessionStore").append("{");
        return b.append("}").toString();
    }
}
