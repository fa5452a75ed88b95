package dz.gsa.connect;

import java.util.Objects;

/**
 * Chooses the network that carries the tunnel. A usable current network is left for a better one
 * only once that one has stayed the best for HOLD_MILLIS, so a flapping network does not rebuild
 * the tunnel.
 */
final class NetworkChoice<T> {
    static final long HOLD_MILLIS = 5_000;
    private T candidate;
    private long candidateSince;

    /**
     * -1 for a network that cannot carry the tunnel; otherwise validated ranks before unvalidated,
     * then Wi-Fi, mobile and other, the order ConnectionDiagnostic uses.
     */
    static int rank(boolean internet, boolean validated, boolean vpn, boolean wifi, boolean cellular) {
        if (!internet || vpn) return -1;
        return (validated ? 3 : 0) + (wifi ? 2 : cellular ? 1 : 0);
    }

    /** A rank of -1 never wins, and on equal rank the current network stays. */
    static boolean prefers(int rank, int bestRank, boolean current) {
        return rank >= 0 && (rank > bestRank || (rank == bestRank && current));
    }

    T select(T current, T best, boolean currentUsable, long now) {
        if (!currentUsable || best == null || best.equals(current)) {
            candidate = null;
            return currentUsable ? current : best;
        }
        if (!best.equals(candidate)) {
            candidate = best;
            candidateSince = now;
        }
        if (now - candidateSince < HOLD_MILLIS) return current;
        candidate = null;
        return best;
    }

    /** How long until the choice must run again; 0 when no switch waits. */
    long waitMillis(long now) {
        return candidate == null ? 0 : Math.max(1, candidateSince + HOLD_MILLIS - now);
    }

    void invalidate(T network) {
        if (Objects.equals(network, candidate)) candidate = null;
    }
}
