package com.zaldalia.p27.lib.util;

/**
 * Stand-in for the P27 reader SDK (not available here): building of reader commands.
 */
public class DCPackageOrder {

    /** PIN field of an ISO 9564 format 0 block (length, PIN, 'F' padding), before the PAN is mixed in. */
    public static String getPinBlockNoPan(String pin) {
        return (String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFFFF").substring(0, 16);
    }
}
