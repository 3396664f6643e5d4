package com.me.osd.server.wol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IPv4 subnet arithmetic for a CIDR address such as "10.35.51.10/25": its netmask, network and
 * broadcast addresses and the lowest and highest host addresses. For /31 and /32, which have no
 * separate network and broadcast address, the low and high addresses are the first and last
 * address of the range.
 */
public class WOLSubnetUtils {

    /**
     * Up to three digits per octet and two for the prefix, so 999 or /99 match here and are
     * rejected below. Leading zeros read as decimal, "010" as 10.
     */
    private static final Pattern CIDR_PATTERN = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/(\\d{1,2})");

    private final int address;
    private final int netmask;
    private final int network;
    private final int broadcast;
    private final int prefixLength;

    /**
     * Throws IllegalArgumentException when the text is not an IPv4 CIDR address with a prefix of
     * 0 to 32.
     */
    public WOLSubnetUtils(String cidrNotation) {
        // Null is matched as empty text, so it fails with the same exception.
        Matcher matcher = CIDR_PATTERN.matcher(cidrNotation == null ? "" : cidrNotation.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Could not parse [" + cidrNotation + "]");
        }
        int parsedAddress = 0;
        for (int index = 1; index <= 4; index++) {
            int octet = Integer.parseInt(matcher.group(index));
            if (octet > 255) {
                throw new IllegalArgumentException("Value [" + octet + "] not in range [0,255]");
            }
            parsedAddress = (parsedAddress << 8) | octet;
        }
        prefixLength = Integer.parseInt(matcher.group(5));
        if (prefixLength > 32) {
            throw new IllegalArgumentException("Value [" + prefixLength + "] not in range [0,32]");
        }
        address = parsedAddress;
        // The shift is done on a long, because an int shifted by 32 is shifted by 0. For /25 the
        // mask is 0xFFFFFF80, that is 255.255.255.128.
        netmask = prefixLength == 0 ? 0 : (int) (0xFFFFFFFFL << (32 - prefixLength));
        network = address & netmask;
        broadcast = network | ~netmask;
    }

    public SubnetInfo getInfo() {
        return new SubnetInfo();
    }

    public final class SubnetInfo {

        private SubnetInfo() {
        }

        public String getNetmask() {
            return format(netmask);
        }

        public String getAddress() {
            return format(address);
        }

        public String getNetworkAddress() {
            return format(network);
        }

        public String getBroadcastAddress() {
            return format(broadcast);
        }

        public String getLowAddress() {
            // For /31 both addresses count as hosts, and for /32 low and high are the address
            // itself. Otherwise the host range for /25 is .1 to .126.
            return format(prefixLength >= 31 ? network : network + 1);
        }

        public String getHighAddress() {
            return format(prefixLength >= 31 ? broadcast : broadcast - 1);
        }
    }

    private static String format(int value) {
        // The unsigned shift and mask keep octets above 127 from printing negative.
        return ((value >>> 24) & 0xFF) + "." + ((value >>> 16) & 0xFF) + "." + ((value >>> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
