package stubs.server;

import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosISO8583Common;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;

/**
 * Replacement server (stubs/): the card host behind the socket side. It reads and writes the ISO 8583 messages with
 * the app's own PosMessageDecoder and PosISO8583Common, signs terminals in with work keys under their master key,
 * checks the reader MAC and the PIN block with the keys it issued, and moves the card and merchant balances.
 * Answer codes: 00 approved, 03 unknown terminal, 12 invalid transaction, 13 bad amount, 14 unknown card, 25 original
 * not found, 51 insufficient funds, 55 wrong PIN, 95 totals do not balance, 97 terminal has no master key, A0 MAC wrong.
 */
final class Host {

    private final Store store;

    Host(Store store) {
        this.store = store;
    }

    /** The master key the app gets for a reader (0004/0035); renew = hand out a new one (the app then loads it). */
    String masterKey(Store.Device d, boolean renew) {
        if (renew || d.tmk == null) {
            d.tmk = Keys.random(8);
        }
        return Keys.clearBlob(d.tmk.substring(0, 16));
    }

    private static InteractWithPos macWith(final String mak) {
        return new InteractWithPos() {
            @Override
            public String generateMacWithPos(String msg) {
                return Keys.mac(mak, msg);
            }
        };
    }

    /** One 8583 request of a socket message (0003, 0010, 0021, 0027, 0032, 0045, 0046; 0043, 0037 on 28005). */
    byte[] process(SocketSide.Request req, Store.Merchant session) throws Exception {
        byte[] data = req.data;
        UnionPayBean in = PosMessageDecoder.decoding(data, null);
        String mti = in.getMti();
        PosISO8583Common out = new PosISO8583Common();
        out.putField(0, mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.substring(3));
        for (int f : new int[] { 2, 3, 4, 11, 22, 25, 41, 42, 49 }) {
            put(out, f, field(in, f));
        }
        put(out, 60, in.getReserved());
        Date now = new Date();
        put(out, 12, Store.time(now.getTime(), "HHmmss"));
        put(out, 13, Store.time(now.getTime(), "MMdd"));
        Store.Device d = store.terminal(trim(in.getCardAcceptorTerminalId()));
        Store.Merchant m = d == null ? null : store.merchant(d.customerNo);
        if (d == null || m == null || (session != null && session != m)) {
            return answer(out, "03", null);
        }
        String kind = kind(req, in);
        if ("SIGN_IN".equals(kind)) {
            if (d.tmk == null) {
                return answer(out, "97", null);
            }
            d.pik = Keys.random(8);
            d.mak = Keys.random(8);
            put(out, 37, Keys.digits(12));
            // the whole field 60 (copied from the request above) carries the terminal's batch, new after a settlement
            out.putField(60, in.getMsgTypeCode() + d.batchNo + in.getNetMngInfoCode());
            put(out, 62, Keys.encryptedBlob(d.tmk, d.pik) + Keys.encryptedBlob(d.tmk, d.mak));
            return answer(out, "00", null);
        } else if ("SIGNATURE".equals(kind)) {
            Store.Order o = store.order(trim(in.getRetrievalReferenceNumber()));
            put(out, 37, in.getRetrievalReferenceNumber());
            if (o == null || !d.terminalCode.equals(o.terminalCode)) {
                return answer(out, "25", null);
            }
            o.signPic = in.getSwitchingData();
            return answer(out, "00", null);
        }
        if (mti.equals("0820") || mti.equals("0800")) {
            return icParameters(in, out);
        }
        InteractWithPos mac = null;
        if (in.getMac() != null) {
            if (d.mak == null) {
                return answer(out, "A0", null);
            }
            mac = macWith(d.mak);
            try {
                PosMessageDecoder.decoding(data, mac);
            } catch (MacCheckException e) {
                return answer(out, "A0", null);
            }
        }
        if ("SETTLE".equals(kind)) {
            return settle(d, m, in, out, mac);
        }
        String pan = pan(in);
        Store.Card card = pan == null ? null : store.card(pan);
        if (card == null) {
            return answer(out, "14", mac);
        }
        put(out, 2, pan);
        if (in.getPin() != null && !card.pin.equals(Keys.pin(d.pik, in.getPin(), pan))) {
            return answer(out, "55", mac);
        }
        if ("BALANCE".equals(kind)) {
            put(out, 54, "1001156C" + String.format("%012d", card.balance));
            return answer(out, "00", mac);
        }
        long amount = Long.parseLong(in.getAmount());
        if ("VOID".equals(kind)) {
            Store.Order orig = store.order(trim(in.getRetrievalReferenceNumber()));
            String code = voidable(d, orig, pan, amount);
            if (!"00".equals(code)) {
                return answer(out, code, mac);
            }
            reply(out, voidOrder(d, m, orig, card, in.getBatchNo(), in.getSystemsTraceAuditNumber()));
            return answer(out, "00", mac);
        }
        if (amount <= 0) {
            return answer(out, "13", mac);
        }
        if (card.balance < amount) {
            return answer(out, "51", mac);
        }
        String extra = null;
        String paid = null;
        if ("CCPB".equals(kind)) {
            extra = trim(in.getAdditionalData48());
            Store.Card credit = store.card(extra);
            if (credit == null || !"CREDIT".equals(credit.kind)) {
                return answer(out, "14", mac);
            }
        } else if ("MR".equals(kind)) {
            extra = trim(in.getAdditionalData48());
            paid = trim(in.getRetrievalReferenceNumber());
        } else if ("LSY".equals(kind)) {
            paid = req.field6 == null ? null : req.field6.split("\\|")[0];
            extra = paid;
        }
        Store.Order o = pay(d, m, kind, card, amount, extra, paid, in.getBatchNo(), in.getSystemsTraceAuditNumber());
        o.phoneMac = req.phoneMac;
        reply(out, o);
        if (in.getICSystemRelated() != null) {
            // issuer authentication data (91) and the answer code (8A) for the card's second issuance
            put(out, 55, "910A" + Keys.random(8) + "3030" + "8A023030");
        }
        return answer(out, "00", mac);
    }

