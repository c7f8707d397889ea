package com.zaldalia.p27.lib.lefu;

import stubs.reader.ChipCardData;

/**
 * Stand-in for the P27 reader SDK (not available here): card data read by the chip application.
 */
public class MPosEMVProcessResult extends ChipCardData {
    private String expireData;

    public void setExpireData(String expireData) {
        this.expireData = expireData;
    }
}
