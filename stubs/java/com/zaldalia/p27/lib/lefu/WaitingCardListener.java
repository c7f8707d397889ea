package com.zaldalia.p27.lib.lefu;

/**
 * Stand-in for the P27 reader SDK (not available here): callback of CDCSwiperControolerForLeFu.waitingCard.
 */
public interface WaitingCardListener {
    void onWaitingCardSucc(CardType cardType);

    void onError(int errorCode, String errorMsg);
}
