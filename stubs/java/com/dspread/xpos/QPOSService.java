package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.reader.CardReader;

/**
 * Stand-in for the Qpos (A19) reader SDK's service that AppContext.qpos holds; the reader and its SDK
 * are not available here. The reader is found by the app through Android's Bluetooth discovery (the
 * host's Bluetooth); connecting needs that adapter switched on. The service keeps the keys the app
 * loads and hands over the tester's card (stubs.reader.CardReader); PIN blocks and MACs are computed
 * with the loaded keys. Every answer reaches the listener on the main thread, one step after the
 * call that asks for it.
 */
public class QPOSService {

    public enum DoTradeResult {
        NONE, ICC, NOT_ICC, MCR, BAD_SWIPE, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED, NO_RESPONSE, NO_UPDATE_WORK_KEY
    }

    public enum Error {
        TIMEOUT, CMD_TIMEOUT, UNKNOWN
    }

    public enum Display {
        INPUT_PIN_ING, MAG_TO_ICC_TRADE
    }

    public enum TransactionResult {
        APPROVE, CANCEL
    }

    public enum TransactionType {
        GOODS, INQUIRY
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS, UPDATE_FAIL
    }

    public enum EmvOption {
        START
    }

    public enum CardTradeMode {
        UNALLOWED_LOW_TRADE
    }

