package io.jenkins.plugins.specsmonitor;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Best-effort discovery of the agent's current IP address, preferring IPv4 and falling back to any usable
 * IPv6 address.
 */
final class IpAddressFinder {
    private static final Logger LOGGER = Logger.getLogger(IpAddressFinder.class.getName());

    /** The destination whose route is probed; a system property named after this class replaces it. */
    static final String ROUTE_PROBE_ADDRESS =
            System.getProperty(IpAddressFinder.class.getName() + ".routeProbeAddress", "192.0.2.1");

    private IpAddressFinder() {
    }

    /** The address of the interface used to reach the wider network, or null if none is found. */
    static String find() {
        var routed = routedAddress();
        // The routed address can be null or unusable, for example when there is no route, so it is
        // checked before use.
        if (isUsable(routed)) {
            return routed.getHostAddress();
        }
        var best = pickBest(interfaceAddresses());
        return best == null ? null : best.getHostAddress();
    }

    /**
     * The address the kernel would bind for an outbound connection — no packet is sent, since UDP
     * connect only latches the route.
     */
    private static InetAddress routedAddress() {
        try (var socket = new DatagramSocket()) {
            // Nothing is ever sent to this destination; it only selects the outgoing interface.
            socket.connect(new InetSocketAddress(ROUTE_PROBE_ADDRESS, 9)); // by default TEST-NET-1, a documentation address
            return socket.getLocalAddress();
        } catch (SocketException | RuntimeException e) {
            LOGGER.log(Level.FINE, "No default route to determine the IP address", e);
            return null;
        }
    }

    private static List<InetAddress> interfaceAddresses() {
        var addresses = new ArrayList<InetAddress>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback() && !nif.isVirtual()) {
                    addresses.addAll(Collections.list(nif.getInetAddresses()));
                }
            }
        } catch (SocketException e) {
            LOGGER.log(Level.FINE, "Could not list network interfaces", e);
        }
        return addresses;
    }

    /**
     * Preference: a usable site-local IPv4 (the LAN) > any other IPv4 > any other usable address.
     * Link-local, loopback, and the unspecified address are never returned; null if none qualifies.
     */
    static InetAddress pickBest(List<InetAddress> candidates) {
        InetAddress anyIpv4 = null;
        InetAddress any = null;
        for (var address : candidates) {
            if (!isUsable(address)) {
                continue;
            }
            if (address instanceof Inet4Address) {
                if (address.isSiteLocalAddress()) {
                    return address;
                }
                if (anyIpv4 == null) {
                    anyIpv4 = address;
                }
            } else if (any == null) {
                any = address;
            }
        }
        return anyIpv4 != null ? anyIpv4 : any;
    }

    private static boolean isUsable(InetAddress a) {
        return a != null && !a.isAnyLocalAddress() && !a.isLoopbackAddress() && !a.isLinkLocalAddress();
    }
}
