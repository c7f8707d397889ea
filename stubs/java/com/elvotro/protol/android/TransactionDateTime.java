package com.elvotro.protol.android;

/**
 * Stand-in for the I21B reader SDK (not available here): date (yyMMdd) of a card-wait command.
 */
public class TransactionDateTime {
    private String dateTime;

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
