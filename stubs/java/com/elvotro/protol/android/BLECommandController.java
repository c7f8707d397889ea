package com.elvotro.protol.android;

import android.content.Context;

import com.elvotro.android.bluetooth.DeviceInfo;
import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.android.lib.SecurityUtils;

import java.io.UnsupportedEncodingException;

import stubs.reader.CardReader;

/**
 * Stand-in for the I21B reader SDK's command channel to the Bluetooth reader (not available
 * here), under the first commit's com.dornenex.pos.AcDeviceControl. No reader stands behind it:
 * a search finds the one reader of the card settings (stubs.reader.CardReader), the card a tester
 * presents is read from there, and the keys the app loads make the PIN blocks and MACs. Every
 * command answers at once with a CommandReturn (Return_Result 0 = done, 1 = refused).
 */
public class BLECommandController {
    private static BLECommandController instance;

    private final CardReader reader = new CardReader("AC");
    private DeviceSearchListener searchListener;
    private boolean connected;

    public static synchronized BLECommandController GetInstance(Context context, CommunicationListener listener) {
        if (instance == null) {
            instance = new BLECommandController();
        }
        return instance;
    }

    public void searchDevices(DeviceSearchListener listener) {
        searchListener = listener;
        listener.discoverOneDevice(new DeviceInfo(reader.name(), reader.address()));
        listener.discoverComplete();
    }

    public void stopSearchDevices() {
    }

    /** 0 = connected */
    public int openDevice(String identifier) {
        connected = true;
        return 0;
    }

