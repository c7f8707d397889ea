/*
 * Mutable holder pairing a sequence and a business type with two drawable ids. It also declares
 * five int constants, numbered 1 to 5.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public class TitleItemInfo {

    public static final int INITIAL       = 1;

    public static final int BIND_DEVICE   = 2;

    public static final int RAISE_LIMIT   = 3;

    public static final int FUNC_TEST     = 4;

    public static final int CHANGE_DEVICE = 5;

    public int sequence;
    public int drawableLeftId;
    public int drawableRightId;
    public int businessType;

    /**
     * Both drawable ids start at 0 and can be changed afterward only through the public fields.
     */
    public TitleItemInfo(int sequence, int businessType) {
        this.sequence = sequence;
        this.businessType = businessType;
        this.drawableLeftId = 0;
        this.drawableRightId = 0;
    }
}
