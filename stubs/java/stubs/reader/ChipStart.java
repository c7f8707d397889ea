package stubs.reader;

/**
 * Stand-in helper shared by the card-reader SDK stand-ins (stubs/java), not a vendor class: the parameters
 * of a chip transaction, which several vendors' start parameters (StartPBOCParam, MPosEMVStartParameter)
 * hold alike. Each vendor's class extends it under its own name; the stand-ins read the authorised amount.
 */
public class ChipStart {
    protected String authorizedAmount;
    protected String otherAmount;
    protected boolean forbidContactCard;
    protected boolean forbidContactlessCard;
    protected boolean forbidMagicCard;
    protected boolean forceOnline;
    protected String date;
    protected String time;
    protected byte transactionType;

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setForbidContactCard(boolean forbidContactCard) {
        this.forbidContactCard = forbidContactCard;
    }

    public void setForbidContactlessCard(boolean forbidContactlessCard) {
        this.forbidContactlessCard = forbidContactlessCard;
    }

    public void setForbidMagicCard(boolean forbidMagicCard) {
        this.forbidMagicCard = forbidMagicCard;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }
}
