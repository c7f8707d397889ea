package stubs.server;

import com.bramelin.mobile.client.message.ByteUtil;
import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement server (stubs/): the socket side on the ports 28003 (phone messages) and 28005 (quota-package messages),
 * one request per connection. Frames and MACs are those of the app's socket classes, built and checked with the
 * app's own Md5, ByteUtil and ISO8583Utile: request = bitmap, F1 type, [F2 operator code], [F3 login key], [F4 data],
 * F5 phone id, [F6], F8 = MD5(xor(F1..F6) + key); reply = BCD length, "code|..." text, MD5(xor(text) + key).
 */
final class SocketSide implements Runnable {

    static final Charset UTF8 = Charset.forName("UTF-8");

    /** One request as read from the wire. */
    static final class Request {
        String type, operatorCode, loginKey, phoneMac, field6;
        byte[] data, macSource, mac;
        boolean lsy;
        /** The operator of a login-mode message (null in time-key mode). */
        Store.Operator operator;
        /** Time that keys a time-key message (the last "|" element of F4). */
        String time;

        /** F4 as text, without the time a time-key message appends. */
        String text() {
            return new String(data, UTF8);
        }

        String[] parts() {
            return text().split("\\|");
        }
    }

    private final ServerSocket socket;
    private final boolean lsy;
    private final Host host;
    private final Store store;

