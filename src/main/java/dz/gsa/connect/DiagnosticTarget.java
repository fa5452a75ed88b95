/*
 * Parses a dotted IPv4 host and a port from configuration text into a socket address. It returns
 * null for anything malformed, out of range, or outside the private and shared address ranges.
 */
package dz.gsa.connect;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/** Configured private IPv4 endpoint used by the connection diagnostic. */
final class DiagnosticTarget {
    private final InetSocketAddress socketAddress;

    private DiagnosticTarget(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    static DiagnosticTarget parse(String rawHost, String rawPort) {
        // The -1 limit keeps trailing empty labels, so text like 10.0.0.1. yields five labels and
        // is rejected rather than read as 10.0.0.1.
        String[] labels = rawHost.trim().split("\\.", -1);
        String portText = rawPort.trim();
        if (labels.length != 4 || !portText.matches("[0-9]{1,5}")) return null;
        int port = Integer.parseInt(portText);
        if (port < 1 || port > 65535) return null;
        byte[] octets = new byte[4];
        for (int index = 0; index < labels.length; index++) {
            // Reject zero-padded octets: 10.0.0.1 and 10.0.0.01 must not
            // become two representations of the same configuration.
            if (!labels[index].matches("0|[1-9][0-9]{0,2}")) return null;
            int value = Integer.parseInt(labels[index]);
            if (value > 255) return null;
            octets[index] = (byte) value;
        }
        // Only private and shared address ranges are accepted.
        int first = octets[0] & 255;
        int second = octets[1] & 255;
        boolean privateAddress = first == 10
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168)
                || (first == 100 && second >= 64 && second <= 127);
        if (!privateAddress) return null;
        try {
            return new DiagnosticTarget(
                    new InetSocketAddress(InetAddress.getByAddress(octets), port));
        } catch (UnknownHostException impossible) {
            // A four-byte array is a valid IPv4 length, so getByAddress does not throw here.
            throw new AssertionError(impossible);
        }
    }

    InetSocketAddress socketAddress() {
        return socketAddress;
    }
}
