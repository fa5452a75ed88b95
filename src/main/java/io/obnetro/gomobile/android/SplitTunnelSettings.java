/*
 * Java view of a Go split-tunnel settings object that holds a numeric mode plus excluded and
 * included PackageList values. Every getter and setter is native and reads or writes the Go object
 * directly, so no field is cached in Java. equals, hashCode and toString are built on those
 * getters, so each of their calls crosses into native code.
 */
package io.obnetro.gomobile.android;

import go.Seq;

public final class SplitTunnelSettings implements Seq.Proxy {
    static { Android.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    SplitTunnelSettings(int refnum) {
        this.refnum = refnum;
        go.Seq.trackGoRef(refnum, this);
    }
    
    public SplitTunnelSettings() {
        this.refnum = __NewSplitTunnelSettings();
        go.Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewSplitTunnelSettings();
    public final native long getMode();
    public final native void setMode(long v);
    public final native PackageList getExcluded();
    public final native void setExcluded(PackageList v);
    public final native PackageList getIncluded();
    public final native void setIncluded(PackageList v);
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof SplitTunnelSettings)) {
            return false;
        }
        SplitTunnelSettings that = (SplitTunnelSettings)o;
        // Mode is compared first as a primitive long, and a mismatch returns false without
        // fetching either list.
        if (!(getMode() == that.getMode())) {
            return false;
        }
        PackageList exclude = getExcluded();
        PackageList excludeThat = that.getExcluded();
        // A null list matches only another null list; otherwise PackageList.equals decides, and
        // the included lists follow the same rule.
        if (exclude == null) {
            if (excludeThat != null) {
                return false;
            }
        } else if (!exclude.equals(excludeThat)) {
            return false;
        }
        PackageList include = getIncluded();
        PackageList includeThat = that.getIncluded();
        if (include == null) {
            if (includeThat != null) {
                return false;
            }
        } else if (!include.equals(includeThat)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Boxes the mode and hashes it with both lists, the same three values that equals
        // compares; a null list adds 0.
        return java.util.Arrays.hashCode(new Object[] {getMode(), getExcluded(), getIncluded()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SplitTunnelSettings").append("{");
        // With mode 2 and both lists null, this builds
        // SplitTunnelSettings{Mode:2,Excluded:null,Included:null,} with the trailing comma kept.
        b.append("Mode:").append(getMode()).append(",");
        b.append("Excluded:").append(getExcluded()).append(",");
        b.append("Included:").append(getIncluded()).append(",");
        return b.append("}").toString();
    }
}
