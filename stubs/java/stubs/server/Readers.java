package stubs.server;

import com.bramelin.mobile.iso8583.utils.BerTlvDecoder;
import com.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import org.json.JSONObject;

/**
 * Replacement server (stubs/): the M188 reader's jobs, which go over HTTP instead of the socket (/mes/bb/*,
 * /customerapp/mobile/recharge, and /bbp/* for the quota package). The reader holds no keys: the app encrypts the
 * PIN block with 3DES under uuid + the last 4 digits of the card's random number + "FFFF", which the reader data
 * (da, JSON) carry (a chip card's in its TLV, C6). Answers: resultCode 00 with result{externalId, responseCode, TLV,
 * settleData}.
 */
final class Readers {

    private Readers() {
    }

    static void routes(final Http http, final Host host) {
        Http.Route signIn = new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                c.session();
                Store.Device d = c.store.device(c.p("s"));
                if (d == null || !c.p("c").equals(d.customerNo)) {
                    return Util.map("resultCode", "03", "resultMsg", "机具未绑定本商户");
                }
                Store.Merchant m = c.store.merchant(d.customerNo);
                return Util.obj("resultCode", "00", "resultMsg", "成功", "result", Util.map("posCati", d.terminalCode,
                        "shopNo", m.shopCode));
            }
        };
        http.on("~/bb/si", signIn);
        http.on("~/bbp/si", signIn);
        http.on("~/bb/tr", trade(host, "CONSUME"));
        http.on("~/bbp/tr", trade(host, "LSY"));
        http.on("~/mobile/recharge", trade(host, "MR"));
        http.on("~/bb/rv", trade(host, "VOID"));
        Http.Route sign = new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Exception {
                c.session();
                JSONObject da = new JSONObject(c.p("da"));
                Store.Order o = c.store.order(da.optString("externalId"));
                if (o == null) {
                    return Util.map("resultCode", "25", "resultMsg", "原交易不存在");
                }
                o.signPic = da.optString("picData");
                return Util.map("resultCode", "00", "resultMsg", "成功");
            }
        };
        http.on("~/bb/sign", sign);
        http.on("~/bbp/sign", sign);
    }

    private static Http.Route trade(final Host host, final String kind) {
        return new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Exception {
                c.session();
                JSONObject da = new JSONObject(c.p("da"));
                Store.Device d = c.store.terminal(da.optString("posCati"));
                Store.Merchant m = d == null ? null : c.store.merchant(d.customerNo);
                if (m == null) {
                    return result("03", null, null);
                }
                String pan = pan(da);
                Store.Card card = pan == null ? null : c.store.card(pan);
                if (card == null) {
                    return result("14", null, null);
                }
                String pinBlock = da.optString("pin");
                if (pinBlock.length() == 16) {
                    String key = da.optString("uuid") + last4(da.optString("random", tag(da, "C6", ""))) + "FFFF";
                    String pin = key.length() == 32 ? Keys.pin(key, pinBlock, pan) : clearPin(pinBlock, pan);
                    if (!card.pin.equals(pin)) {
                        return result("55", null, null);
                    }
                }
                long amount = Long.parseLong(da.optString("amount", tag(da, "9F02", "0")));
                if ("VOID".equals(kind)) {
                    Store.Order orig = c.store.order(da.optString("externalId"));
                    String code = Host.voidable(d, orig, pan, amount);
                    return "00".equals(code) ? result(code, host.voidOrder(d, m, orig, card, d.batchNo, da.optString(
                            "number")), da) : result(code, null, null);
                } else if (amount <= 0) {
                    return result("13", null, null);
                } else if (card.balance < amount) {
                    return result("51", null, null);
                }
                String extra = "MR".equals(kind) ? da.optString("phoneNumber") : "LSY".equals(kind) ? da.optString(
                        "extOrderNo") : null;
                Store.Order o = host.pay(d, m, kind, card, amount, extra, "LSY".equals(kind) ? extra : null, d.batchNo,
                        null);
                o.phoneMac = c.p("pm");
                return result("00", o, da);
            }
        };
    }

    private static Object result(String code, Store.Order o, JSONObject da) {
        String tlv = da != null && "Y".equals(da.optString("ICFlag")) ? "910A" + Keys.random(8) + "30308A023030" : "";
        return Util.obj("resultCode", "00", "resultMsg", "00".equals(code) ? "交易成功" : "交易失败" + code, "result",
                Util.map("externalId", o == null ? "" : o.rrn, "responseCode", code, "TLV", tlv, "settleData",
                        o == null ? "" : Store.time(o.time, "MMdd"), "exCode", code), "responseCode", code);
    }

    private static String last4(String s) {
        return s.length() >= 4 ? s.substring(s.length() - 4) : s;
    }

    /** A format 0 PIN block the app could not encrypt (its key was too short). */
    private static String clearPin(String block, String pan) {
        String account = ISO8583Utile.StringFillLeftZero(pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1),
                12);
        byte[] b = ISO8583Utile.getXorbyte(ISO8583Utile.hexStringToByte(block), ISO8583Utile.hexStringToByte("0000"
                + account), 8);
        String field = ISO8583Utile.bytesToHexString(b);
        int n = field.charAt(1) - '0';
        return n >= 4 && n <= 12 ? field.substring(2, 2 + n) : null;
    }

    /** A tag of the chip data (TLV), else absent: a chip request (ICFlag Y) sends random number and amount there. */
    private static String tag(JSONObject da, String tag, String absent) {
        String tlv = da.optString("TLV");
        for (BerTlvObject t : tlv.length() == 0 ? new BerTlvObject[0] : new BerTlvDecoder().decode(
                ISO8583Utile.hexStringToByte(tlv))) {
            if (tag.equals(t.getTag())) {
                return ISO8583Utile.bytesToHexString(t.getByteValue());
            }
        }
        return absent;
    }

    /** Card number from track 2, else from the chip data (5A, or the track-2 equivalents 57 / C8). */
    private static String pan(JSONObject da) {
        String t2 = da.optString("track2");
        if (t2.length() > 0) {
            return t2.split("[=Dd]")[0];
        }
        String tlv = da.optString("TLV");
        if (tlv.length() == 0) {
            return null;
        }
        String pan = null;
        for (BerTlvObject t : new BerTlvDecoder().decode(ISO8583Utile.hexStringToByte(tlv))) {
            String v = ISO8583Utile.bytesToHexString(t.getByteValue());
            if ("5A".equals(t.getTag())) {
                return v.replace("F", "");
            } else if ("57".equals(t.getTag()) || "C8".equals(t.getTag())) {
                pan = v.split("D")[0];
            }
        }
        return pan;
    }
}
