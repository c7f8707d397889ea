package stubs.server;

import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

/**
 * Replacement server (stubs/): HTTP routes of the reader and trade jobs (binding, devices, orders, signatures,
 * settlement, withdrawal, card-reader calls over HTTP).
 */
final class Trades {

    private Trades() {
    }

    /** Reader type from the name a search reports (updateUUidAndName's posName). */
    private static final String[][] NAME_TYPES = { { "M35", "M35" }, { "LD18", "LD18" }, { "M18", "LD18" },
            { "C821", "C821" }, { "ME30", "ME30" }, { "MPOS", "A19" }, { "M188", "M188" }, { "TY", "TY633" },
            { "AC", "I21B" }, { "P27", "P27" }, { "MF", "MF60" } };

    static void routes(Http http) {
        Http.Route bind = new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Device d = c.store.device(c.p("sn"));
                if (m == null) {
                    return Util.map("success", "false", "reason", "商户不存在");
                } else if (d == null) {
                    return Util.map("success", "false", "reason", "机具不存在");
                } else if (d.customerNo != null && !d.customerNo.equals(m.customerNo)) {
                    return Util.map("success", "false", "reason", "机具已被其他商户绑定");
                }
                if (d.customerNo == null) {
                    d.customerNo = m.customerNo;
                    d.terminalCode = String.format("%08d", c.store.nextId() % 100000000);
                }
                return Util.map("success", "true", "isActivitySn", d.activity);
            }
        };
        http.on("~/machineBind/bindding", bind);
        http.on("~/machineBind/updateUUidAndName", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Device d = c.store.device(c.p("sn"));
                if (d == null || m == null || !m.customerNo.equals(d.customerNo)) {
                    return Util.map("success", "false", "reason", "机具未绑定");
                }
                d.uuid = c.p("uuid");
                d.posName = c.p("posName");
                for (String[] t : NAME_TYPES) {
                    if (d.posName.toUpperCase().startsWith(t[0])) {
                        d.type = t[1];
                        break;
                    }
                }
                return Util.map("success", "true");
            }
        });
        http.on("~/pos/getshopposinfonew", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Device d : c.store.devicesOf(m == null ? null : m.customerNo)) {
                    list.add(Util.map("posId", String.valueOf(d.posId), "posSn", d.sn, "type", d.type, "isActivitySn",
                            d.activity, "bindPhoneNo", m.phone, "posMac", d.uuid, "posName", d.posName));
                }
                return Util.obj("errCode", "00", "errMsg", "", "posList", list);
            }
        });
        http.on("~/pos/getshopposinfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Device d : c.store.devicesOf(m == null ? null : m.customerNo)) {
                    list.add(Util.map("posId", String.valueOf(d.posId), "posSn", d.sn, "type", d.type, "bindPhoneNo",
                            m.phone));
                }
                return Util.obj("posList", list);
            }
        });
        http.on("~/machineBind/getCustomerAgentPhoneNo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return Util.obj("code", "0000", "object", Util.map("phoneNo", m == null ? "" : m.agentPhone));
            }
        });
        http.on("~/devmanager/updateDevOwner", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Merchant m = c.store.merchant(c.p("customerNo"));
                if (m == null) {
                    return Util.map("success", "false", "reason", "商户不存在");
                }
                for (String k : new String[] { "appVer", "pageVer", "devModel", "devId", "operSys", "osVer",
                        "resolution" }) {
                    m.device.put(k, c.p(k));
                }
                return Util.map("success", "true");
            }
        });
        http.on("~/excellentCustomer/checkCustomer", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (m == null) {
                    return Util.map("success", "false", "reason", "商户不存在");
                }
                return Util.obj("success", "true", "busData", Util.map("isVip", m.vip, "content", "Y".equals(m.vip)
                        || "S".equals(m.vip) ? "优质商户" : ""));
            }
        });
        http.on("~/getCustomerFeeInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (m == null) {
                    return Util.map("returnCode", "0001", "returnMsg", "商户不存在");
                }
                return Util.obj("returnCode", "0000", "returnMsg", "", "object", Util.map("cardRate", m.feeRate,
                        "upperLimitFee", "", "lowerLimitFee", "", "computeMode", "0", "rate", m.feeRate, "fixationCost",
                        "0", "upperLimitCost", "", "lowerLimitCost", "", "settleDate", "T+1"));
            }
        });
        http.on("~/user/getProductType", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return Util.obj("success", "true", "returnCode", "0000", "object", Util.map("productType", m == null ? ""
                        : m.productType));
            }
        });
        http.on("~/order/getTodayOrderTotal", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                long all = 0, settled = 0;
                String today = Store.time(System.currentTimeMillis(), "yyyy-MM-dd");
                for (Store.Order o : collections(c.store, m)) {
                    if ("SUCCESS".equals(o.status) && today.equals(Store.time(o.time, "yyyy-MM-dd"))) {
                        all += o.amount;
                        settled += o.settled ? o.amount : 0;
                    }
                }
                return Util.obj("returnCode", "0000", "returnMsg", "", "object", Util.map("amount", Store.yuan(all),
                        "settledAmount", Store.yuan(settled), "unSettledAmount", Store.yuan(all - settled), "today",
                        today));
            }
        });
        http.on("~/user/isSign", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                int unsigned = 0;
                for (Store.Order o : collections(c.store, c.merchant())) {
                    unsigned += "SUCCESS".equals(o.status) && o.signPic == null ? 1 : 0;
                }
                return Util.map("undoSign", String.valueOf(unsigned));
            }
        });
        http.on("~/revokeCheck", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                for (Store.Operator o : c.store.operators) {
                    if (o.operatorCode.equals(c.p("operatorCode"))) {
                        boolean right = Accounts.passwordRight(o, c.p("pwd"));
                        return Util.map("success", right ? "true" : "04", "nowStr", Store.time(System.currentTimeMillis(),
                                "yyyyMMddHHmmss"));
                    }
                }
                return Util.map("success", "false", "reason", "操作员不存在");
            }
        });
        Http.Route queryOrders = new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (m == null) {
                    return Util.map("success", "false", "reason", "商户不存在");
                }
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                long sum = 0, day = 0, month = 0;
                int count = 0;
                String today = Store.time(System.currentTimeMillis(), "yyyyMMdd");
                boolean more = c.path.endsWith("More");
                boolean after = !more;
                for (Store.Order o : collections(c.store, m)) {
                    if ("SUCCESS".equals(o.status) && today.startsWith(Store.time(o.time, "yyyyMM"))) {
                        month += o.amount;
                        day += today.equals(Store.time(o.time, "yyyyMMdd")) ? o.amount : 0;
                    }
                    if (!"NFC".equals(o.kind) && !c.p("terminalNO").equals(o.terminalCode)) {
                        continue;
                    }
                    if (today.equals(Store.time(o.time, "yyyyMMdd")) && "SUCCESS".equals(o.status)) {
                        sum += o.amount;
                        count++;
                    }
                    if (after && list.size() < 10) {
                        list.add(Util.map("batchNo", o.batchNo, "cardNo", Util.maskPan(o.pan), "orderTime", Store.time(
                                o.time, "yyyy-MM-dd HH:mm:ss"), "signStatus", o.signPic == null ? "0" : "1", "amount",
                                Store.yuan(o.amount), "orderStatus", Util.status(o), "traceNo", o.traceNo,
                                "businessType", "NFC".equals(o.kind) ? "NFC_YHK" : "POS", "isIC", "0", "orderId",
                                String.valueOf(o.id), "orderNo", o.rrn, "realCardNo", o.signPic == null ? o.pan : "",
                                "icData", ""));
                    }
                    after = after || String.valueOf(o.id).equals(c.p("orderId"));
                }
                Map<String, Object> info = Util.obj("todaySum", Store.yuan(sum), "todayCount", String.valueOf(count),
                        "creditMonthLeft", Store.yuan(m.monthLimit - month), "creditDayLeft", Store.yuan(m.dayLimit
                                - day), "orderList", list);
                return Util.obj("success", "true", "nowStr", Store.time(System.currentTimeMillis(), "yyyyMMddHHmmss"),
                        more ? "orderTodayMoreInfo" : "orderTodayInfo", info);
            }
        };
        http.on("~/order/queryOrders", queryOrders);
        http.on("~/queryOrdersMore", queryOrders);
        http.on("~/order/getYearOrderList", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Order o : after(collections(c.store, c.merchant()), c.p("orderNo"), 20, o -> o.rrn)) {
                    list.add(tradeItem(c.store, o));
                }
                return Util.obj("success", "true", "returnCode", "0000", "object", list);
            }
        });
        http.on("~/order/getYearOrderInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Order o = c.store.order(c.p("orderNo"));
                if (o == null) {
                    return Util.map("success", "false", "reason", "订单不存在");
                }
                List<Map<String, String>> progress = new ArrayList<Map<String, String>>();
                progress.add(Util.map("first", "交易成功", "second", Store.time(o.time, "yyyy-MM-dd HH:mm:ss"), "third", ""));
                if (o.settled) {
                    progress.add(Util.map("first", "已结算", "second", "", "third", ""));
                }
                return Util.obj("success", "true", "object", Util.obj("tradeDate", Store.time(o.time,
                        "yyyy-MM-dd HH:mm:ss"), "totalAmount", Store.yuan(o.amount), "cardFee", Store.yuan(o.fee),
                        "settledFee", Store.yuan(o.settled ? o.fee : 0), "settledAmount", Store.yuan(o.settled ? o.amount
                                - o.fee : 0), "progress", progress, "status", Util.status(o), "orderType", o.kind));
            }
        });
        http.on("~/order/getorderlist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Order o : after(collections(c.store, m), c.p("orderId"), size(c),
                        o -> String.valueOf(o.id))) {
                    Map<String, String> card = Util.bank(c.store, o.pan);
                    list.add(Util.map("orderId", String.valueOf(o.id), "externalId", o.rrn, "amount", Store.yuan(
                            o.amount), "pan", Util.maskPan(o.pan), "createTime", Store.time(o.time,
                            "yyyy-MM-dd HH:mm:ss"), "status", Util.status(o), "customerNo", o.customerNo,
                            "haveSignPic", String.valueOf(o.signPic != null), "issuer", card.get("bankCode")));
                }
                return Util.obj("orderList", list);
            }
        });
        http.on("~/order/getorderinfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Order o = c.store.order(c.p("externalId"));
                if (o == null) {
                    return Util.map("errCode", "25", "errMsg", "订单不存在");
                }
                Store.Card card = c.store.card(o.pan);
                return Util.map("amount", Store.yuan(o.amount), "pan", Util.maskPan(o.pan), "createTime", Store.time(o.time,
                        "yyyy-MM-dd HH:mm:ss"), "status", Util.status(o), "customerNo", o.customerNo, "transType",
                        o.kind, "issuer", card == null ? "" : card.bankCode, "posCati", o.terminalCode, "posBatch",
                        o.batchNo, "cardType", card == null ? "" : card.kind, "externalId", o.rrn, "customerOrderCode",
                        String.valueOf(o.id), "posRequestId", o.traceNo, "creditStatus", o.settled ? "SETTLED" : "",
                        "haveSignPic", o.signPic == null ? "N" : "Y", "uploadSignPicType", "", "customerFee", Store.yuan(
                                o.fee), "responseCode", "00", "responseMessage", "交易成功", "authorizationCode", o.authCode);
            }
        });
        http.on("~/order/gettradecollectlist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Map<String, long[]> days = new LinkedHashMap<String, long[]>();
                for (Store.Order o : collections(c.store, m)) {
                    if ("SUCCESS".equals(o.status)) {
                        String day = Store.time(o.time, "yyyy-MM-dd");
                        long[] t = days.containsKey(day) ? days.get(day) : new long[2];
                        t[0] += o.amount;
                        t[1]++;
                        days.put(day, t);
                    }
                }
                // the `length` days up to today, newest first, a day without trades at zero
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                Calendar day = Calendar.getInstance();
                for (int i = size(c); i > 0; i--, day.add(Calendar.DATE, -1)) {
                    String d = Store.time(day.getTimeInMillis(), "yyyy-MM-dd");
                    long[] t = days.containsKey(d) ? days.get(d) : new long[2];
                    list.add(Util.map("customerNo", m.customerNo, "transAmount", Store.yuan(t[0]), "transNum",
                            String.valueOf(t[1]), "orderTime", d, "customerName", m.fullName));
                }
                return Util.obj("tradeList", list);
            }
        });
        Http.Route signPic = new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Order o = c.store.order(c.p("externalId"));
                if (o == null || o.signPic == null) {
                    return "无签名";
                }
                return com.bramelin.mobile.iso8583.utils.ISO8583Utile.hexStringToByte(o.signPic);
            }
        };
        http.on("~/order/getsignpic", signPic);
        http.on("~/getSignPic", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws IOException {
                Store.Order o = c.store.order(c.p("externalId"));
                if (o == null) {
                    return Util.map("resultCode", "25", "resultMsg", "订单不存在");
                }
                return Util.obj("resultCode", "00", "resultMsg", "", "resultData", receipt(c.store, o));
            }
        });
        http.on("~/order/setsignpic", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Order o = c.store.order(c.p("externalId"));
                if (o == null || !c.files.containsKey("pic")) {
                    return Util.map("msg", "FAIL");
                }
                o.signPic = com.bramelin.mobile.iso8583.utils.ISO8583Utile.bytesToHexString(c.files.get("pic"));
                return Util.map("msg", "SUCCESS");
            }
        });
        http.on("~/settle/getsettlebilllist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Record r : after(c.store.recordsOf(c.merchant().customerNo, "SETTLE"), c.p("settleId"),
                        size(c), r -> String.valueOf(r.id))) {
                    list.add(Util.map("settleId", String.valueOf(r.id), "settleDate", Store.time(r.time, "yyyy-MM-dd"),
                            "settleAmount", Store.yuan(r.amount), "settleFee", Store.yuan(r.fee), "settleStatus",
                            r.status, "remitAmount", Store.yuan(r.amount - r.fee), "failMessage", ""));
                }
                return Util.obj("settleList", list);
            }
        });
        http.on("~/settle/getsettleaccountinfolist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                list.add(Util.map("bankAccountNo", Util.maskPan(m.bankCardNo), "openBankName", m.branchesBank, "priority",
                        "1", "startSettleAmount", "0.00"));
                return Util.obj("settleAccountList", list);
            }
        });
        http.on("~/settle/settleCardInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                list.add(Util.map("bankName", m.bankName, "cardNo", Util.maskPan(m.bankCardNo), "accountName",
                        m.accountName, "branchesBank", m.branchesBank, "branchBank", m.branchesBank, "area", m.city,
                        "issuer", m.bankCode));
                return Util.obj("success", "true", "returnCode", "0000", "cardList", list);
            }
        });
        http.on("~/settle/settleAccountInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return Util.obj("success", "true", "returnCode", "0000", "returnMsg", "", "object", Util.map("settleTime",
                        m.settleTime, "singleLimit", Store.yuan(m.singleLimit), "fee", m.feeRate, "productSettleTime",
                        m.productSettleTime, "upperAmount", Store.yuan(m.singleLimit), "lowerLimit", Store.yuan(
                                m.lowerLimit)));
            }
        });
        http.on("~/payback/paybacklist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Order o : after(c.store.ordersOf(c.merchant().customerNo, "CCPB"), c.p("id"), size(c),
                        o -> String.valueOf(o.id))) {
                    list.add(Util.map("id", String.valueOf(o.id), "creditCardNo", Util.maskPan(o.extra),
                            "paybackAmount", Store.yuan(o.amount), "createTime", Store.time(o.time,
                                    "yyyy-MM-dd HH:mm:ss"), "status", o.status));
                }
                return Util.obj("paybackList", list);
            }
        });
        Cash.routes(http);
    }

    /** The items after the one whose id is the cursor (from the first when the cursor is empty), at most max. */
    static <T> List<T> after(List<T> items, String cursor, int max, Function<T, String> id) {
        List<T> list = new ArrayList<T>();
        boolean after = cursor.length() == 0;
        for (T t : items) {
            if (after && list.size() < max) {
                list.add(t);
            }
            after = after || id.apply(t).equals(cursor);
        }
        return list;
    }

    /** Collections of a merchant (card and NFC purchases), newest first. */
    static List<Store.Order> collections(Store store, Store.Merchant m) {
        List<Store.Order> list = new ArrayList<Store.Order>();
        for (Store.Order o : store.ordersOf(m == null ? "" : m.customerNo, null)) {
            if ("CONSUME".equals(o.kind) || "NFC".equals(o.kind)) {
                list.add(o);
            }
        }
        return list;
    }

    static int size(Http.Call c) {
        String s = c.p("length", "size", "rows");
        return s.matches("[0-9]+") && !s.equals("0") ? Integer.parseInt(s) : 10;
    }

    /**
     * The receipt of an order (PNG): merchant, terminal, card, amount, time and reference, and the signature where it
     * decodes.
     */
    static byte[] receipt(Store store, Store.Order o) throws IOException {
        Store.Merchant m = store.merchant(o.customerNo);
        String[] lines = { "签购单", "商户名称：" + m.fullName, "商户编号：" + m.customerNo, "终端编号：" + o.terminalCode,
                "卡号：" + Util.maskPan(o.pan), "金额：" + Store.yuan(o.amount), "时间：" + Store.time(o.time,
                        "yyyy-MM-dd HH:mm:ss"), "参考号：" + o.rrn, "持卡人签名：" };
        BufferedImage img = new BufferedImage(384, 440, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 16, 30 + i * 28);
        }
        BufferedImage sign = signature(o.signPic == null ? new byte[0] : ISO8583Utile.hexStringToByte(o.signPic));
        if (sign != null) {
            g.drawImage(sign, 16, 270, 352, Math.min(150, 352 * sign.getHeight() / sign.getWidth()), null);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A signature picture: an image, or the JBIG stand-in's (its 20-byte header, then the deflated 1-bit rows). */
    private static BufferedImage signature(byte[] pic) {
        try {
            BufferedImage sign = ImageIO.read(new ByteArrayInputStream(pic));
            if (sign == null && pic.length > 20 && pic[2] == 1) {
                ByteBuffer bih = ByteBuffer.wrap(pic);
                sign = new BufferedImage(bih.getInt(4), bih.getInt(8), BufferedImage.TYPE_BYTE_BINARY);
                byte[] rows = ((DataBufferByte) sign.getRaster().getDataBuffer()).getData();
                new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(pic, 20, pic.length - 20)))
                        .readFully(rows);
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = (byte) ~rows[i]; // 1 = black there, white here
                }
            }
            return sign;
        } catch (IOException | RuntimeException e) {
            return null; // it does not decode: the receipt goes without
        }
    }

    static Map<String, String> tradeItem(Store store, Store.Order o) {
        Store.Card card = store.card(o.pan);
        return Util.map("orderNo", o.rrn, "orderId", String.valueOf(o.id), "orderType", o.kind, "month", Store.time(
                o.time, "yyyy-MM"), "tag", Store.time(o.time, "yyyyMM"), "day", Store.time(o.time, "dd"), "tradeDate",
                Store.time(o.time, "yyyy-MM-dd"), "createTime", Store.time(o.time, "yyyy-MM-dd HH:mm:ss"), "amount",
                Store.yuan(o.amount),
                "cardNo", Util.maskPan(o.pan), "realCardNo", o.signPic == null ? o.pan : "", "cardType", card == null ? ""
                        : card.kind, "agencyName", card == null ? "" : card.bankName, "issuer", card == null ? ""
                        : card.bankCode, "externalId", o.rrn, "batchNo", o.batchNo, "traceNo", o.traceNo, "HKF", "NFC"
                        .equals(o.kind) ? "Y" : "N", "status", Util.status(o));
    }
}
