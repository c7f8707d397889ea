package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): listener type of CDCSwiperControolerForLeFu.inputPin (never called back; nothing is read through it).
 */
public interface InputPinListener {
}
