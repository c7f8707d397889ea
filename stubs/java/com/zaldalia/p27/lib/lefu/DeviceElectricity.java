package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): battery level of the reader.
 */
public enum DeviceElectricity {
    BAD_BATTERY, NEED_CHARGE, NORMAL_BATTERY, HIGH_BATTERY, FULL_BATTERY
}
