package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfwaitingCard.
 */
public interface WaitingCardListener {
    void onWaitingCardSucc(CardType cardType);

    void onError(int errorCode, String errorMsg);
}
