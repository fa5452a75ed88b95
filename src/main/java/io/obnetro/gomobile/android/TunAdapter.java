/*
 * Callbacks that configure a tunnel interface from address, MTU, DNS and route strings, update its
 * address, and protect sockets by descriptor.
 */
package io.obnetro.gomobile.android;

public interface TunAdapter {
    long configureInterface(String address, String ipv6Address, long mtu, String dns, String searchDomains, String routes) throws Exception;
    void updateAddr(String address) throws Exception;
    boolean protectSocket(int fd);
}
