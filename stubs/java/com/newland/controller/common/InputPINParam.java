package com.newland.controller.common;

import java.math.BigDecimal;

/**
 * Stand-in for the ME30 reader SDK's PIN entry parameters (the SDK is not available here): the card
 * number the PIN block is built with, the PIN length and the texts the reader's screen shows.
 */
public class InputPINParam {
    public final int keyIndex;
    public final String cardNo;
    public final int pinLength;
    public final String title;
    public final BigDecimal amount;
    public final String cardText;
    public final String pinText;

    public InputPINParam(int keyIndex, String cardNo, int pinLength, String title, BigDecimal amount,
            String cardText, String pinText) {
        this.keyIndex = keyIndex;
        this.cardNo = cardNo;
        this.pinLength = pinLength;
        this.title = title;
        this.amount = amount;
        this.cardText = cardText;
        this.pinText = pinText;
    }
}
