package com.dralero.lefumpos;

import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;

import java.io.InputStream;

/**
 * Stand-in for the C821 reader SDK's controller interface (the SDK is not available here): the
 * operations the first commit's MPOSController implements.
 */
public interface MPOSControllerInf {

    /** Controller state; no state is reported by the controller. */
    enum CMPOSControllerState {
    }

    CMPOSControllerState getCMPOSState();

    void getMPOSVerion(MPOSControllerCallback callback);

    void disperseTMK(int mkeyIdx, byte[] mkey, MPOSControllerCallback callback);

    void startSwipe(int rmode, int hinflag, int tmo, int promflag, String tradeType, String amt,
            MPOSControllerCallback listener);

    void startInputPIN(int maxLen, int minLen, int tmkId, int tmo, String fmtPan, String transTp, String amt,
            String showPan, MPOSControllerCallback callback);

    void getTime(MPOSControllerCallback callback);

    void setTime(byte[] time, MPOSControllerCallback callback);

    void reset(MPOSControllerCallback callback);

    void startPBOC(byte[] tlvData, MPOSControllerCallback callback);

    void secondPBOC(byte[] authRespond, byte[] tlvData, MPOSControllerCallback callback);

    byte[] query_e_cash(byte timeout);

    void updateCA(int flag, byte[] ca, MPOSControllerCallback callback);

    void updateAID(int flag, byte[] aid, MPOSControllerCallback callback);

    void endPBOC(int flag, MPOSControllerCallback callback);

    String getPsam() throws Exception, MPOSException;

    String getMchntCD() throws Exception;

    String getTermID() throws Exception;

    void setUserDefinedDataOne(String data, MPOSControllerCallback callback);

    void getUserDefinedDataOne(MPOSControllerCallback callback);

    void setUserDefinedDataTwo(String data, MPOSControllerCallback callback);

    void getUserDefinedDataTwo(MPOSControllerCallback callback);

    void disperseWKey(int tmkId, byte[] tdk, byte[] mak, byte[] pik, MPOSControllerCallback callback);

    void calMac(int tmkId, byte[] data, MPOSControllerCallback callback);

    void terminalShow(int secondOffset, String secondData, int thirdOffset, String thirdData, int fourOffset,
            String fourData, int tmo, MPOSControllerCallback callback);

    void updateApp(InputStream in, MPOSControllerCallback callback);

    void checkKey(int index, MPOSControllerCallback callback);

    void discovery(int tmo, BluetoothController.BluetoothSearchListener listener);

    void connect(String address, BluetoothController.BluetoothStateListener listener);

    void stop();

    int getState();

    void stopDiscovery();

    void closeBluetooth();
}