    /**
     * IC card public keys (60.3 = 37x) and IC parameters (38x) of the seed: query (0820, 372/382) lists them by their
     * index tags (9F06 + 9F22 for keys, 9F06 for parameters), download (370/380, field 62 = one index) answers the
     * whole entry, finish (371/381) ends. Field 62 replies start with "31" (a last or only page).
     */
    private byte[] icParameters(UnionPayBean in, PosISO8583Common out) throws Exception {
        String code = in.getNetMngInfoCode() == null ? "" : in.getNetMngInfoCode();
        java.util.List<String> entries = code.startsWith("37") ? store.icKeys : store.icParams;
        out.putField(601, in.getMsgTypeCode());
        out.putField(602, in.getBatchNo());
        out.putField(603, code);
        if (code.endsWith("2")) {
            StringBuilder index = new StringBuilder("31");
            for (String e : entries) {
                index.append(e.substring(0, e.indexOf("9F06") + 6 + 2 * Integer.parseInt(e.substring(4, 6), 16)));
                if (code.startsWith("37")) {
                    int k = e.indexOf("9F22");
                    index.append(e, k, k + 8);
                }
            }
            put(out, 62, index.toString());
        } else if (code.endsWith("0")) {
            String wanted = in.getSwitchingData() == null ? "" : in.getSwitchingData();
            for (String e : entries) {
                boolean keyMatch = code.startsWith("37") && wanted.length() > 8 && e.startsWith(wanted.substring(0,
                        wanted.length() - 8)) && e.contains(wanted.substring(wanted.length() - 8));
                if (keyMatch || !code.startsWith("37") && e.startsWith(wanted)) {
                    put(out, 62, "31" + e);
                    return answer(out, "00", null);
                }
            }
            return answer(out, "25", null);
        }
        return answer(out, "00", null);
    }

    private String kind(SocketSide.Request req, UnionPayBean in) {
        String mti = in.getMti();
        if (mti.equals("0800") && "001".equals(in.getNetMngInfoCode())) {
            return "SIGN_IN";
        } else if (mti.equals("0900")) {
            return "SIGNATURE";
        } else if (mti.equals("0500")) {
            return "SETTLE";
        } else if (req.lsy) {
            return "LSY";
        } else if (req.type.equals("0021")) {
            return "CCPB";
        } else if (req.type.equals("0027") || "310000".equals(in.getProcessCode())) {
            return "BALANCE";
        } else if (req.type.equals("0032")) {
            return "MR";
        } else if (req.type.equals("0045")) {
            return "KC";
        } else if ("200000".equals(in.getProcessCode())) {
            return "VOID";
        }
        return "CONSUME";
    }

