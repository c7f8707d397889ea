package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;

import stubs.reader.ErrorListener;

/**
 * Stand-in for the Landi reader SDK (not available here): the callbacks of BasicReader; each failure comes through onError.
 */
public class BasicReaderListeners {

    public enum CardType {
        MAGNETIC_CARD, IC_CARD
    }

    public enum WaitCardType {
        MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
    }

    public interface AddAidListener {
        void onAddAidSucc();

        void onError(int errorCode, String errorMsg);
    }

    public interface AddPubKeyListener {
        void onAddPubKeySucc();

        void onError(int errorCode, String errorMsg);
    }

    public interface CalcMacListener extends ErrorListener {
        void onCalcMacSucc(byte[] mac);
    }

    public interface ClearAidsListener {
        void onClearAidsSucc();

        void onError(int errorCode, String errorMsg);
    }

    public interface ClearPubKeysListener {
        void onClearPubKeysSucc();

        void onError(int errorCode, String errorMsg);
    }

    public interface CloseDeviceListener {
        void closeSucc();
    }

    public interface ConfigDolListener {
        void onConfigDolSucc();

        void onError(int errorCode, String errorMsg);
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface DisplayLinesListener {
    }

    public interface EMVCompleteListener {
        void onEMVCompleteSucc(MPosEMVCompleteResult result);

        void onError(int errorCode, String errorMsg);
    }

    public interface EMVContinueTradeListener {
        void onEMVContinueTradeSucc(MPosEMVContinueTradeResult result);

        void onError(int errorCode, String errorMsg);
    }

    public interface EMVProcessListener {
        void onEMVProcessSucc(MPosEMVProcessResult result);

        void onError(int errorCode, String errorMsg);
    }

    public interface EMVStopListener {
        void onEMVStopSucc();

        void onError(int errorCode, String errorMsg);
    }

    public interface EncryptPinDataListener extends ErrorListener {
        void onEncryptPinSucc(String pinBlock);
    }

    public interface EnterFirmwareUpdateModeListener {
        void onEnterFirmwareUpdateModeSucc();

        void onError(int errorCode, String errorMsg);
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface GetDateTimeListener {
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface GetDeviceCapabilityListener {
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface GetDeviceElectricityListener {
    }

    public interface GetDeviceInfoListener {
        void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);

        void onError(int errorCode, String errorMsg);
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface GetPANCipherListener {
    }

    public interface GetPANListener {
        void onGetPANSucc(String pan);

        void onError(int errorCode, String errorMsg);
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface GetTrackDataCipherListener {
    }

    public interface GetTrackDataPlainListener {
        void onGetTrackDataPlainSucc(String track1, String track2, String track3);

        void onError(int errorCode, String errorMsg);
    }

    public interface GetUserDataListener {
        void onGetUserDataSucc(String data);

        void onError(int errorCode, String errorMsg);
    }

    public interface InputPinListener extends ErrorListener {
        void onInputPinSucc(byte[] pinBlock);
    }

    public interface LoadMacKeyListener extends ErrorListener {
        void onLoadMacKeySucc();
    }

    public interface LoadMasterKeyListener {
        void onLoadMasterKeySucc();

        void onError(int errorCode, String errorMsg);
    }

    public interface LoadPinKeyListener extends ErrorListener {
        void onLoadPinKeySucc();
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface LoadSessionKeyListener {
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface LoadTrackKeyListener {
    }

    public interface OpenDeviceListener {
        void openSucc();

        void openFail();
    }

    /** Listener type of a call the app never makes; nothing is called back through it. */
    public interface QuerryKeyInfoListener {
    }

    public interface SetUserDataListener {
        void onSetUserDataSucc();

        void onError(int errorCode, String errorMsg);
    }

    public interface StartEmvTradeListener {
        void onStartEmvTradeSucc(MPosSelectApplicationResult result);

        void onError(int errorCode, String errorMsg);
    }

    public interface WaitingCardListener {
        void onWaitingCardSucc(CardType cardType);

        void onProgressMsg(String msg);

        void onError(int errorCode, String errorMsg);
    }
}
