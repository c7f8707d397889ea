package com.dralero.command;

import com.dralero.exception.MPOSException;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.reader.CardReader;

/**
 * Stand-in for the C821 reader SDK's command layer (the SDK and the reader are not available here):
 * each command answers as the reader would, from the tester's card and the keys the app loaded
 * (stubs.reader.CardReader), in the byte layouts the first commit's MPOSController reads.
 * All Commands share one reader.
 */
public class Command {
    private static final byte[] DATA_ONE = {0, 0x33};

    private static CardReader reader;
    private static final Map<String, byte[]> data = new HashMap<String, byte[]>();

    private String amount;
    private String pinAccount;
    private byte[] pbocData;
    private byte[] secondPbocData;

    /** The reader every Command and the Bluetooth link talk to. */
    public static synchronized CardReader reader() {
        if (reader == null) {
            reader = new CardReader("C821");
        }
        return reader;
    }

    /** 64 bytes: SN (32, GBK, NUL padded), init flag, hardware and software version, KSN, product, vendor, model. */
    public MPOSVersion getMPOSVerion() throws MPOSException {
        byte[] ver = new byte[64];
        byte[] sn = gbk(reader().sn());
        System.arraycopy(sn, 0, ver, 0, Math.min(32, sn.length));
        ver[32] = 1;
        ver[33] = 0x10;
        ver[34] = 0x01;
        ver[35] = 0x10;
        ver[36] = 0x01;
        byte[] model = gbk("C821    ");
        System.arraycopy(model, 0, ver, 48, 8);
        CorresponseUtil.cBuffer = ver;
        return new MPOSVersion(ver);
    }

    public boolean startSwipe(byte rmode, byte[] fcode, int hinflag, int tmo, byte[] tradeType, byte[] amt,
            int flag, byte[] extra, byte promflag, int index, int keyId) {
        amount = HexUtil.toString(amt);
        return true;
    }

    /** 5 = chip card read (the controller's chip flow), 0 = stripe swiped */
    public int reportSwipeResult(int timeout) {
        return reader().isChip() ? 5 : 0;
    }

    /** PAN (10 bytes BCD, F padded), expiry (2 bytes YYMM), then track 1, 2, 3 each as length + BCD (0xFF = absent). */
    public byte[] getSwipeData() {
        CardReader r = reader();
        String pan = r.pan();
        while (pan.length() < 20) {
            pan += "F";
        }
        StringBuilder sb = new StringBuilder(pan).append(r.expiry()).append("FF");
        sb.append(track(r.track2()));
        sb.append(r.track3().length() == 0 ? "FF" : track(r.track3()));
        byte[] res = HexUtil.toBCD(sb.toString());
        CorresponseUtil.cBuffer = res;
        return res;
    }

    private static String track(String t) {
        String bcd = t.replace('=', 'D');
        if (bcd.length() % 2 != 0) {
            bcd += "F";
        }
        return String.format("%02X", bcd.length() / 2) + bcd;
    }

    /** fmtPan: the PAN field of the PIN block ("0000" + 12 account digits) */
    public boolean startInputPIN(byte[] fcode, int maxLen, int minLen, int tmo, int wkId, byte[] fmtPan,
            byte[] transType, byte[] amt, byte mode, byte[] showPan) {
        pinAccount = HexUtil.toString(fmtPan).substring(4);
        return true;
    }

    /** 0 = PIN entered, 1 = no PIN (bypass) */
    public int reportInputPinResult(int timeout) {
        return reader().pin().length() == 0 ? 1 : 0;
    }

    /** PIN length + PIN block under the PIN key */
    public byte[] getPinData() throws MPOSException {
        String pin = reader().pin();
        byte[] res = new byte[9];
        res[0] = (byte) pin.length();
        try {
            System.arraycopy(reader().pinBlock(pin, pinAccount + "0"), 0, res, 1, 8);
        } catch (IllegalStateException e) {
            throw new MPOSException(13, e.getMessage());
        }
        CorresponseUtil.cBuffer = res;
        return res;
    }

