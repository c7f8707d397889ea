package stubs.reader;

/**
 * Stand-in helper shared by the card-reader SDK stand-ins (stubs/java), not a vendor class: the parameters
 * of a PIN entry on the reader keypad, as several vendors' InputPinParameter hold them. Each vendor's class
 * extends it under its own name.
 */
public class PinEntry {
    protected String cardNO;
    protected long timeout;
    protected String amount;

    public String getCardNO() {
        return cardNO;
    }

    public void setCardNO(String cardNO) {
        this.cardNO = cardNO;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
