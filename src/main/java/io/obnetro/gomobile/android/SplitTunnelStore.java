/*
 * Wraps a Go-side store that loads and saves SplitTunnelSettings, identified from Java only by
 * refnum. The public constructor has native code create it from a config directory and an id, and
 * the package-private constructor adopts an existing refnum.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class SplitTunnelStore implements Seq.Proxy {
    static { Android.touch(); }
    
    private final int refnum;
    
    /**
     * Raises the Go-side reference count before refnum is handed to Go, which keeps the object
     * alive on that side.
     */
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public SplitTunnelStore(String configDir, String id) {
        this.refnum = __NewSplitTunnelStore(configDir, id);
        go.Seq.trackGoRef(refnum, this);
    }
    
    SplitTunnelStore(int refnum) {
        this.refnum = refnum;
        go.Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewSplitTunnelStore(String configDir, String id);
    public native SplitTunnelSettings load() throws Exception;
    public native void save(SplitTunnelSettings settings) throws Exception;
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof SplitTunnelStore)) {
            return false;
        }
        SplitTunnelStore that = (SplitTunnelStore)o;
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SplitTunnelStore").append("{");
        return b.append("}").toString();
    }
}