    /** Settlement: the app's debit total and count (field 48) against the open batch; balanced closes the batch. */
    private byte[] settle(Store.Device d, Store.Merchant m, UnionPayBean in, PosISO8583Common out, InteractWithPos mac)
            throws Exception {
        String f48 = in.getAdditionalData48() == null ? "" : in.getAdditionalData48();
        long sum = 0;
        int count = 0;
        for (Store.Order o : store.ordersOf(m.customerNo, "CONSUME")) {
            if (d.terminalCode.equals(o.terminalCode) && d.batchNo.equals(o.batchNo) && !o.settled
                    && "SUCCESS".equals(o.status)) {
                sum += o.amount;
                count++;
            }
        }
        boolean balanced = f48.length() >= 15 && f48.substring(0, 15).equals(String.format("%012d%03d", sum, count));
        put(out, 15, Store.time(System.currentTimeMillis(), "MMdd"));
        put(out, 48, (f48.length() > 0 ? f48.substring(0, f48.length() - 1) : "") + (balanced ? "1" : "2"));
        if (!balanced) {
            return answer(out, "95", mac);
        }
        long fee = 0;
        for (Store.Order o : store.ordersOf(m.customerNo, null)) {
            if (d.terminalCode.equals(o.terminalCode) && d.batchNo.equals(o.batchNo)) {
                o.settled = true;
                fee += "CONSUME".equals(o.kind) && "SUCCESS".equals(o.status) ? o.fee : 0;
            }
        }
        Store.Record bill = store.record(m.customerNo, "SETTLE", sum, "SUCCESS");
        bill.fee = fee;
        bill.data.put("terminalCode", d.terminalCode);
        bill.data.put("batchNo", d.batchNo);
        d.batchNo = String.format("%06d", Integer.parseInt(d.batchNo) % 999999 + 1);
        return answer(out, "00", mac);
    }

    private static void reply(PosISO8583Common out, Store.Order o) {
        put(out, 15, Store.time(o.time, "MMdd"));
        put(out, 37, o.rrn);
        put(out, 38, o.authCode);
    }

    /** A new approved order of a terminal (NFC orders have none). */
    Store.Order order(Store.Device d, Store.Merchant m, String kind, String pan, long amount, String batch, String trace) {
        Store.Order o = new Store.Order();
        o.id = store.nextId();
        o.customerNo = m.customerNo;
        o.terminalCode = d == null ? null : d.terminalCode;
        o.kind = kind;
        o.pan = pan;
        o.amount = amount;
        o.batchNo = batch != null ? batch : d == null ? null : d.batchNo;
        o.traceNo = trace;
        o.rrn = Keys.digits(12);
        o.authCode = Keys.digits(6);
        o.externalId = o.rrn;
        o.time = System.currentTimeMillis();
        o.status = "SUCCESS";
        store.orders.add(o);
        return o;
    }

    /**
     * Moves the money of an approved card payment (the caller has checked card, PIN and balance) and records it:
     * CONSUME/NFC credit the merchant's cash less the fee, CCPB the credit card extra, KC the merchant's wallet less
     * the fee; MR and LSY pay the order (paid) the app placed over HTTP.
     */
    Store.Order pay(Store.Device d, Store.Merchant m, String kind, Store.Card card, long amount, String extra,
            String paid, String batch, String trace) {
        card.balance -= amount;
        Store.Order o = order(d, m, kind, card.pan, amount, batch, trace);
        o.extra = extra;
        if ("CONSUME".equals(kind) || "NFC".equals(kind)) {
            o.fee = amount * Math.round(Double.parseDouble(m.feeRate) * 100) / 10000;
            m.cash += amount - o.fee;
        } else if ("CCPB".equals(kind)) {
            store.card(extra).balance += amount;
        } else if ("KC".equals(kind)) {
            // less the fee the top-up screen shows: 0.5 % (rounded to cents), at most 15.00
            o.fee = Math.min(1500, (amount * 5 + 500) / 1000);
            m.wallet += amount - o.fee;
        }
        for (Store.Record r : store.records) {
            if (paid != null && paid.equals(r.data.get("orderNo")) && kind.equals(r.kind)) {
                r.status = "SUCCESS";
                r.data.put("rrn", o.rrn);
            }
        }
        return o;
    }

    /** Voids an approved purchase: the card gets the amount back, the merchant's cash loses it. */
    Store.Order voidOrder(Store.Device d, Store.Merchant m, Store.Order orig, Store.Card card, String batch, String trace) {
        orig.status = "REPEAL";
        card.balance += orig.amount;
        m.cash -= orig.amount - orig.fee;
        Store.Order o = order(d, m, "VOID", orig.pan, orig.amount, batch, trace);
        o.origRrn = orig.rrn;
        return o;
    }

