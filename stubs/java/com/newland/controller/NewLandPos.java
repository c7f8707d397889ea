package com.newland.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.POSDetailInfo;
import com.newland.controller.common.ReadCardParams;
import com.newland.mtype.util.ISOUtils;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import stubs.reader.CardReader;

/**
 * Stand-in for the ME30 (Bluetooth) reader SDK's controller that AppContext.newLandPos holds; the
 * reader and its SDK are not available here. It answers on the caller's thread (a search on the main
 * thread, later): the search finds the
 * tester's reader, the keys the app loads are kept, the card and PIN come from the tester's settings
 * (stubs.reader.CardReader), and PIN blocks and MACs are computed with the loaded keys.
 */
public class NewLandPos {
    private static final int OK = 0;
    private static final int FAILED = 2;
    private static final int NOT_FOUND = 1001;

    private final CardReader reader = new CardReader("ME30");
    private boolean connected;

    public NewLandPos(Context context) {
    }

    /** A Bluetooth discovery reports its finds a second later, on the main thread. */
    public void searchDev(final DeviceSearchListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            listener.discoverOneDevice(new DeviceInfo(reader.name(), reader.address()), OK);
            listener.discoverOneDevice(null, 1);
        }, 1000);
    }

    public void stopSearchDev(int mode) {
    }

    public void openDevice(DeviceInfo deviceInfo, OpenDeviceListener listener) {
        connected = reader.address().equalsIgnoreCase(deviceInfo.address);
        listener.result(connected ? OK : NOT_FOUND);
    }

    public void closeDevice(CloseDeviceListener listener) {
        connected = false;
        listener.result(OK);
    }

    public boolean isConnected() {
        return connected;
    }

    public void getPosDetailInfo(PosDetailInfoListener listener) {
        listener.result(new POSDetailInfo(reader.sn()), OK);
    }

    /** tmkAndKcv: the master key followed by its check value */
    public void disperseTMK(byte[] tmkAndKcv, int keyIndex, DisperseTMKListener listener) {
        reader.loadMasterKey(tmkAndKcv);
        listener.result(OK);
    }

    public void disperseWKey(byte[] macKeyAndKcv, byte[] pinKeyAndKcv, int keyIndex, int macKeyId, int pinKeyId,
            DisperseWKeyListener listener) {
        try {
            reader.loadMacKey(macKeyAndKcv);
            reader.loadPinKey(pinKeyAndKcv);
        } catch (IllegalStateException e) {
            listener.result(FAILED);
            return;
        }
        listener.result(OK);
    }

    /** batch number (6) + trace number (6) */
    public void fetchUserData(int index, FetchUserDataListener listener) {
        listener.result(reader.batchTrace(), OK);
    }

    public void saveUserData(int index, String batchNoAndTraceNo, SaveUserDataListener listener) {
        reader.setBatchTrace(batchNoAndTraceNo);
        listener.result(OK);
    }

    /** A chip card answers through pbocListener, a magnetic stripe through readCardListener. */
    public void startReadCard(ReadCardParams params, ReadCardListener readCardListener,
            StartPBOCListener pbocListener, int transMode) {
        if (reader.isChip()) {
            pbocListener.result(new PBOCResult(reader.track2(), reader.panSeq(), ISOUtils.hex2byte(reader.field55()),
                    reader.expiry()), OK);
        } else {
            String track3 = reader.track3();
            readCardListener.result(reader.track2(), track3.length() == 0 ? null : track3, reader.pan(), 0, OK);
        }
    }

    public void getCardNo(String text, String errorText, String title, int timeout, TimeUnit timeUnit,
            GetCardNoListener listener) {
        listener.result(reader.pan(), OK);
    }

    /** The card holder's PIN (tester's settings) under the loaded PIN key, as hex. */
    public void startInputPIN(InputPINParam param, int timeout, StartInputPINListener listener) {
        if (reader.pin().length() == 0) {
            listener.result(null, FAILED);
            return;
        }
        try {
            listener.result(CardReader.hex(reader.pinBlock(reader.pin(), param.cardNo)), OK);
        } catch (IllegalStateException e) {
            listener.result(null, FAILED);
        }
    }

    /** macData: hex of the data the MAC is taken over */
    public void getMAC(String macData, GetMACListener listener) {
        String mac;
        try {
            mac = reader.mac(ISOUtils.hex2byte(macData));
        } catch (IllegalStateException e) {
            listener.result(null, FAILED);
            return;
        }
        listener.result(mac, OK);
    }

    public void secondPBOC(String responseCode, String issuerData, SecondPBOCListener listener) {
        listener.result(reader.secondIssuance(responseCode, issuerData), OK);
    }

    public void endPBOC(EndPBOCListener listener) {
        listener.result(OK);
    }

    public void addAID(byte[] aid, AddAIDListener listener) {
        listener.result(OK);
    }

    public void addPubKey(byte[] publicKey, AddPubKeyListener listener) {
        listener.result(OK);
    }

    public void clearAID(byte[] aid, ClearAIDListener listener) {
        listener.result(OK);
    }

    public void clearPubKey(int index, ClearPubKeyListener listener) {
        listener.result(OK);
    }

    public void updateKernal(InputStream kernel, UpdateKernalListener listener) {
        listener.result(kernel == null ? FAILED : OK);
    }
}
