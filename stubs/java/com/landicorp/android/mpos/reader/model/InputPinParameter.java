package com.landicorp.android.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): parameters of a PIN entry on the reader keypad.
 */
public class InputPinParameter {
    private String cardNO;
    private long timeout;
    private String amount;

    public String getCardNO() {
        return cardNO;
    }

    public void setCardNO(String cardNO) {
        this.cardNO = cardNO;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
