package com.elvotro.protol.android;

/**
 * Stand-in for the I21B reader SDK (not available here): callback of BLECommandController (reader events).
 */
public interface CommunicationListener {
    void onError(int errorCode, String message);

    void onICWaitingOper();

    void onQueryIcRecord(int code, String message);

    void onShowMessage(String message);

    void onTimeout();

    void onUploadOfflineTradeRecord(int code, String message);

    void onWaitingOper();

    void onWaitingPin();

    void onWaitingcard();
}
