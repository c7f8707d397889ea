package com.zaldalia.p27.lib.model;

import android.content.Context;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.BlueStateListener;

import java.util.HashMap;
import java.util.Map;

import stubs.reader.CardReader;

/**
 * Stand-in for the P27 reader SDK's Bluetooth reader (not available here), under the first
 * commit's CDCSwiperControolerForLeFu. No reader stands behind it: a search finds the one reader
 * of the card settings (stubs.reader.CardReader), the card a tester presents is read from there,
 * and the keys the app loads make the PIN blocks and MACs. Replies are maps of tag to value as
 * the controller reads them; key "0000" holds a failure status ("0001" no data, "0002" timeout).
 */
public class BlueManager {
    private final BlueStateListener listener;
    private final CardReader reader = new CardReader("P27");
    private DcBleDevice device;
    private boolean connected;

    private BlueManager(BlueStateListener listener) {
        this.listener = listener;
    }

    public static BlueManager creatBlueManager(Context context, BlueStateListener listener) {
        return new BlueManager(listener);
    }

    public void startDiscovery() {
        device = new DcBleDevice(reader.address(), reader.name());
        listener.scanDeviceState(1, device);
        listener.scanDeviceState(0, null);
    }

    public void stopDiscovery() {
    }

    public void startConnect(String address, long timeout) {
        connected = true;
        listener.conDeviceState(1, device);
    }

    public void disconnectDevice() {
        connected = false;
        listener.conDeviceState(2, device);
    }

    public boolean isConnected() {
        return connected;
    }

    public Map<String, String> getElectricity() {
        return reply("01", "0008");
    }

    /** "06": the reader's SN. */
    public Map<String, String> getDeviceInfo() {
        return reply("06", reader.sn());
    }

    /** "01": batch number (6) + trace number (6). */
    public Map<String, String> readUserInfo(int type) {
        return reply("01", reader.batchTrace());
    }

    /** type 1: batch number, type 2: trace number. */
    public boolean writeUserInfo(int type, String data) {
        if (type == 1) {
            reader.setBatch(data);
        } else {
            reader.setTrace(data);
        }
        return true;
    }

    /** "01": a char 0x01 for a magnetic card, 0x02 for a chip card. */
    public Map<String, String> startCSwiper(int cardType, int timeout) {
        if (reader.pan().length() == 0) {
            return reply("0000", "0002");
        }
        return reply("01", String.valueOf((char) (reader.isChip() ? 0x02 : 0x01)));
    }

    /** Magnetic card: "04" random, "05" PAN, "06" expiry, "0A" track 2, "0B" track 3. */
    public Map<String, String> getCardNumber() {
        Map<String, String> map = reply("04", "0000000000000000");
        map.put("05", reader.pan());
        map.put("06", reader.expiry());
        map.put("0A", reader.track2());
        if (reader.track3().length() > 0) {
            map.put("0B", reader.track3());
        }
        return map;
    }

    public boolean loadMainKey(int index, byte[] key, byte[] checkValue) {
        reader.loadMasterKey(key);
        return true;
    }

    public boolean loadPinKey(byte[] key) {
        try {
            reader.loadPinKey(key);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean loadMacKey(byte[] key) {
        try {
            reader.loadMacKey(key);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** pinField as DCPackageOrder.getPinBlockNoPan makes it; "01": the PIN block with the card's PAN. */
    public Map<String, String> getPinBlock(byte[] pinField, int type) {
        String field = CardReader.hex(pinField);
        String pin = field.substring(2, 2 + Integer.parseInt(field.substring(0, 2)));
        try {
            return reply("01", CardReader.hex(reader.pinBlock(pin, reader.pan())));
        } catch (IllegalStateException e) {
            return reply("0000", "0001");
        }
    }

    /** "01": the MAC, 4 bytes as hex. */
    public Map<String, String> calcMac(int type, byte[] data, boolean wait) {
        try {
            return reply("01", reader.mac(data));
        } catch (IllegalStateException e) {
            return reply("0000", "0001");
        }
    }

    /** Chip card: "57" track 2, "5A" PAN, "5F34" PAN sequence, "5F24" expiry, "DF75" "09" (online), "55" field 55. */
    public Map<String, String> dealPBOCStandTrans(int transType, String amount) {
        if (!reader.isChip()) {
            return reply("0000", "0003");
        }
        String track2 = reader.track2().replace('=', 'D');
        Map<String, String> map = reply("57", track2.length() % 2 == 0 ? track2 : track2 + "F");
        map.put("5A", reader.pan());
        String panSeq = reader.panSeq();
        map.put("5F34", panSeq.substring(Math.max(0, panSeq.length() - 2)));
        map.put("5F24", reader.expiry() + "31");
        map.put("DF75", "09");
        map.put("55", reader.chipData(amount));
        return map;
    }

    /** "cardReturn": chip data of the second generation, hex. */
    public Map<String, String> dealPBOCStandTrans_Two(String respCode, String data55) {
        return reply("cardReturn", CardReader.hex(reader.secondIssuance(respCode, data55)));
    }

    public void cancleTrans_onlySend() {
    }

    private static Map<String, String> reply(String tag, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(tag, value);
        return map;
    }
}
