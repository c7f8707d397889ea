package com.landicorp.mpos.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import stubs.reader.CardReader;

/**
 * Stand-in for the Landi reader SDK's reader API (not available here), under the first commit's
 * LandiMPOS (M35 and LD18). No Bluetooth reader stands behind it: a search finds the one reader of
 * the card settings (stubs.reader.CardReader; an LD18 when reader.name starts with "LD", else an
 * M35), the card a tester presents and the PIN keyed on the reader are read from there, and the
 * keys the app loads make the PIN blocks and MACs. Every callback runs on the calling thread
 * before the call returns; a failure is reported through onError with ERROR_CODE, a PIN entry
 * confirmed without a PIN with NO_PIN.
 */
public class BasicReader {
    public static final int ERROR_CODE = -1;
    public static final int NO_PIN = 0x8E03;

    private static BasicReader instance;

    private final CardReader reader = new CardReader(family());

    /** LD18 when reader.name starts with "LD", else M35: read on every search, as the other settings are. */
    private static String family() {
        return CardReader.settings().getProperty("reader.name", "").startsWith("LD") ? "LD18" : "M35";
    }
    private boolean connected;
    private List<String> onlineDol = new ArrayList<String>();
    private List<String> responseDol = new ArrayList<String>();
    private String amount;

    public static synchronized BasicReader getInstance() {
        if (instance == null) {
            instance = new BasicReader();
        }
        return instance;
    }

    public static String getLibVersion() {
        return "stand-in";
    }

    public void init(Context context) {
    }

