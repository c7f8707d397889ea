package com.dralero.lefumpos;

import com.dralero.command.MPOSVersion;

import java.util.Map;

/**
 * Stand-in for the C821 reader SDK's callback (the SDK is not available here): every result the
 * first commit's MPOSController hands back; the app overrides the ones it waits for.
 */
public abstract class MPOSControllerCallback {
    public void onGetMPOSVersionSuc(MPOSVersion mposVersion) {}

    public void onDisperseTMKSuc() {}

    public void onDisperseWKSuc() {}

    public void onCalMACSuc(byte[] mab) {}

    public void onGetTimeSuc(String time) {}

    public void onSetTimeSuc() {}

    public void onResetSuc() {}

    public void onUpCASuc() {}

    public void onUpAIDSuc() {}

    public void onEndPBOCSuc() {}

    public void onSetDataOneSuc() {}

    public void onGetDataOneSuc(String data) {}

    public void onSetDataTwoSuc() {}

    public void onGetDataTwoSuc(String data) {}

    public void onCheckKeySuc(Map<String, Object> map) {}

    public void onTerminalShowSuc() {}

    public void onCardSwipeDetected(int eventId) {}

    public void onPinEnterDetected(int eventId) {}

    public void onCardSwipeSuc(String pan, String expireDT, String oneTD, String twoTD, String threeTD) {}

    public void onCardSwipeTestSuc(String result) {}

    public void onPinInputSuc(int pinLen, byte[] pinBlock) {}

    public void onStartPbocSuc(byte[] result, String pan, String twoTD, String expireDT, boolean isFallback) {}

    public void onStartPbocSuc(byte[] result, String pan, String twoTD, String expireDT, String execute) {}

    public void onSecondPbocSuc(byte[] result) {}

    public void onUpdateResult(int pro, boolean suc) {}

    public abstract void onError(int errType, String errMsg);
}
