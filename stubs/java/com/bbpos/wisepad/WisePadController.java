package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import stubs.reader.CardReader;

/**
 * Stand-in for the M188 reader SDK's controller (the SDK and the reader are not available here).
 * A scan runs Android's own Bluetooth discovery (in a run: the host's Bluetooth) and lists the bonded
 * and found devices whose names start with the given names; the card comes from the tester's
 * settings (stubs.reader.CardReader). M188 trades carry no reader keys: the app encrypts the PIN
 * itself with the random number the reader hands out. Every answer reaches the listener on the
 * main thread.
 */
public class WisePadController {

    public enum CheckCardMode {
        SWIPE_OR_INSERT
    }

    public enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, USE_ICC_CARD
    }

    public enum CurrencyCharacter {
        DOLLAR, YUAN
    }

    public enum EmvOption {
        START
    }

    public enum TransactionType {
        GOODS
    }

    public enum Error {
        UNKNOWN, TIMEOUT, DEVICE_BUSY, COMM_ERROR, COMM_LINK_UNINITIALIZED, BTV4_NOT_SUPPORTED, BTV4_ALREADY_STARTED,
        FAIL_TO_START_BTV4
    }

    public enum PinEntrySource {
        TOP_KEY, BOTTOM_KEY
    }

    public enum TransactionResult {
        APPROVED, DECLINED
    }

    public enum BatteryStatus {
    }

    public enum DisplayText {
    }

    public enum PhoneEntryResult {
    }

    public enum PinEntryResult {
    }

    public enum PrintResult {
    }

    public enum StartEmvResult {
    }

    public enum TerminalSettingStatus {
    }

    public interface WisePadControllerListener {
        void onBTv2DeviceListRefresh(List<BluetoothDevice> deviceList);
        void onBTv2Connected(BluetoothDevice bluetoothDevice);
        void onBTv2Detected();
        void onBTv2DeviceNotFound();
        void onBTv2Disconnected();
        void onBTv2ScanStopped();
        void onBTv2ScanTimeout();
        void onBTv4Connected();
        void onBTv4DeviceListRefresh(List<BluetoothDevice> deviceList);
        void onBTv4Disconnected();
        void onBTv4ScanStopped();
        void onBTv4ScanTimeout();
        void onAudioDeviceNotFound();
        void onReturnDeviceInfo(Hashtable<String, String> deviceinfo);
        void onReturnCancelCheckCardResult(boolean b);
        void onBatteryLow(BatteryStatus batteryStatus);
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onRequestSetAmount();
        void onReturnAmount(Hashtable<String, String> results);
        void onRequestPinEntry(PinEntrySource pinEntrySource);
        void onRequestOnlineProcess(String s);
        void onReturnBatchData(String s);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> hashtable);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText);
        void onError(Error error, String s);
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onWaitingReprintOrPrintNext();
        void onPrintDataEnd();
        void onPrintDataCancelled();
        void onReturnPrintResult(PrintResult printResult);
        void onRequestClearDisplay();
        void onReturnEmvCardDataResult(boolean b, String s);
        void onReturnEmvCardBalance(boolean b, String s);
        void onReturnEmvLoadLog(String[] strings);
        void onReturnEmvTransactionLog(String[] strings);
        void onReturnReversalData(String s);
        void onRequestFinalConfirm();
        void onRequestAdviceProcess(String s);
        void onReturnTransactionLog(String s);
        void onRequestVerifyID(String s);
        void onReturnAmountConfirmResult(boolean b);
        void onReturnEmvCardNumber(String cardNumber);
        void onRequestSelectApplication(ArrayList<String> arrayList);
        void onRequestInsertCard();
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onRequestPrintData(int i, boolean b);
        void onReturnPowerOnIccResult(boolean b, String s, String s1, int i);
        void onReturnPowerOffIccResult(boolean b);
        void onReturnApduResult(boolean b, String s, int i);
        void onReturnApduResultWithPkcs7Padding(boolean b, String s);
        void onReturnViposExchangeApduResult(String s);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> hashtable);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String s);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);
        void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnInjectSessionKeyResult(boolean b);
        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String s);
        void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String s);
        void onReturnDisableInputAmountResult(boolean b);
        void onReturnEnableInputAmountResult(boolean b);
        void onRequestCheckServerConnectivity();
        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> hashtable);
        void onReturnStartEmvResult(StartEmvResult startEmvResult, String s);
        void onRequestReferProcess(String s);
    }

    private static WisePadController instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final WisePadControllerListener listener;
    private final CardReader reader = new CardReader("M188");
    private final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
    private BroadcastReceiver scanReceiver;
    private String[] scanNames;
    private String amount;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            scanEnded();
        }
    };

    private WisePadController(Context context, WisePadControllerListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** One controller for the caller's listener: each edition's caller hands its own (a new one answers it). */
    public static synchronized WisePadController getInstance(Context context, WisePadControllerListener listener) {
        if (instance == null || instance.listener != listener) {
            instance = new WisePadController(context, listener);
        }
        return instance;
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private void error(final Error error, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, message);
            }
        });
    }

    /** Lists the bonded and discovered devices whose names start with one of names, for timeout seconds. */
    public void scanBTv2(String[] names, int timeout) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            error(Error.COMM_LINK_UNINITIALIZED, "Bluetooth is off");
            return;
        }
        stopScan();
        scanNames = names;
        found.clear();
        for (BluetoothDevice d : adapter.getBondedDevices()) {
            add(d);
        }
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    scanEnded();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(scanReceiver, filter);
        adapter.startDiscovery();
        main.postDelayed(scanTimeout, timeout * 1000L);
    }

    private void add(BluetoothDevice d) {
        if (d == null || d.getName() == null || found.contains(d)) {
            return;
        }
        for (String name : scanNames) {
            if (d.getName().startsWith(name)) {
                found.add(d);
                final List<BluetoothDevice> list = new ArrayList<BluetoothDevice>(found);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBTv2DeviceListRefresh(list);
                    }
                });
                return;
            }
        }
    }

    private boolean stopScan() {
        main.removeCallbacks(scanTimeout);
        if (scanReceiver == null) {
            return false;
        }
        context.unregisterReceiver(scanReceiver);
        scanReceiver = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        return true;
    }

    private void scanEnded() {
        if (stopScan()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBTv2ScanTimeout();
                }
            });
        }
    }

    public void stopScanBTv2() {
        if (stopScan()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBTv2ScanStopped();
                }
            });
        }
    }

    public void startBTv2(final BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || device == null) {
            error(Error.COMM_ERROR, "no Bluetooth link");
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBTv2Connected(device);
            }
        });
    }

    public void stopBTv2() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBTv2Disconnected();
            }
        });
    }

    /** emvKsn: the serial number (its first 14 characters are the reader's SN), padded with 0 to 20 */
    public void getDeviceInfo() {
        StringBuilder ksn = new StringBuilder(reader.sn());
        while (ksn.length() < 20) {
            ksn.append('0');
        }
        final Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("emvKsn", ksn.toString());
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDeviceInfo(info);
            }
        });
    }

    private String newRandomNumber() {
        byte[] b = new byte[4];
        new SecureRandom().nextBytes(b);
        return CardReader.hex(b);
    }

    /** Track 2 with D between PAN and expiry, F padded to whole bytes. */
    private String track2() {
        String t2 = reader.track2().replace('=', 'D');
        return t2.length() % 2 == 0 ? t2 : t2 + "F";
    }

    private String panField() {
        String pan = reader.pan();
        return pan.length() % 2 == 0 ? pan : pan + "F";
    }

    /** A chip card answers ICC; a stripe answers MCR with its track 2, service code, PAN and a random number. */
    public void checkCard(Hashtable<String, Object> data) {
        if (reader.isChip()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReturnCheckCardResult(CheckCardResult.ICC, null);
                }
            });
            return;
        }
        final Hashtable<String, String> card = new Hashtable<String, String>();
        String pan = reader.pan();
        card.put("serviceCode", reader.serviceCode());
        card.put("encTrack2", track2());
        card.put("randomNumber", newRandomNumber());
        card.put("PAN", pan);
        card.put("maskedPAN", pan.length() > 10 ? pan.substring(0, 6)
                + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4) : pan);
        card.put("expiryYear", reader.expiry().substring(0, 2));
        card.put("expiryMonth", reader.expiry().substring(2, 4));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCheckCardResult(CheckCardResult.MCR, card);
            }
        });
    }

    /** Starts the chip card's EMV: amount, PIN, confirmation, online data, batch data. */
    public void startEmv(Hashtable<String, Object> data) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSetAmount();
            }
        });
    }

    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type,
            CurrencyCharacter[] characters) {
        String digits = amount == null ? "" : amount.replaceAll("[^0-9]", "");
        if (digits.length() == 0 || digits.length() > 12) {
            return false;
        }
        this.amount = String.format("%012d", Long.parseLong(digits));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.TOP_KEY);
            }
        });
        return true;
    }

    public void sendPinEntryResult(String pin) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    /**
     * Online data: the card's chip data with C2 and C4 (PAN), C8 (track 2), C6 (random number), 5F24
     * (expiry YYMMDD) and 5F34 (PAN sequence).
     */
    public void sendFinalConfirmResult(boolean confirmed) {
        if (!confirmed) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReturnTransactionResult(TransactionResult.DECLINED);
                }
            });
            return;
        }
        Map<String, String> tlv = CardReader.tlvMap(reader.chipData(amount));
        tlv.put("C2", panField());
        tlv.put("C4", panField());
        tlv.put("C8", track2());
        tlv.put("C6", newRandomNumber());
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

    /** tlv: 8A (answer code) and the issuer's data; answered with the second issuance as batch data. */
    public void sendOnlineProcessResult(String tlv) {
        final String batch = reader.secondIssuance(tlv);
        final boolean approved = "3030".equals(CardReader.tag(tlv, "8A"));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBatchData(batch);
                listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
            }
        });
    }

    public void sendTerminalTime(String time) {
    }

    public void getEmvCardNumber() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvCardNumber(reader.pan());
            }
        });
    }

    public void resetWisePadController() {
        stopScan();
        amount = null;
    }

    /** Tags of a TLV (hex) by tag; C6 also as encTrack2EqRandomNumber. */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> res = new Hashtable<String, String>(CardReader.tlvMap(tlv));
        if (res.containsKey("C6")) {
            res.put("encTrack2EqRandomNumber", res.get("C6"));
        }
        return res;
    }
}