    SocketSide(ServerSocket socket, boolean lsy, Store store, Host host) {
        this.socket = socket;
        this.lsy = lsy;
        this.store = store;
        this.host = host;
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread("server-socket") {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            Request req = read(new DataInputStream(client.getInputStream()));
            req.lsy = lsy;
            byte[] reply = answer(req);
            OutputStream out = client.getOutputStream();
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    static Request read(DataInputStream in) throws IOException {
        Request req = new Request();
        BitSet bits = ByteUtil.getBitMap(in.readByte());
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        byte[] type = new byte[4];
        in.readFully(type);
        src.write(type);
        req.type = new String(type, UTF8);
        if (bits.get(2)) {
            req.operatorCode = new String(field(in, src, 1), UTF8);
        }
        if (bits.get(3)) {
            req.loginKey = new String(field(in, src, 1), UTF8);
        }
        if (bits.get(4)) {
            req.data = field(in, src, 2);
        }
        if (bits.get(5)) {
            req.phoneMac = new String(field(in, src, 1), UTF8);
        }
        if (bits.get(6)) {
            req.field6 = new String(field(in, src, 1), UTF8);
        }
        if (bits.get(7)) {
            field(in, src, 1);
        }
        req.macSource = src.toByteArray();
        req.mac = new byte[16];
        in.readFully(req.mac);
        return req;
    }

    /** A length-prefixed field; a one-byte length of 0 is followed by a two-byte one (the Lsy packager's long F6). */
    private static byte[] field(DataInputStream in, ByteArrayOutputStream src, int lengthBytes) throws IOException {
        byte[] len = new byte[lengthBytes];
        in.readFully(len);
        src.write(len);
        if (lengthBytes == 1 && len[0] == 0) {
            len = new byte[2];
            in.readFully(len);
            src.write(len);
        }
        byte[] value = new byte[Integer.parseInt(ISO8583Utile.bcd2String(len, false))];
        in.readFully(value);
        src.write(value);
        return value;
    }

    private boolean macRight(Request req, String key) {
        byte[] mac = Md5.getMd5Bytes(ISO8583Utile.getXorString(req.macSource) + key);
        return Arrays.equals(mac, req.mac);
    }

    /** Checks the request, runs its business and frames the reply. */
    byte[] answer(Request req) throws Exception {
        boolean loginMode = !lsy && req.loginKey != null && req.operatorCode != null;
        if (!loginMode) {
            // time-key mode: F4 ends in "|time" (the unlogin login may add "|customerNo" after it)
            String text = req.data == null ? "" : new String(req.data, UTF8);
            int cut = text.lastIndexOf('|');
            req.time = text.substring(cut + 1);
            if (!macRight(req, Md5.getTimeKey(req.time)) && cut > 0) {
                int cut2 = text.lastIndexOf('|', cut - 1);
                req.time = text.substring(cut2 + 1, cut);
                cut = cut2;
            }
            if (!macRight(req, Md5.getTimeKey(req.time))) {
                return frame(text("02", "MAC校验失败"), null, req.time);
            }
            // the tail after the cut is ASCII, so its length in bytes is its length in chars
            req.data = Arrays.copyOf(req.data, cut < 0 ? 0 : req.data.length - (text.length() - cut));
            return frame(lsy ? lsyBusiness(req) : unloginBusiness(req), null, req.time);
        }
        synchronized (store) {
            req.operator = store.session(req.loginKey);
            if (req.operator == null || !req.operator.operatorCode.equals(req.operatorCode)) {
                return frame(text("01", "登录已失效，请重新登录"), null, null);
            }
            if (!macRight(req, req.operator.mk)) {
                return frame(text("02", "MAC校验失败"), null, null);
            }
            return frame(business(req), req.operator.mk, null);
        }
    }

    /**
     * Frames a reply: "00" replies of login-mode messages are keyed with the operator's mk; every other reply ends in
     * a time (the request's, or now) and is keyed with that time.
     */
    static byte[] frame(byte[] body, String mk, String time) throws IOException {
        boolean ok = body.length >= 2 && body[0] == '0' && body[1] == '0';
        String key;
        if (mk != null && ok) {
            key = mk;
        } else {
            if (time == null) {
                time = String.valueOf(System.currentTimeMillis());
            }
            body = concat(body, ("|" + time).getBytes(UTF8));
            key = Md5.getTimeKey(time);
        }
        byte[] mac = Md5.getMd5Bytes(ISO8583Utile.getXorString(body) + key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = body.length + 16;
        if (len >= 9999) {
            out.write(ByteUtil.int2bcd(9999, 2));
            out.write(ByteUtil.int2bcd(len, 3));
        } else {
            out.write(ByteUtil.int2bcd(len, 2));
        }
        out.write(body);
        out.write(mac);
        return out.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte[] text(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(sb.length() == 0 ? "" : "|").append(p == null ? "" : p);
        }
        return sb.toString().getBytes(UTF8);
    }

    private static String json(Object o) {
        return new Gson().toJson(o);
    }

    /** Login-mode businesses on 28003. */
    private byte[] business(Request req) throws Exception {
        Store.Merchant m = store.merchant(req.operator.customerNo);
        String[] p = req.data == null ? new String[0] : req.parts();
        String t = req.type;
        if (t.equals("0003") || t.equals("0021") || t.equals("0027") || t.equals("0032") || t.equals("0045")
                || t.equals("0010") || t.equals("0046")) {
            return text("00", ISO8583Utile.bytesToHexString(host.process(req, m)));
        } else if (t.equals("0004")) {
            Store.Device d = store.device(p[0]);
            if (d == null) {
                return text("04", "机具不存在");
            } else if (!m.customerNo.equals(d.customerNo)) {
                return text("03", "机具未绑定本商户");
            }
            return text("00", d.terminalCode, m.shopCode, host.masterKey(d, "0".equals(p.length > 1 ? p[1] : "1")));
        } else if (t.equals("0006")) {
            return text("00", json(settleList(store.terminal(p[0]), m)));
        } else if (t.equals("0012")) {
            return text(Util.md5(req.operator.password).equalsIgnoreCase(p[0]) || req.operator.password.equals(p[0])
                    ? "00" : "03", "密码错误");
        } else if (t.equals("0022")) {
            Store.Order o = store.order(p[0]);
            if (o == null || o.signPic == null) {
                return text("25", "无签名");
            }
            return concat("00|".getBytes(UTF8), ISO8583Utile.hexStringToByte(o.signPic));
        } else if (t.equals("0024")) {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (Store.Order o : store.ordersOf(m.customerNo, "CCPB")) {
                if (p.length < 2 || p[1].equals(o.extra)) {
                    list.add(Util.map("createTime", Store.time(o.time, "yyyy-MM-dd HH:mm:ss"), "payBackAmount",
                            Store.yuan(o.amount), "status", o.status));
                }
            }
            return text("00", json(list));
        } else if (t.equals("0028")) {
            Store.Card c = store.card(p[0]);
            Map<String, String> bank = Util.bank(store, p[0]);
            if (c == null) {
                return text("00", p[0], "N", bank.get("bankCode"), bank.get("bankName"));
            }
            // Y = credit card that may be repaid, D = a debit card
            return text("00", p[0], "CREDIT".equals(c.kind) ? "Y" : "D", c.bankCode, c.bankName);
        } else if (t.equals("0050")) {
            return host.nfcTrans(req, m, p);
        } else if (t.equals("0051")) {
            return host.nfcSign(req, m);
        }
        return text("96", "不支持的报文" + t);
    }

    /** ORDER_SETTLE_LIST: the terminal's purchases of its open batch. */
    Map<String, Object> settleList(Store.Device d, Store.Merchant m) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        long sum = 0;
        int count = 0;
        for (Store.Order o : store.ordersOf(m.customerNo, "CONSUME")) {
            if (d != null && d.terminalCode.equals(o.terminalCode) && !o.settled && d.batchNo.equals(o.batchNo)) {
                list.add(Util.map("cardNo", Util.maskPan(o.pan), "amount", Store.yuan(o.amount), "orderNo", o.rrn,
                        "orderTime", Store.time(o.time, "yyyy-MM-dd HH:mm:ss"), "orderStatus", Util.status(o)));
                if ("SUCCESS".equals(o.status)) {
                    sum += o.amount;
                    count++;
                }
            }
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("waitSettleCount", String.valueOf(count));
        r.put("watiSettleSum", Store.yuan(sum));
        r.put("orderList", list);
        return r;
    }

    /** Unlogin businesses on 28003 (none of them is called by a screen): the phone's own login (0039). */
    private byte[] unloginBusiness(Request req) {
        String[] p = req.parts();
        if (req.type.equals("0039") && p.length >= 2) {
            synchronized (store) {
                for (Store.Operator o : store.operators(p[0])) {
                    if (o.password.equals(p[1]) || Util.md5(o.password).equalsIgnoreCase(p[1])) {
                        Util.issueKeys(o);
                        return text("00", json(Util.map("cn", o.customerNo, "oc", o.operatorCode, "ilk", o.ilk, "llk",
                                o.llk, "mk", o.mk)));
                    }
                }
            }
            return text("03", "用户名或密码错误");
        }
        return text("96", "不支持的报文" + req.type);
    }

    /** The quota-package channel on 28005. */
    private byte[] lsyBusiness(Request req) throws Exception {
        synchronized (store) {
            if (req.type.equals("0035")) {
                String[] p = req.parts();
                Store.Device d = store.device(p[0]);
                Store.Merchant m = d == null ? null : store.merchant(d.customerNo);
                if (m == null) {
                    return text("03", "机具未绑定商户");
                }
                return text("00", d.terminalCode, m.shopCode, m.fullName, host.masterKey(d, p.length > 1 && "0".equals(p[1])));
            } else if (req.type.equals("0043") || req.type.equals("0037")) {
                return text("00", ISO8583Utile.bytesToHexString(host.process(req, null)));
            }
        }
        return text("96", "不支持的报文" + req.type);
    }
}