    /** The disconnect is reported to the listener of the last search. */
    public void closeDevice() {
        connected = false;
        if (searchListener != null) {
            searchListener.disConnected();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void release() {
    }

    public CommandReturn Get_CommExit() {
        return answer(true);
    }

    /** Device type, KSN (the SN as bytes) and SN. */
    public CommandReturn getTerminalTypeReI21() {
        CommandReturn cr = answer(true);
        cr.ksn = ksn();
        cr.Return_TerSerialNo = ascii(reader.sn());
        return cr;
    }

    /** order {0, 1, n}: n 0 = batch number, 1 = trace number; answer {0, 1, length (2 bytes), ASCII}. */
    public CommandReturn getTerminalParameters(byte[] order) {
        String batchTrace = reader.batchTrace();
        byte[] value = ascii(order[2] == 0 ? batchTrace.substring(0, 6) : batchTrace.substring(6));
        CommandReturn cr = answer(true);
        cr.terminalParameters = new byte[value.length + 4];
        cr.terminalParameters[0] = order[0];
        cr.terminalParameters[1] = order[1];
        cr.terminalParameters[2] = (byte) (value.length >> 8);
        cr.terminalParameters[3] = (byte) value.length;
        System.arraycopy(value, 0, cr.terminalParameters, 4, value.length);
        return cr;
    }

    /** data = length (2), channel, n (0 batch number, 1 trace number), length (2), ASCII value. */
    public CommandReturn saveParameters(byte[] data) {
        String value = new String(data, 6, data.length - 6);
        if (data[3] == 0) {
            reader.setBatch(value);
        } else {
            reader.setTrace(value);
        }
        return answer(true);
    }

    /** AIDs and public keys are taken as they come. */
    public CommandReturn updateTerminalParameters(int kind, int packageNo, byte[] data) {
        return answer(true);
    }

    public CommandReturn Get_TMK(byte[] key) {
        reader.loadMasterKey(key);
        return answer(true);
    }

    public CommandReturn Get_RenewKey(byte[] pinKey, byte[] macKey, byte[] trackKey) {
        try {
            if (pinKey != null) {
                reader.loadPinKey(pinKey);
            }
            if (macKey != null) {
                reader.loadMacKey(macKey);
            }
            return answer(true);
        } catch (IllegalStateException e) {
            return answer(false);
        }
    }

    /** Return_PSAMMAC: the MAC as 8 ASCII hex characters. */
    public CommandReturn calculateMac(int mode, int keyIndex, int algorithm, byte[] random, byte[] ksn, byte[] data) {
        try {
            CommandReturn cr = answer(true);
            cr.Return_PSAMMAC = ascii(reader.mac(data));
            return cr;
        } catch (IllegalStateException e) {
            return answer(false);
        }
    }

    /**
     * The app sends the PIN block under a session key made from the KSN and its random bytes
     * (SecurityUtils); the reader opens it and answers it under the PIN key.
     */
    public CommandReturn transPin(byte[] random, byte[] encryptedPin) {
        byte[] ksn = psamNo();
        byte[] key = new byte[16];
        System.arraycopy(ksn, 0, key, 0, 8);
        System.arraycopy(ksn, 0, key, 8, 8);
        byte[] block = CardReader.des3(new SecurityUtils().subKey(key, random), encryptedPin, false);
        byte[] pan = panField();
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        String field = CardReader.hex(block);
        String pin = field.substring(2, 2 + Integer.parseInt(field.substring(0, 2), 16));
        try {
            CommandReturn cr = answer(true);
            cr.transPin = reader.pinBlock(pin, reader.pan());
            return cr;
        } catch (IllegalStateException e) {
            return answer(false);
        }
    }

    public CommandReturn Get_EncTrack(int mode, int keyIndex, byte[] random, int timeout) {
        CommandReturn cr = answer(true);
        cr.Return_PSAMTrack = tracks();
        return cr;
    }

    /** Waits for the card of the card settings; chip cards also give PAN sequence, expiry and field 55. */
    public CommandReturn statEmvSwiperI21(byte mode, byte[] flags, byte[] random, String amount, byte[] extra,
            int timeout, TransactionInfo info, ProtocolType protocol) {
        if (reader.pan().length() == 0) {
            return answer(false);
        }
        CommandReturn cr = answer(true);
        cr.CardType = reader.isChip() ? 1 : 0;
        cr.Return_CardNo = ascii(reader.pan());
        cr.Return_PSAMNo = psamNo();
        cr.Return_PSAMTrack = tracks();
        cr.Return_PAN = panField();
        if (reader.isChip()) {
            String panSeq = reader.panSeq();
            cr.CardSerial = CardReader.hex(panSeq.substring(Math.max(0, panSeq.length() - 2)));
            cr.cardexpiryDate = CardReader.hex(reader.expiry());
            cr.emvDataInfo = CardReader.hex(reader.chipData(amount));
        }
        return cr;
    }

    /** resuiltDataIC: chip data of the second generation. */
    public CommandReturn secondIssuanceRe(String respCode, byte[] issuerData) {
        CommandReturn cr = answer(true);
        cr.resuiltDataIC = reader.secondIssuance(respCode, issuerData == null ? null : CardReader.hex(issuerData));
        return cr;
    }

    private static CommandReturn answer(boolean done) {
        CommandReturn cr = new CommandReturn();
        cr.Return_Result = done ? 0 : 1;
        return cr;
    }

    /** The SN as the KSN: its hex digits when it is hex, else its ASCII bytes. */
    private byte[] ksn() {
        String sn = reader.sn();
        return sn.matches("([0-9A-Fa-f]{2})+") ? CardReader.hex(sn) : ascii(sn);
    }

    /** The KSN, at least 8 bytes. */
    private byte[] psamNo() {
        byte[] ksn = ksn();
        byte[] out = new byte[Math.max(8, ksn.length)];
        System.arraycopy(ksn, 0, out, 0, ksn.length);
        return out;
    }

    /** "0000" + the 12 PAN digits before the check digit. */
    private byte[] panField() {
        String pan = reader.pan();
        String digits = pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
        return CardReader.hex(("0000000000000000" + digits).substring(digits.length()));
    }

    /** Track 2 in 24 bytes BCD ('D' separator, 'F' padding), then track 3. */
    private byte[] tracks() {
        String track2 = (reader.track2().replace('=', 'D') + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 48);
        return CardReader.hex(track2 + reader.track3().replace('=', 'D'));
    }

    private static byte[] ascii(String s) {
        try {
            return s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
