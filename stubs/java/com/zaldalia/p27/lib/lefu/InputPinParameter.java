package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): parameter type of CDCSwiperControolerForLeFu.inputPin (no member is read).
 */
public class InputPinParameter {
}
