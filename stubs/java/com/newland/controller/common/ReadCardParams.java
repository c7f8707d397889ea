package com.newland.controller.common;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the ME30 reader SDK's card read parameters (the SDK is not available here): timeout,
 * amount and the texts the reader's screen shows.
 */
public class ReadCardParams {
    public final int timeout;
    public final TimeUnit timeUnit;
    public final String title;
    public final BigDecimal amount;
    public final String text;
    public final String icErrorText;
    public final String swipeErrorText;

    public ReadCardParams(int timeout, TimeUnit timeUnit, String title, BigDecimal amount, String text,
            String icErrorText, String swipeErrorText) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        this.title = title;
        this.amount = amount;
        this.text = text;
        this.icErrorText = icErrorText;
        this.swipeErrorText = swipeErrorText;
    }
}
