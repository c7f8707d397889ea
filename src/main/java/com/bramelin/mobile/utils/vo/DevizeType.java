/*
 * Lists device models, each with an int id, and maps either an id or a model name back to a
 * constant. Both lookups return Java null for anything unknown, while the NULL constant stands for
 * id 99999 or an empty name.
 */
package com.bramelin.mobile.utils.vo;

import java.io.Serializable;

public enum DevizeType implements Serializable {
    NULL(99999),
    N38(87986),
    M35(69838),
    C821(70923),
    ME30(52360),
    M188(265431),
    TY(8374090),
    MF(8375000),
    IC(8374091),
    Qpos(882352),
    LD18(8375001),
    DL(8376000);

    private final int id;

    private DevizeType(int id) {
        this.id = id;
    }

    public int getValue() {
        return this.id;
    }

    /**
     * Matches exactly against the ids given to the constants; any other number returns null.
     */
    public static DevizeType getDevizeType(int v) {
        switch (v) {
            case 52360:
                return ME30;
            case 69838:
                return M35;
            case 70923:
                return C821;
            case 87986:
                return N38;
            case 99999:
                return NULL;
            case 265431:
                return M188;
            case 882352:
                return Qpos;
            case 8374090:
                return TY;
            case 8374091:
                return IC;
            case 8375000:
                return MF;
            case 8375001:
                return LD18;
            case 8376000:
                return DL;
            default:
                return null;
        }
    }

    /**
     * Matching is exact and case-sensitive, so "C821e" gives C821 but "m35" gives null. deviceName
     * must not be null, because a switch on a String throws NullPointerException. Several aliases
     * map to one constant; for example, "TY633" maps to TY.
     */
    public static DevizeType getDevizeTypeFromName(String deviceName) {
        switch (deviceName) {
            case "":
                return NULL;
            case "A19":
            case "Qpos":
                return Qpos;
            case "C821":
            case "C821E":
            case "C821e":
                return C821;
            case "DL":
            case "P27":
                return DL;
            case "I21B":
            case "IC":
                return IC;
            case "LD18":
            case "M18":
                return LD18;
            case "M188":
                return M188;
            case "M35":
            case "M35P":
            case "M35p":
                return M35;
            case "ME30":
                return ME30;
            case "MF":
            case "MF60":
                return MF;
            case "N38":
                return N38;
            case "TY":
            case "TY633":
                return TY;
            default:
                return null;
        }
    }
}