    /** A Bluetooth discovery reports its finds a second later, on the main thread. */
    public void startSearchDev(final CommunicationManagerBase.DeviceSearchListener listener, boolean detectAudioDevice,
            boolean detectBluetoothDevice, long timeout) {
        final DeviceInfo info = new DeviceInfo();
        info.setIdentifier(reader.address());
        info.setName(new CardReader(family()).name());
        info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            listener.discoverOneDevice(info);
            listener.discoverComplete();
        }, 1000);
    }

    public void stopSearchDev() {
    }

    public void openDevice(DeviceInfo deviceInfo, BasicReaderListeners.OpenDeviceListener listener) {
        connected = true;
        listener.openSucc();
    }

    public void breakOpenProcess() {
    }

    public void closeDevice(BasicReaderListeners.CloseDeviceListener listener) {
        connected = false;
        listener.closeSucc();
    }

    public boolean isConnected() {
        return connected;
    }

    /** The SNs: the reader's SN. */
    public void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener, byte type) {
        MPosDeviceInfo info = new MPosDeviceInfo();
        info.clientSN = reader.sn();
        info.deviceSN = reader.sn();
        info.hardwareSN = reader.sn();
        info.pinpadSN = reader.sn();
        listener.onGetDeviceInfoSucc(info);
    }

    public void getDateTime(BasicReaderListeners.GetDateTimeListener listener) {
    }

    public void getDeviceCapability(BasicReaderListeners.GetDeviceCapabilityListener listener) {
    }

    public void getDeviceElectricity(BasicReaderListeners.GetDeviceElectricityListener listener) {
    }

    public void displayLines(int row, int col, String text, boolean isClearScreen, int displayTimeout,
            BasicReaderListeners.DisplayLinesListener listener) {
    }

    public void querryKeyInfo(BasicReaderListeners.QuerryKeyInfoListener listener) {
    }

    public void loadMasterKey(Byte keyIndex, byte[] key, BasicReaderListeners.LoadMasterKeyListener listener) {
        reader.loadMasterKey(key);
        listener.onLoadMasterKeySucc();
    }

    public void loadPinKey(LoadKeyParameter key, BasicReaderListeners.LoadPinKeyListener listener) {
        CardReader.run(listener, () -> {
            reader.loadPinKey(key.getKey());
            listener.onLoadPinKeySucc();
        });
    }

    public void loadMacKey(LoadKeyParameter key, BasicReaderListeners.LoadMacKeyListener listener) {
        CardReader.run(listener, () -> {
            reader.loadMacKey(key.getKey());
            listener.onLoadMacKeySucc();
        });
    }

    public void loadTrackKey(LoadKeyParameter key, BasicReaderListeners.LoadTrackKeyListener listener) {
    }

    public void loadSessionKey(LoadKeyParameter key, BasicReaderListeners.LoadSessionKeyListener listener) {
    }

    public void waitingCard(BasicReaderListeners.WaitCardType type, String amount, String text, int timeoutSecs,
            BasicReaderListeners.WaitingCardListener listener) {
        if (reader.pan().length() == 0) {
            listener.onError(ERROR_CODE, "no card");
        } else {
            listener.onWaitingCardSucc(reader.isChip() ? BasicReaderListeners.CardType.IC_CARD
                    : BasicReaderListeners.CardType.MAGNETIC_CARD);
        }
    }

    /** The card holder keys the PIN of the card settings on the reader; none = confirmed without a PIN. */
    public void inputPin(MPosInputPinDataIn in, BasicReaderListeners.InputPinListener listener) {
        if (reader.pin().length() == 0) {
            listener.onError(NO_PIN, "no PIN");
            return;
        }
        CardReader.run(listener, () -> {
            listener.onInputPinSucc(reader.pinBlock(reader.pin(), in.getPan() == null ? reader.pan() : in.getPan()));
        });
    }

    /** A PIN typed in the app: the PIN block as hex. */
    public void encryptPin(EncryptPinData data, BasicReaderListeners.EncryptPinDataListener listener) {
        CardReader.run(listener, () -> {
            String pan = data.getCardNO() == null ? reader.pan() : data.getCardNO();
            listener.onEncryptPinSucc(CardReader.hex(reader.pinBlock(data.getPinData(), pan)));
        });
    }

    public void getPANPlain(PANParameter parameter, BasicReaderListeners.GetPANListener listener) {
        listener.onGetPANSucc(reader.pan());
    }

    public void getPANCipher(PANParameter parameter, BasicReaderListeners.GetPANCipherListener listener) {
    }

    /** Track 2 with '='. */
    public void getTrackDataPlain(MPosTrackParameter parameter, BasicReaderListeners.GetTrackDataPlainListener listener) {
        listener.onGetTrackDataPlainSucc(null, reader.track2(),
                reader.track3().length() == 0 ? null : reader.track3());
    }

    public void getTrackDataCipher(MPosTrackParameter parameter,
            BasicReaderListeners.GetTrackDataCipherListener listener) {
    }

    /** The MAC as 8 ASCII hex characters. */
    public void calculateMac(MPocCalculateMacDataIn data, BasicReaderListeners.CalcMacListener listener) {
        CardReader.run(listener, () -> {
            listener.onCalcMacSucc(reader.mac(data.getMacDataIn()).getBytes(Charset.forName("US-ASCII")));
        });
    }

    public void setTraceNO(UserData data, BasicReaderListeners.SetUserDataListener listener, int timeout) {
        if (data.getBatchNo() != null) {
            reader.setBatch(data.getBatchNo());
        }
        if (data.getTraceNo() != null) {
            reader.setTrace(data.getTraceNo());
        }
        listener.onSetUserDataSucc();
    }

    /** Batch number (6) + trace number (6). */
    public void getTraceNO(int parameter, BasicReaderListeners.GetUserDataListener listener, int timeout) {
        listener.onGetUserDataSucc(reader.batchTrace());
    }

    /** Sets the tags of the chip data of the first (ONLINE_DOL) or second (RESPONSE_DOL) generation. */
    public void configDOL(DOLType type, List<String> tags, BasicReaderListeners.ConfigDolListener listener) {
        if (type == DOLType.ONLINE_DOL) {
            onlineDol = new ArrayList<String>(tags);
        } else {
            responseDol = new ArrayList<String>(tags);
        }
        listener.onConfigDolSucc();
    }

    public void startEMVTrade(MPosEMVStartParameter parameter, BasicReaderListeners.StartEmvTradeListener listener) {
        if (!reader.isChip()) {
            listener.onError(ERROR_CODE, "not a chip card");
            return;
        }
        amount = parameter.getAuthorizedAmount();
        listener.onStartEmvTradeSucc(new MPosSelectApplicationResult(reader.pan(), panSerial(), track2(),
                reader.expiry()));
    }

    public void EMVProcess(byte[] parameter, BasicReaderListeners.EMVProcessListener listener) {
        MPosEMVProcessResult result = new MPosEMVProcessResult();
        result.setPan(reader.pan());
        result.setPanSerial(panSerial());
        result.setTrack2(track2());
        result.setExpireData(reader.expiry());
        listener.onEMVProcessSucc(result);
    }

    /** Chip data of the first generation: the ONLINE_DOL tags of field 55 for the amount. */
    public void EMVContinueTrade(MPosCardHolderValidResult result,
            BasicReaderListeners.EMVContinueTradeListener listener) {
        listener.onEMVContinueTradeSucc(new MPosEMVContinueTradeResult(dol(onlineDol, reader.chipData(amount))));
    }

    /** Second issuance with the issuer's answer code and authentication data: the RESPONSE_DOL tags. */
    public void EMVComplete(MPosPBOCOnlineData data, BasicReaderListeners.EMVCompleteListener listener) {
        byte[] code = data.getAuthorizationRespCode();
        byte[] auth = data.getIssuerAuthentication();
        String issuer = auth == null ? null : "91" + String.format("%02X", auth.length) + CardReader.hex(auth);
        byte[] second = reader.secondIssuance(code == null ? null : new String(code, Charset.forName("US-ASCII")),
                issuer);
        listener.onEMVCompleteSucc(new MPosEMVCompleteResult(dol(responseDol, CardReader.hex(second))));
    }

    public void EMVStop(BasicReaderListeners.EMVStopListener listener) {
        listener.onEMVStopSucc();
    }

    public void AddAid(MPosAID aid, BasicReaderListeners.AddAidListener listener) {
        listener.onAddAidSucc();
    }

    public void addPubKey(MPosAddPublicKeyParameter key, BasicReaderListeners.AddPubKeyListener listener) {
        listener.onAddPubKeySucc();
    }

    public void clearAids(BasicReaderListeners.ClearAidsListener listener) {
        listener.onClearAidsSucc();
    }

    public void clearPubKey(byte type, BasicReaderListeners.ClearPubKeysListener listener) {
        listener.onClearPubKeysSucc();
    }

    public void enterFirmwareUpdateMode(BasicReaderListeners.EnterFirmwareUpdateModeListener listener) {
        listener.onEnterFirmwareUpdateModeSucc();
    }

    /** Takes the firmware file at once; a missing file is a download error. */
    public void updateFirmware(String fileLocation, DownloadCallback callback) {
        File file = new File(fileLocation);
        if (!file.isFile()) {
            callback.onDownloadError(ERROR_CODE);
            return;
        }
        callback.onDownloadProgress((int) file.length(), (int) file.length());
        callback.onDownloadComplete();
    }

    public void cancelExchange() {
    }

    /** Chip track 2: 'D' between PAN and expiry. */
    private String track2() {
        return reader.track2().replace('=', 'D');
    }

    private String panSerial() {
        String panSeq = reader.panSeq();
        return panSeq.substring(Math.max(0, panSeq.length() - 2));
    }

    /** The listed tags of a TLV (hex) in list order; tags it lacks are left out (5F34 comes from the card). */
    private byte[] dol(List<String> tags, String tlv) {
        StringBuilder out = new StringBuilder();
        for (String tag : tags) {
            String value = CardReader.tag(tlv, tag);
            if (value == null && "5F34".equals(tag)) {
                value = panSerial();
            }
            if (value != null) {
                out.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
            }
        }
        return CardReader.hex(out.toString());
    }
}
