package com.newland.controller.common;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the ME30 reader SDK's card read parameters (the SDK is not available here): timeout,
 * amount and the texts a reader's screen would show; the stand-in reader has no screen.
 */
public class ReadCardParams {

    public ReadCardParams(int timeout, TimeUnit timeUnit, String title, BigDecimal amount, String text,
            String icErrorText, String swipeErrorText) {
    }
}
