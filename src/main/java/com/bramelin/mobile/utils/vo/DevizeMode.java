/*
 * Two connection modes each carry an int id; getDevizeMode maps an id back to its constant and
 * returns null for any other number.
 */
package com.bramelin.mobile.utils.vo;

public enum DevizeMode {
    BLUETOOTH(61203),
    AUDIOJACK(63094);

    private final int id;

    private DevizeMode(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }

    public static DevizeMode getDevizeMode(int v) {
        switch (v) {
            case 61203:
                return BLUETOOTH;
            case 63094:
                return AUDIOJACK;
            default:
                return null;
        }
    }
}
