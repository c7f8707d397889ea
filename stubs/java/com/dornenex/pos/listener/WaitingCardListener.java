package com.dornenex.pos.listener;

import com.dornenex.pos.CardType;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of AcDeviceControl.acI21bWaitingCard.
 */
public interface WaitingCardListener {
    void onWaitingCardSucc(CardType cardType);

    void onError(int errorCode, String errorMsg);
}