    public boolean startPBOC(byte[] tlv) {
        CardReader r = reader();
        if (!r.isChip()) {
            pbocData = null;
            return false;
        }
        String chip = r.chipData(amount);
        String seq = CardReader.tag(chip, "5F34");
        if (seq == null) {
            seq = r.panSeq().substring(r.panSeq().length() - 2);
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("57", track(r.track2()).substring(2));
        map.put("5F34", seq);
        map.putAll(TlvUtil.tlvToMap(CardReader.hex(chip)));
        byte[] head = new byte[9];
        head[0] = 0x03;
        byte[] body = TlvUtil.mapToTlv(map);
        pbocData = new byte[head.length + body.length];
        System.arraycopy(head, 0, pbocData, 0, head.length);
        System.arraycopy(body, 0, pbocData, head.length, body.length);
        return true;
    }

    public boolean reportPBOCResult(int timeout) {
        return pbocData != null;
    }

    /** DF75 (0x03 = go online) + 8 bytes + TLV (57, 5F34 and the card's data) */
    public byte[] getPBOCData() {
        CorresponseUtil.cBuffer = pbocData;
        return pbocData;
    }

    /** tlv: 8A (answer code) and the issuer's data */
    public boolean secondPBOC(byte[] tlv) {
        Map<String, String> in = TlvUtil.SpecialtlvToMap(tlv);
        String code = in.remove("8A");
        String respCode = code == null ? "" : new String(HexUtil.toBCD(code));
        Map<String, String> out = TlvUtil.tlvToMap(reader().secondIssuance(respCode,
                HexUtil.toString(TlvUtil.mapToTlv(in))));
        String aid = out.remove("4F");
        if (aid == null) {
            aid = out.get("84");
        }
        out.put("9F06", aid);
        secondPbocData = TlvUtil.mapToTlv(out);
        return true;
    }

    public boolean reportSecondPBOCResult(int timeout) {
        return secondPbocData != null;
    }

    public byte[] getSecondPBOCData() {
        CorresponseUtil.cBuffer = secondPbocData;
        return secondPbocData;
    }

    public void endPBOC(int flag) {
        pbocData = null;
        secondPbocData = null;
    }

    /** MAC under the MAC key, as ASCII */
    public byte[] calMac(int mode, int wkId, byte[] data) throws MPOSException {
        try {
            byte[] res = reader().mac(data).getBytes("US-ASCII");
            CorresponseUtil.cBuffer = res;
            return res;
        } catch (IllegalStateException e) {
            throw new MPOSException(13, e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new MPOSException(35, e.getMessage());
        }
    }

    /** tag (2) + length (1) + data; data one is the reader's batch and trace numbers. */
    public byte[] getData(byte[] tag, byte[] len) {
        byte[] value;
        if (tag[0] == DATA_ONE[0] && tag[1] == DATA_ONE[1]) {
            value = gbk(reader().batchTrace());
        } else {
            value = data.get(HexUtil.toString(tag));
        }
        byte[] res = new byte[3 + (value == null ? 0 : value.length)];
        res[0] = tag[0];
        res[1] = tag[1];
        res[2] = value == null ? (byte) 0xFF : (byte) value.length;
        if (value != null) {
            System.arraycopy(value, 0, res, 3, value.length);
        }
        CorresponseUtil.cBuffer = res;
        return res;
    }

    /** value: length (1) + data */
    public void setData(byte[] tag, byte[] len, byte[] value) throws MPOSException {
        byte[] v = new byte[value[0] & 0xFF];
        System.arraycopy(value, 1, v, 0, v.length);
        if (tag[0] == DATA_ONE[0] && tag[1] == DATA_ONE[1]) {
            try {
                reader().setBatchTrace(new String(v, "GBK"));
            } catch (UnsupportedEncodingException e) {
                throw new MPOSException(35, e.getMessage());
            }
        } else {
            data.put(HexUtil.toString(tag), v);
        }
    }

    public void disperseTMKCipher(byte mode, int mkeyIdx, int flag, byte[] masterKey, byte[] checkVal) {
        reader().loadMasterKey(masterKey);
    }

    public void disperseTDKey(byte mode, int tmkId, int tdkId, int tdkLen, byte[] tdk, byte[] tdkCheck, int makId,
            int makLen, byte[] mak, byte[] makCheck, int pikId, int pikLen, byte[] pik, byte[] pikCheck)
            throws MPOSException {
        try {
            if (makLen > 0) {
                reader().loadMacKey(mak);
            }
            if (pikLen > 0) {
                reader().loadPinKey(pik);
            }
        } catch (IllegalStateException e) {
            throw new MPOSException(13, e.getMessage());
        }
    }

    /** 1 + check value (4) when the master key is loaded, else 0 + 4 zero bytes */
    public byte[] getCheckVal(int index, int type) {
        byte[] cv = reader().masterKeyCheckValue();
        byte[] res = new byte[5];
        if (cv != null) {
            res[0] = 1;
            System.arraycopy(cv, 0, res, 1, 4);
        }
        return res;
    }

    public void updateCA(int flag, byte[] ca) {
    }

    public void updateAID(int flag, byte[] aid) {
    }

    public void reset() {
        endPBOC(0);
    }

    /** yyyyMMddHHmmss (GBK) */
    public byte[] getTime() {
        return gbk(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    public void setTime(byte[] time) {
    }

    public void displayOnTerminal(int secondOffset, byte[] second, int thirdOffset, byte[] third, int fourOffset,
            byte[] four, int tmo) {
    }

    /** Firmware download: state 1 start, 2 data, 3 end; the answer is state, "00" and the next offset. */
    public byte[] update_app(byte state, byte[] offset, byte[] part) {
        int next = 0;
        for (byte b : offset) {
            next = (next << 8) | (b & 0xFF);
        }
        if (part != null) {
            next += part.length;
        }
        return new byte[]{state, '0', '0', (byte) (next >>> 24), (byte) (next >>> 16), (byte) (next >>> 8),
                (byte) next};
    }

    private static byte[] gbk(String s) {
        try {
            return s.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }
}
