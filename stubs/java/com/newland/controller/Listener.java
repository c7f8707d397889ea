package com.newland.controller;

import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.POSDetailInfo;

/**
 * Stand-in for the ME30 reader SDK's listener holder (the SDK is not available here): the callbacks
 * NewLandPos answers with. Event 0 = success, 1 = timeout, 2 = cancelled or failed.
 */
public class Listener {

    public interface DeviceSearchListener {
        /** event 0 = one device found, 1 = search finished */
        void discoverOneDevice(DeviceInfo deviceInfo, int event);
    }

    public interface OpenDeviceListener {
        void result(int event);
    }

    public interface CloseDeviceListener {
        void result(int event);
    }

    public interface PosDetailInfoListener {
        void result(POSDetailInfo posDetailInfo, int event);
    }

    public interface DisperseTMKListener {
        void result(int event);
    }

    public interface DisperseWKeyListener {
        void result(int event);
    }

    public interface FetchUserDataListener {
        void result(String userData, int event);
    }

    public interface SaveUserDataListener {
        void result(int event);
    }

    public interface ReadCardListener {
        /** event 0 = magnetic stripe read */
        void result(String track2, String track3, String cardNo, int cardType, int event);
    }

    public interface StartPBOCListener {
        void result(PBOCResult pbocResult, int event);
    }

    public interface GetCardNoListener {
        void result(String cardNo, int event);
    }

    public interface StartInputPINListener {
        void result(String pinBlock, int event);
    }

    public interface GetMACListener {
        void result(String mac, int event);
    }

    public interface SecondPBOCListener {
        void result(byte[] icData, int event);
    }

    public interface EndPBOCListener {
        void result(int event);
    }

    public interface AddAIDListener {
        void result(int event);
    }

    public interface AddPubKeyListener {
        void result(int event);
    }

    public interface ClearAIDListener {
        void result(int event);
    }

    public interface ClearPubKeyListener {
        void result(int event);
    }

    public interface UpdateKernalListener {
        void result(int event);
    }
}