    /** The answer to a void request, 00 when orig may be voided by this terminal with this card and amount. */
    static String voidable(Store.Device d, Store.Order orig, String pan, long amount) {
        if (orig == null || !"CONSUME".equals(orig.kind) || !d.terminalCode.equals(orig.terminalCode)) {
            return "25";
        } else if (!"SUCCESS".equals(orig.status) || orig.settled || !orig.pan.equals(pan)) {
            return "12";
        }
        return orig.amount != amount ? "13" : "00";
    }

    /** Card number from field 2, else from track 2 (before '=' or 'D'). */
    private static String pan(UnionPayBean in) {
        if (in.getPan() != null && in.getPan().length() > 0) {
            return in.getPan();
        }
        String t2 = in.getTrack2();
        if (t2 == null) {
            return null;
        }
        int cut = t2.replace('D', '=').replace('d', '=').indexOf('=');
        return cut < 0 ? t2 : t2.substring(0, cut);
    }

    private static byte[] answer(PosISO8583Common out, String code, InteractWithPos mac) throws Exception {
        out.putField(39, code);
        return out.Encoding(mac);
    }

    private static void put(PosISO8583Common out, int field, String value) {
        if (value != null && value.length() > 0) {
            out.putField(field, value);
        }
    }

    private static String field(UnionPayBean in, int f) throws Exception {
        String getter = com.bramelin.mobile.iso8583.utils.FieldMapping.fieldGetMap.get(f);
        return (String) UnionPayBean.class.getMethod(getter).invoke(in);
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** NFC_TRANS (0050): the phone's own contactless read; card data DES under the mk, the PIN under the pk. */
    byte[] nfcTrans(SocketSide.Request req, Store.Merchant m, String[] p) throws Exception {
        JsonObject info = JsonParser.parseString(p[0]).getAsJsonObject();
        String pan = nfcValue(info, "pan", req.operator.mk);
        if (pan == null || pan.length() == 0) {
            String t2 = nfcValue(info, "track2", req.operator.mk);
            pan = t2 == null ? null : t2.split("[=D]")[0];
        }
        Store.Card card = pan == null ? null : store.card(pan);
        long amount = Long.parseLong(nfcValue(info, "amount", req.operator.mk));
        // the PIN block (pb, empty without a PIN) comes 3DES-encrypted under the operator's pk
        String pb = info.has("pb") ? info.get("pb").getAsString() : "";
        if (card == null) {
            return SocketSide.text("14", "无效卡号");
        } else if (pb.length() > 0 && !card.pin.equals(Keys.pin(req.operator.pk, pb, pan))) {
            return SocketSide.text("55", "密码错误");
        } else if (card.balance < amount) {
            return SocketSide.text("51", "余额不足");
        }
        Store.Order o = pay(null, m, "NFC", card, amount, null, null, null, null);
        o.phoneMac = req.phoneMac;
        return SocketSide.text("00", o.rrn, Store.time(o.time, "MMdd"), info.has("field55") ? info.get("field55")
                .getAsString() : "");
    }

    /** A value of the NFC card data: hex of DES-ECB (key = first 8 bytes of the mk) over 2-digit length + text. */
    private static String nfcValue(JsonObject info, String name, String mk) throws Exception {
        if (!info.has(name)) {
            return null;
        }
        byte[] key = com.bramelin.mobile.iso8583.utils.ISO8583Utile.hexStringToByte(mk.substring(0, 16));
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DES"));
        String text = new String(cipher.doFinal(com.bramelin.mobile.iso8583.utils.ISO8583Utile.hexStringToByte(info
                .get(name).getAsString())), "UTF-8");
        return text.substring(2, 2 + Integer.parseInt(text.substring(0, 2)));
    }

    /** NFC_SIGN (0051): the signature picture of the phone's last NFC order. */
    byte[] nfcSign(SocketSide.Request req, Store.Merchant m) {
        for (Store.Order o : store.ordersOf(m.customerNo, "NFC")) {
            if (req.phoneMac.equals(o.phoneMac)) {
                o.signPic = com.bramelin.mobile.iso8583.utils.ISO8583Utile.bytesToHexString(req.data);
                return SocketSide.text("00");
            }
        }
        return SocketSide.text("25", "无原交易");
    }
}
