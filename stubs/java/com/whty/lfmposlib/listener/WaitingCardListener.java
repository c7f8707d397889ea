package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.command.CardType;

/**
 * Stand-in for the TY reader SDK (not available here): callback of LfMposApi.TYMposWaitingCard.
 */
public interface WaitingCardListener {
    void onWaitingCardSucc(CardType cardType);

    void onError(int errorCode, String errorMsg);
}
