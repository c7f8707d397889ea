package com.whty.lfmposlib;

import android.content.Context;

import com.whty.lfmposlib.command.CardType;
import com.whty.lfmposlib.command.WaitCardType;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.EMVProcessListener;
import com.whty.lfmposlib.listener.GetEncPinblockListener;
import com.whty.lfmposlib.listener.GetPANListener;
import com.whty.lfmposlib.listener.GetTrackDataCipherListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.InputPinListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.listener.PBOCStartListener;
import com.whty.lfmposlib.listener.PBOCStopListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.listener.WaitingCardListener;
import com.whty.lfmposlib.util.DeviceInfo;
import com.whty.lfmposlib.util.InputPinParameter;
import com.whty.lfmposlib.util.MPosEMVProcessResult;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;
import com.whty.lfmposlib.util.StartPBOCParam;
import com.whty.lfmposlib.util.StartPBOCResult;

import java.nio.charset.Charset;

import stubs.reader.CardReader;

/**
 * Stand-in for the TY reader SDK's API object (AppContext.lfMposApi; the SDK is not available here).
 * No Bluetooth reader stands behind it: a search finds the one reader of the card settings
 * (stubs.reader.CardReader), the card a tester presents is read from there, and the keys the app
 * loads make the PIN blocks and MACs. Every callback runs on the calling thread before the call
 * returns; a failure is reported through onError with ERROR_CODE.
 */
public class LfMposApi {
    public static final int ERROR_CODE = -1;

    private final CardReader reader = new CardReader("TY633");
    private boolean connected;

    public LfMposApi(Context context) {
    }

    public void TYMposStartSearchDev(DeviceSearchListener listener, boolean detectAudioDevice,
            boolean detectBluetoothDevice, long timeout) {
        DeviceInfo info = new DeviceInfo();
        info.setIdentifier(reader.address());
        info.setName(reader.name());
        listener.discoverOneDevice(info);
        listener.discoverComplete();
    }

    public void TYMposStopSearchDev() {
    }

    public void TYMposOpenDevice(DeviceInfo deviceInfo, OpenDeviceListener listener) {
        connected = true;
        listener.openSucc();
    }

    public void TYMposCloseDevice(CloseDeviceListener listener) {
        connected = false;
        listener.closeSucc();
    }

    public void TYMposLoadMasterKey(byte keyIndex, byte[] key, LoadMasterKeyListener listener) {
        reader.loadMasterKey(key);
        listener.onLoadMasterKeySucc();
    }

    public void TYMposLoadPinKey(byte keyIndex, byte[] key, LoadPinKeyListener listener) {
        CardReader.run(listener, () -> {
            reader.loadPinKey(key);
            listener.onLoadPinKeySucc();
        });
    }

    public void TYMposLoadMacKey(byte keyIndex, byte[] key, LoadMacKeyListener listener) {
        CardReader.run(listener, () -> {
            reader.loadMacKey(key);
            listener.onLoadMacKeySucc();
        });
    }

    /** which 0: batch number (6) + trace number (6); which 1: the reader's SN. */
    public void TYMposGetUserData(int which, GetUserDataListener listener, int timeout) {
        listener.onGetUserDataSucc(which == 0 ? reader.batchTrace() : reader.sn());
    }

    /** which 0: batch number; which 1: trace number. */
    public void TYMposSetUserData(int which, String value, SetUserDataListener listener, int timeout) {
        if (which == 0) {
            reader.setBatch(value);
        } else {
            reader.setTrace(value);
        }
        listener.onSetUserDataSucc();
    }

    public void TYMposWaitingCard(WaitCardType type, String amount, String text, int timeoutSecs,
            WaitingCardListener listener) {
        String card = reader.cardFor(type.name());
        if (card == null) {
            listener.onError(ERROR_CODE, "no card");
        } else {
            listener.onWaitingCardSucc(CardType.valueOf(card));
        }
    }

    public void TYMposGetPANPlain(GetPANListener listener) {
        listener.onGetPANSucc(reader.pan());
    }

    public void TYMposGetTrackDataCipher(GetTrackDataCipherListener listener) {
        listener.onGetTrackDataCipherSucc(null, reader.track2(), track3(), null);
    }

    private String track3() {
        return reader.track3().length() == 0 ? null : reader.track3();
    }

    /** Chip card: the card data (track 2 with 'd', which both editions' TY screens turn into '=', PAN sequence) first, then field 55 for the amount. */
    public void TYMposStartPBOC(StartPBOCParam param, EMVProcessListener emvListener, PBOCStartListener listener) {
        if (!reader.isChip()) {
            emvListener.onError(ERROR_CODE, "not a chip card");
            return;
        }
        MPosEMVProcessResult result = new MPosEMVProcessResult();
        result.setTrack2(reader.track2().replace('=', 'd'));
        result.setPanSerial(reader.panSeq());
        emvListener.onEMVProcessSucc(result);
        listener.onPBOCStartSuccess(new StartPBOCResult(CardReader.hex(reader.chipData(param.getAuthorizedAmount()))));
    }

    /** PIN typed in the app, with the PAN of the card read. */
    public void TYMposGetEncPinblock(String pin, GetEncPinblockListener listener) {
        CardReader.run(listener, () -> listener.GetEncPinblockSucc(reader.pinBlock(pin, reader.pan())));
    }

    /** PIN keyed on the reader: the card holder's PIN of the card settings. */
    public void TYMposInputPin(InputPinParameter param, InputPinListener listener) {
        CardReader.run(listener, () -> {
            String pan = param.getCardNO() == null ? reader.pan() : param.getCardNO();
            listener.onInputPinSucc(reader.pinBlock(reader.pin(), pan));
        });
    }

    /** The MAC as 8 ASCII hex characters. */
    public void TYMposCalculateMac(byte[] data, CalcMacListener listener) {
        CardReader.run(listener, () -> listener.onCalcMacSucc(reader.mac(data).getBytes(Charset.forName("US-ASCII"))));
    }

    public void TYMposOnlineDataProcess(PBOCOnlineData data, PBOCOnlineDataProcessListener listener) {
        listener.onPBOCOnlineDataProcess(new OnlineDataProcessResult(
                reader.secondIssuance(data.getAuthRespCode(), data.getOnlineData())));
    }

    public void TYMposPBOCStop(PBOCStopListener listener) {
        listener.onPBOCStopSuccess();
    }

    public boolean TYMposIsConnected() {
        return connected;
    }

    public void TYMposCancelTrade() {
    }
}
