package com.jaltanex.ember.printing.service;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Normalises an IP address to a canonical key so an agent's recorded IP can be compared with the IP a
 * request arrives from. Pure and self-contained — no servlet types.
 */
public final class SourceIps {

    /** Key used for an address on this machine (loopback or one of its own interfaces). */
    public static final String LOCAL = "local";

    private SourceIps() {
    }

    /**
     * Collapse an IP to a canonical key for agent-vs-caller comparison. Any loopback address OR an
     * address bound to an interface on THIS host maps to {@link #LOCAL}. Any other address is returned
     * as its normalized host string; blank or unresolvable input gives {@code null}.
     */
    public static String normalize(String raw) {
        // Null or blank input maps to null, which never equals a real key.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // getByName accepts literal IPv4/IPv6 text and also host names, which may trigger a
            // DNS lookup.
            InetAddress address = InetAddress.getByName(raw.trim());
            // Treating every loopback form and every address of this host as one key lets an agent
            // on the server match a caller reaching it by any of these addresses.
            if (address.isLoopbackAddress() || isThisMachine(address)) {
                return LOCAL;
            }
            // Canonical text form, so different spellings of the same IPv6 address compare equal.
            return address.getHostAddress();
        } catch (UnknownHostException e) {
            // A name that can't be resolved has no canonical form.
            return null;
        }
    }

    /** True when {@code address} is bound to one of this machine's network interfaces. */
    private static boolean isThisMachine(InetAddress address) {
        try {
            // A lookup failure is treated as "not this machine", so the address falls back to its
            // plain host string.
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }
}