    public interface QPOSServiceListener {
        void onRequestWaitingUser();
        void onQposInfoResult(Hashtable<String, String> hashtable);
        void onQposIdResult(Hashtable<String, String> hashtable);
        void onUpdatePosFirmwareResult(UpdateInformationResult updateInformationResult);
        void onRequestDisplay(Display display);
        void onPinKey_TDES_Result(String s);
        void onReturnSetMasterKeyResult(boolean b);
        void onReturnSetSleepTimeResult(boolean b);
        void onGetPosComm(int i, String s, String s1);
        void onRequestIsServerConnected();
        void onRequestFinalConfirm();
        void onRequestNoQposDetected();
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onError(Error error);
        void onRequestSetAmount();
        void onRequestSignatureResult(byte[] bytes);
        void onRequestSelectEmvApp(ArrayList<String> arrayList);
        void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable);
        void onBluetoothBonded();
        void onWriteBusinessCardResult(boolean b);
        void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnGetPinResult(Hashtable<String, String> hashtable);
        void onReturnCustomConfigResult(boolean b, String s);
        void onReturnPowerOffIccResult(boolean b);
        void onReturnPowerOffNFCResult(boolean b);
        void onReturnReversalData(String s);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult);
        void onConfirmAmountResult(boolean b);
        void onEmvICCExceptionData(String s);
        void onReadBusinessCardResult(boolean b, String s);
        void onBluetoothBondFailed();
        void onRequestTransactionLog(String s);
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onRequestSetPin();
        void onBluetoothBonding();
        void onGetInputAmountResult(boolean b, String s);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap);
        void onReturnPowerOnIccResult(boolean b, String s, String s1, int i);
        void onBluetoothBondTimeout();
        void onRequestBatchData(String s);
        void onCbcMacResult(String s);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap);
        void onRequestTime();
        void onRequestOnlineProcess(String s);
        void onReturnNFCApduResult(boolean b, String s, int i);
        void onLcdShowCustomDisplay(boolean b);
        void onRequestCalculateMac(String s);
        void onGetCardNoResult(String s);
        void onReturnApduResult(boolean b, String s, int i);
        void onDoTradeResult(DoTradeResult doTradeResult, Hashtable<String, String> hashtable);
        void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i);
        void onReturniccCashBack(Hashtable<String, String> hashtable);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CardReader reader = new CardReader("MPOS");
    private QPOSServiceListener listener;
    private boolean connected;
    private String merchantId;
    private String amount;

    public QPOSService(Context context) {
        merchantId = reader.batchTrace();
    }

    public void initListener(QPOSServiceListener listener) {
        this.listener = listener;
    }

    private void post(Runnable r) {
        main.post(r);
    }

    public void connectBluetoothDevice(boolean autoConnect, int timeout, final String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        connected = adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address);
        post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onRequestQposConnected();
                } else {
                    listener.onRequestNoQposDetected();
                }
            }
        });
    }

    /** true between a successful connect and the disconnect */
    public boolean isConnected() {
        return connected;
    }

    public void disconnectBT() {
        if (connected) {
            connected = false;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestQposDisconnected();
                }
            });
        }
    }

    public void closeDevice() {
        disconnectBT();
    }

    /**
     * posId = 4 characters + the serial number padded with 0 to 16 (the app keeps characters 4 to 20),
     * isKeyboard = "false" (the PIN is typed in the app), merchantId = batch + trace + rest
     */
    public void getQposId() {
        StringBuilder posId = new StringBuilder("0000").append(reader.sn());
        while (posId.length() < 20) {
            posId.append('0');
        }
        final Hashtable<String, String> id = new Hashtable<String, String>();
        id.put("posId", posId.toString());
        id.put("isKeyboard", "false");
        id.put("merchantId", merchantId);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQposIdResult(id);
            }
        });
    }

    /** hexAscii: hex of the ASCII merchant data (batch number + trace number + ...) */
    public void setMerchantID(String hexAscii, int timeout) {
        merchantId = new String(CardReader.hex(hexAscii));
        if (merchantId.length() >= 12) {
            reader.setBatchTrace(merchantId.substring(0, 12));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetParamsResult(true, new Hashtable<String, Object>());
            }
        });
    }

    public void setMasterKey(String key, String checkValue, int keyIndex, int timeout) {
        reader.loadMasterKey(CardReader.hex(key));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnSetMasterKeyResult(true);
            }
        });
    }

    public void udpateWorkKey(String pinKey, String pinKeyCheck, String trackKey, String trackKeyCheck, String macKey,
            String macKeyCheck, int keyIndex, int timeout) {
        UpdateInformationResult result = UpdateInformationResult.UPDATE_SUCCESS;
        try {
            reader.loadPinKey(CardReader.hex(pinKey));
            reader.loadMacKey(CardReader.hex(macKey));
        } catch (IllegalStateException e) {
            result = UpdateInformationResult.UPDATE_FAIL;
        }
        final UpdateInformationResult r = result;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestUpdateWorkKeyResult(r);
            }
        });
    }

    public void setDesKey(String key) {
    }

    public void setCardTradeMode(CardTradeMode mode) {
    }

    public void resetPosStatus() {
    }

    /** Waits for a card: asks for the amount, then the time, then reports the card. */
    public void doTrade(int timeout) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSetAmount();
            }
        });
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        this.amount = amount;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTime();
            }
        });
    }

    public void sendTime(String time) {
        post(new Runnable() {
            @Override
            public void run() {
                if (reader.isChip()) {
                    listener.onDoTradeResult(DoTradeResult.ICC, null);
                } else {
                    Hashtable<String, String> data = new Hashtable<String, String>();
                    data.put("encTrack2", track2());
                    data.put("pinBlock", "");
                    data.put("expiryDate", reader.expiry());
                    listener.onDoTradeResult(DoTradeResult.MCR, data);
                }
            }
        });
    }

    /** Track 2 with D between PAN and expiry, padded with F to whole 8-byte blocks. */
    private String track2() {
        StringBuilder t2 = new StringBuilder(reader.track2().replace('=', 'D')).append('F');
        while (t2.length() % 16 != 0) {
            t2.append('F');
        }
        return t2.toString();
    }

    public void doEmvApp(EmvOption option) {
        final ArrayList<String> apps = new ArrayList<String>();
        String aid = CardReader.tag(reader.field55(), "4F");
        apps.add(aid == null ? "" : aid);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectEmvApp(apps);
            }
        });
    }

    public void selectEmvApp(int index) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSetPin();
            }
        });
    }

    /** The card's data for going online: 57 (track 2), 5F24 (expiry YYMMDD), 5F34 and the chip data. */
    public void sendPin(String pin) {
        String digits = amount == null ? "" : amount.replaceAll("[^0-9]", "");
        Map<String, String> tlv = CardReader.tlvMap(reader.chipData(digits.length() == 0 ? null
                : String.format("%012d", Long.parseLong(digits))));
        tlv.put("57", track2());
        tlv.put("5F24", reader.expiry() + "31");
        if (!tlv.containsKey("5F34")) {
            tlv.put("5F34", reader.panSeq().substring(reader.panSeq().length() - 2));
        }
        final String data = CardReader.tlv(tlv);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(data);
            }
        });
    }

    /** encTrack2, pinBlock, iccdata (chip data), iccCardAppexpiryDate and cardSquNo of the online data */
    public Hashtable<String, String> anlysEmvIccData(String tlv) {
        Map<String, String> map = CardReader.tlvMap(tlv);
        Hashtable<String, String> res = new Hashtable<String, String>();
        res.put("encTrack2", map.remove("57"));
        res.put("iccCardAppexpiryDate", map.remove("5F24"));
        res.put("cardSquNo", map.get("5F34"));
        res.put("pinBlock", "");
        res.put("iccdata", CardReader.tlv(map));
        return res;
    }

    public void isServerConnected(boolean connected) {
    }

    /** tlv: 8A (answer code) followed by the issuer's data */
    public void sendOnlineProcessResult(String tlv) {
        final String batch = reader.secondIssuance(tlv);
        final boolean approved = "3030".equals(CardReader.tag(tlv, "8A"));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestBatchData(batch);
                listener.onRequestTransactionResult(approved ? TransactionResult.APPROVE : TransactionResult.CANCEL);
            }
        });
    }

    public void finalConfirm(boolean confirm) {
    }

    public void getIccCardNo(String time) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetCardNoResult(reader.pan());
            }
        });
    }

    /** pinBlock: the clear PIN block (hex) the app built; answered encrypted under the PIN key */
    public void pinKey_TDES_ALL(int keyIndex, String pinBlock, int timeout) {
        String enc = null;
        try {
            enc = CardReader.hex(reader.encryptPinBlock(CardReader.hex(pinBlock)));
        } catch (IllegalStateException e) {
            enc = null;
        }
        final String result = enc;
        post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    listener.onError(Error.UNKNOWN);
                } else {
                    listener.onPinKey_TDES_Result(result);
                }
            }
        });
    }

    /** MAC under the MAC key. data: hex of the app's 8-byte XOR fold of the message (QPOSUtil.ecb) */
    public void calcMacSingleAll(String data, int timeout) {
        String mac;
        try {
            mac = reader.mac(CardReader.hex(data));
        } catch (IllegalStateException e) {
            mac = null;
        }
        final String result = mac;
        post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    listener.onError(Error.UNKNOWN);
                } else {
                    listener.onRequestCalculateMac(result);
                }
            }
        });
    }
}
