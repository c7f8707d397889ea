package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): result of the card holder verification.
 */
public class MPosCardHolderValidResult {
    private CardHolderValidationStep step;
    private MPosEMVProcessResult.CardHolderAuthentication way;

    public void setStep(CardHolderValidationStep step) {
        this.step = step;
    }

    public void setWay(MPosEMVProcessResult.CardHolderAuthentication way) {
        this.way = way;
    }
}
