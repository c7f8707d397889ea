package com.elvotro.protol.android;

/**
 * Stand-in for the I21B reader SDK (not available here): currency code of a card-wait command.
 */
public class TransationCurrencyCode {
    private String code;

    public void setCode(String code) {
        this.code = code;
    }
}
