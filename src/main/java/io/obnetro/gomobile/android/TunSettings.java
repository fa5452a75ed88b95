/*
 * Java view of a Go tunnel settings object that exposes two strings, routes and search domains,
 * through native getters and setters acting on the Go object directly. The public constructor
 * creates a fresh Go object and the package-private one wraps an existing refnum, and both
 * register the proxy with go.Seq.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class TunSettings implements Seq.Proxy {
    static { Android.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    TunSettings(int refnum) {
        this.refnum = refnum;
        go.Seq.trackGoRef(refnum, this);
    }
    
    public TunSettings() {
        this.refnum = __New();
        go.Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    public final native String getRoutes();
    public final native void setRoutes(String v);
    public final native String getSearchDomains();
    public final native void setSearchDomains(String v);
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TunSettings)) {
            return false;
        }
        TunSettings that = (TunSettings)o;
        String info = getRoutes();
        String infoThat = that.getRoutes();
        // Null routes equal only null routes; otherwise String.equals decides, and search domains
        // follow the same rule.
        if (info == null) {
            if (infoThat != null) {
                return false;
            }
        } else if (!info.equals(infoThat)) {
            return false;
        }
        String info2 = getSearchDomains();
        String info2That = that.getSearchDomains();
        if (info2 == null) {
            if (info2That != null) {
                return false;
            }
        } else if (!info2.equals(info2That)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the same two strings that equals compares, so equal settings give equal hashes; a
        // null string adds 0.
        return java.util.Arrays.hashCode(new Object[] {getRoutes(), getSearchDomains()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunSettings").append("{");
        b.append("Routes:").append(getRoutes()).append(",");
        b.append("SearchDomains:").append(getSearchDomains()).append(",");
        return b.append("}").toString();
    }
}
