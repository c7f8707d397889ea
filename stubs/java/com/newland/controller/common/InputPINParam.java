package com.newland.controller.common;

import java.math.BigDecimal;

/**
 * Stand-in for the ME30 reader SDK's PIN entry parameters (the SDK is not available here): the card
 * number the PIN block is built with; the PIN length and the texts are for a reader's screen, which the
 * stand-in reader has not.
 */
public class InputPINParam {
    public final String cardNo;

    public InputPINParam(int keyIndex, String cardNo, int pinLength, String title, BigDecimal amount,
            String cardText, String pinText) {
        this.cardNo = cardNo;
    }
}
