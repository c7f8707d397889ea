package com.elvotro.protol.android;

/**
 * Stand-in for the I21B reader SDK (not available here): transaction data of a card-wait command.
 */
public class TransactionInfo {
    private TransactionDateTime dateTime;
    private TransationTime time;
    private TransationCurrencyCode currencyCode;
    private TransationType type;

    public void setDateTime(TransactionDateTime dateTime) {
        this.dateTime = dateTime;
    }

    public void setTime(TransationTime time) {
        this.time = time;
    }

    public void setCurrencyCode(TransationCurrencyCode currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setType(TransationType type) {
        this.type = type;
    }
}
