package com.elvotro.protol.android;

/**
 * Stand-in for the I21B reader SDK (not available here): time (HHmmss) of a card-wait command.
 */
public class TransationTime {
    private String time;

    public void setTime(String time) {
        this.time = time;
    }
}
