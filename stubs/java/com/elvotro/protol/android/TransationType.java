package com.elvotro.protol.android;

/**
 * Stand-in for the I21B reader SDK (not available here): transaction type of a card-wait command.
 */
public class TransationType {
    private String type;

    public void setType(String type) {
        this.type = type;
    }
}
