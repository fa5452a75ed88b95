// Stand-in for gomobile's Java runtime (go.Seq), which ships with the native engine library that
// is not here. Only what the bindings in io.obnetro.gomobile.android call: loading (a no-op, the
// engine itself is stood in for under Robolectric) and the bookkeeping of native references.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** A Java object that stands for a native one, known by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Native references held by Java proxies: refnum to the count of references handed out. */
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    /** Loads the native library; the stand-in has none to load. */
    public static void touch() {}

    /** Records a proxy that holds the native object refnum. */
    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Counts one more reference to refnum handed across the boundary by proxy. */
    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
