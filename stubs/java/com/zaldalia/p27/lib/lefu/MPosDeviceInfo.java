package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): reader information (clientSN = the reader's SN).
 */
public class MPosDeviceInfo {
    public String clientSN;
}
