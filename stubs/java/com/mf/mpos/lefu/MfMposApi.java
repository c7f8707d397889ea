package com.mf.mpos.lefu;

import android.content.Context;

import java.nio.charset.Charset;

import stubs.reader.CardReader;

/**
 * Stand-in for the MF reader SDK's API object (AppContext.mfapi; the SDK is not available here).
 * No Bluetooth reader stands behind it: a search finds the one reader of the card settings
 * (stubs.reader.CardReader), the card a tester presents is read from there, and the keys the app
 * loads make the PIN blocks and MACs. Every callback runs on the calling thread before the call
 * returns; a failure is reported through onError with ERROR_CODE.
 */
public class MfMposApi {
    public static final int ERROR_CODE = -1;

    private final CardReader reader = new CardReader("MF60");
    private boolean connected;

    public MfMposApi(Context context) {
    }

    public void MfstartSearchDev(DeviceSearchListener listener, boolean detectAudioDevice,
            boolean detectBluetoothDevice, long timeout) {
        DeviceInfo info = new DeviceInfo();
        info.setIdentifier(reader.address());
        info.setName(reader.name());
        listener.discoverOneDevice(info);
        listener.discoverComplete();
    }

    public void MfstopSearchDev() {
    }

    public void MfopenDevice(DeviceInfo deviceInfo, OpenDeviceListener listener) {
        connected = true;
        listener.openSucc();
    }

    public void MfcloseDevice(CloseDeviceListener listener) {
        connected = false;
        listener.closeSucc();
    }

    public boolean MfisConnected() {
        return connected;
    }

    public void MfloadMasterKey(byte keyIndex, byte[] key, LoadMasterKeyListener listener) {
        reader.loadMasterKey(key);
        listener.onLoadMasterKeySucc();
    }

    public void MfloadPinKey(byte keyIndex, byte[] key, LoadPinKeyListener listener) {
        CardReader.run(listener, () -> {
            reader.loadPinKey(key);
            listener.onLoadPinKeySucc();
        });
    }

    public void MfloadMacKey(byte keyIndex, byte[] key, LoadMacKeyListener listener) {
        CardReader.run(listener, () -> {
            reader.loadMacKey(key);
            listener.onLoadMacKeySucc();
        });
    }

    /** which 0: batch number (6) + trace number (6); which 1: the reader's SN. */
    public void MfgetUserData(int which, GetUserDataListener listener, int timeout) {
        listener.onGetUserDataSucc(which == 0 ? reader.batchTrace() : reader.sn());
    }

    /** which 0: batch number; which 1: trace number. */
    public void MfsetUserData(int which, String value, SetUserDataListener listener, int timeout) {
        if (which == 0) {
            reader.setBatch(value);
        } else {
            reader.setTrace(value);
        }
        listener.onSetUserDataSucc();
    }

    public void MfwaitingCard(WaitCardType type, String amount, String text, int timeoutSecs,
            WaitingCardListener listener) {
        String card = reader.cardFor(type.name());
        if (card == null) {
            listener.onError(ERROR_CODE, "no card");
        } else {
            listener.onWaitingCardSucc(CardType.valueOf(card));
        }
    }

    public void MfgetPANPlain(GetPANListener listener) {
        listener.onGetPANSucc(reader.pan());
    }

    public void MfgetTrackDataPlain(GetTrackDataPlainListener listener) {
        listener.onGetTrackDataPlainSucc(null, reader.track2(), track3());
    }

    public void MfgetTrackDataCipher(GetTrackDataCipherListener listener) {
        listener.onGetTrackDataCipherSucc(null, reader.track2(), track3());
    }

    private String track3() {
        return reader.track3().length() == 0 ? null : reader.track3();
    }

    /** Chip card: the card data (track 2 with 'D', PAN sequence) first, then field 55 for the amount. */
    public void MfstartPBOC(StartPBOCParam param, EMVProcessListener emvListener, PBOCStartListener listener) {
        if (!reader.isChip()) {
            emvListener.onError(ERROR_CODE, "not a chip card");
            return;
        }
        MPosEMVProcessResult result = new MPosEMVProcessResult();
        result.setTrack2(reader.track2().replace('=', 'D'));
        result.setPanSerial(reader.panSeq());
        emvListener.onEMVProcessSucc(result);
        listener.onPBOCStartSuccess(new StartPBOCResult(CardReader.hex(reader.chipData(param.getAuthorizedAmount()))));
    }

    /** PIN typed in the app, with the PAN of the card read. */
    public void MfgetEncPinblock(String pin, GetEncPinblockListener listener) {
        CardReader.run(listener, () -> listener.GetEncPinblockSucc(reader.pinBlock(pin, reader.pan())));
    }

    /** PIN keyed on the reader: the card holder's PIN of the card settings. */
    public void MfinputPin(InputPinParameter param, InputPinListener listener) {
        CardReader.run(listener, () -> {
            String pan = param.getCardNO() == null ? reader.pan() : param.getCardNO();
            listener.onInputPinSucc(reader.pinBlock(reader.pin(), pan));
        });
    }

    /** The MAC as 8 ASCII hex characters. */
    public void MfcalculateMac(byte[] data, CalcMacListener listener) {
        CardReader.run(listener, () -> listener.onCalcMacSucc(reader.mac(data).getBytes(Charset.forName("US-ASCII"))));
    }

    public void MfonlineDataProcess(PBOCOnlineData data, PBOCOnlineDataProcessListener listener) {
        listener.onPBOCOnlineDataProcess(new OnlineDataProcessResult(
                reader.secondIssuance(data.getAuthRespCode(), data.getOnlineData())));
    }

    public void MfPBOCStop(PBOCStopListener listener) {
        listener.onPBOCStopSuccess();
    }
}
