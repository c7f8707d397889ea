package stubs.server;

import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement server (stubs/): HTTP routes of the service jobs: wallet (vas), fast pay, card-to-card transfer, the
 * savings fund, the quota package, card authentication (T+0 limit), message centre, home content, ads and app update.
 */
final class Services {

    private Services() {
    }

    /** A LefuTMsgParser reply of the wallet (vas): resultCode 0 = done, 1 = refused with resultMsg. */
    private static Map<String, Object> vas(String code, String msg, Object value) {
        return Util.obj("resultCode", code, "resultMsg", msg, "resultValue", value);
    }

    private static Map<String, Object> fund(String result, String reason) {
        return Util.obj("result", result, "reason", reason);
    }

    /** Records of a merchant as a page (page 1 = newest page, size 10). */
    private static List<Store.Record> page(Http.Call c, Store.Merchant m, String kind, String pageParam) {
        List<Store.Record> all = c.store.recordsOf(m.customerNo, kind);
        int page = c.p(pageParam).matches("[0-9]+") ? Math.max(1, Integer.parseInt(c.p(pageParam))) : 1;
        int size = Trades.size(c);
        return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
    }

    static void routes(Http http) {
        wallet(http);
        fastPay(http);
        transfer(http);
        fund(http);
        credit(http);
        messages(http);
        content(http);
    }

    private static void wallet(Http http) {
        http.on("~/vas/validatebycustomerno", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return m == null ? vas("1", "商户不存在", "") : vas("0", "", m.vasOpen ? "Y" : "N");
            }
        });
        http.on("~/vas/openvasforapp", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (!c.p("phone").matches("1[0-9]{10}")) {
                    return vas("1", "手机号码有误", "");
                }
                m.vasOpen = true;
                return vas("0", "开通成功", "");
            }
        });
        http.on("~/vas/getbalancebycustomerno", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return m.vasOpen ? vas("0", "", Store.yuan(m.wallet)) : vas("1", "未开通", "");
            }
        });
        http.on("~/vas/getprice", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                long par = c.cents("parValue");
                return par <= 0 ? vas("1", "面值有误", "") : vas("0", "", Store.yuan(price(par)));
            }
        });
        http.on("~/vas/recharge", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                long price = price(c.cents("parValue"));
                if (!m.vasOpen) {
                    return vas("1", "未开通", "");
                } else if (price <= 0 || !c.p("phone").matches("1[0-9]{10}")) {
                    return vas("1", "号码或面值有误", "");
                } else if (m.wallet < price) {
                    return vas("1", "余额不足", "");
                }
                m.wallet -= price;
                Store.Record r = c.store.record(m.customerNo, "VAS_PHONE", c.cents("parValue"), "SUCCESS");
                r.fee = price;
                r.data.put("phone", c.p("phone"));
                return vas("0", "充值成功", Store.yuan(m.wallet));
            }
        });
        http.on("~/vas/getphonechargehistory", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Record r : page(c, m, "VAS_PHONE", "page")) {
                    if (c.p("phone").length() == 0 || c.p("phone").equals(r.data.get("phone"))) {
                        list.add(Util.map("createDate", Store.time(r.time, "yyyy-MM-dd HH:mm:ss"), "phone", r.data.get(
                                "phone"), "parValue", Store.yuan(r.amount), "Status", "SUCCESS".equals(r.status) ? "30"
                                : r.status));
                    }
                }
                return vas("0", "", Util.obj("totalNum", String.valueOf(c.store.recordsOf(m.customerNo, "VAS_PHONE")
                        .size()), "totalObject", list));
            }
        });
        http.on("~/vas/getmerchantchargehistory", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Order o : c.store.ordersOf(m.customerNo, "KC")) {
                    list.add(Util.map("createDate", Store.time(o.time, "yyyy-MM-dd HH:mm:ss"), "bankCard", Util.maskPan(
                            o.pan), "amount", Store.yuan(o.amount), "Status", "SUCCESS".equals(o.status) ? "成功"
                            : o.status));
                }
                return vas("0", "", Util.obj("totalNum", String.valueOf(list.size()), "totalObject", list));
            }
        });
        // data plans: the seed's plans of the phone's carrier, paid from the wallet
        http.on("~/vas/getDataPlan", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Map<String, String> carrier = carrier(c.store, c.p("phone"));
                if (carrier == null) {
                    return Util.obj("success", "true", "data", Util.map("resultCode", "01", "resultMsg", "手机号码有误"));
                }
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Map<String, String> plan : c.store.dataPlans) {
                    if (plan.get("supplier").equals(carrier.get("supplier"))) {
                        long par = Util.cents(plan.get("parValue"));
                        list.add(Util.map("type", plan.get("type"), "price", Store.yuan(price(par)), "price_before", Store
                                .yuan(par)));
                    }
                }
                return Util.obj("success", "true", "data", Util.obj("resultCode", "00", "resultMsg", "", "orderNo", String
                        .valueOf(c.store.nextId()), "mobile", c.p("phone"), "showWord", "", "supplier", carrier.get(
                                "supplier"), "list", list));
            }
        });
        http.on("~/vas/rechargeData", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Map<String, String> carrier = carrier(c.store, c.p("phone"));
                long price = 0;
                for (Map<String, String> plan : c.store.dataPlans) {
                    if (carrier != null && plan.get("supplier").equals(carrier.get("supplier")) && plan.get("type")
                            .equals(c.p("parValue"))) {
                        price = price(Util.cents(plan.get("parValue")));
                    }
                }
                if (price <= 0 || m.wallet < price) {
                    return Util.map("success", "false", "reason", "余额不足");
                }
                m.wallet -= price;
                Store.Record r = c.store.record(m.customerNo, "VAS_DATA", price, "SUCCESS");
                r.data.put("phone", c.p("phone"));
                r.data.put("orderNo", c.p("orderNo"));
                r.data.put("parValue", c.p("parValue"));
                for (String k : new String[] { "supplier", "provinceId", "provinceName" }) {
                    r.data.put(k, carrier.get(k));
                }
                return Util.map("success", "true");
            }
        });
        http.on("~/vas/getPhoneDataPlanHistory", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Store.Record r : page(c, m, "VAS_DATA", "page")) {
                    if (c.p("phone").length() == 0 || c.p("phone").equals(r.data.get("phone"))) {
                        rows.add(Util.obj("id", String.valueOf(r.id), "orderNo", r.data.get("orderNo"), "phone", r.data
                                .get("phone"), "parValue", r.data.get("parValue"), "cost", Store.yuan(r.amount), "sales",
                                Store.yuan(r.amount), "status", r.status, "createTime", r.time, "completedTime", Store.time(
                                        r.time, "yyyy-MM-dd HH:mm:ss"), "merchantId", m.customerNo, "respCode", "00",
                                "flowType", r.data.get("parValue"), "provinceId", r.data.get("provinceId"), "provinceName",
                                r.data.get("provinceName"), "supplier", r.data.get("supplier")));
                    }
                }
                return Util.obj("success", "true", "data", Util.obj("rows", rows));
            }
        });
    }

    /** The seed's carrier (supplier, province) of a phone number, by the number's prefix; null when none. */
    private static Map<String, String> carrier(Store store, String phone) {
        for (Map<String, String> carrier : store.carriers) {
            for (String prefix : carrier.get("prefixes").split(",")) {
                if (phone.matches("1[0-9]{10}") && phone.startsWith(prefix)) {
                    return carrier;
                }
            }
        }
        return null;
    }

    /** Phone and data top-ups from the wallet cost 99.5 % of their face value. */
    private static long price(long par) {
        return par * 995 / 1000;
    }

    private static void fastPay(Http http) {
        http.on("~/fastPay/isOpenFastPay", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return Util.map("result", m == null ? "unSupport" : m.fastPayOpen ? "open" : "noOpen");
            }
        });
        http.on("~/fastPay/openFastPay", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                c.merchant().fastPayOpen = true;
                return Util.map("result", "00");
            }
        });
        http.on("~/fastPay/queryCardByPhone", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Map<String, Map<String, String>> cards = new LinkedHashMap<String, Map<String, String>>();
                for (Store.Record r : c.store.recordsOf(c.merchant().customerNo, "FASTPAY")) {
                    if (c.p("phone").equals(r.data.get("payerMobNo")) && !"DELETED".equals(r.data.get("card"))) {
                        cards.put(r.data.get("bankCardNo"), Util.map("certNo", r.data.get("certNo"), "CVN2", r.data.get(
                                "CVN2"), "bankCardNo", r.data.get("bankCardNo"), "expireMonth", r.data.get("expireMonth"),
                                "expireYear", r.data.get("expireYear"), "payerName", r.data.get("payerName"), "bankCode",
                                Util.bank(c.store, r.data.get("bankCardNo")).get("bankCode")));
                    }
                }
                return Util.obj("cardList", new ArrayList<Map<String, String>>(cards.values()));
            }
        });
        http.on("~/fastPay/checkBankMessage", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Map<String, String> b = Util.bank(c.store, c.p("bankCardNo"));
                if (b.get("bankCode").length() == 0) {
                    return Util.map("errCode", "14", "errMsg", "不支持该银行卡");
                }
                return Util.map("bankCode", b.get("bankCode"), "bankName", b.get("bankName"));
            }
        });
        http.on("~/fastPay/deleteFastPayCard", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                for (Store.Record r : c.store.recordsOf(c.merchant().customerNo, "FASTPAY")) {
                    if (c.p("bankCardNo").equals(r.data.get("bankCardNo"))) {
                        r.data.put("card", "DELETED");
                    }
                }
                return Util.map("result", "SUCCESS");
            }
        });
        http.on("~/fastPay/fastPayPlaceOrder", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Card card = c.store.card(c.p("bankCardNo"));
                long amount = c.cents("amount");
                if (card == null || !c.p("payerName").equals(card.holder) || !c.p("certNo").equalsIgnoreCase(card.idNo)) {
                    return Util.map("handlerResult", "FAILED", "responseMsg", "持卡人信息不符", "errorMsg", "持卡人信息不符");
                } else if (amount <= 0) {
                    return Util.map("handlerResult", "FAILED", "responseMsg", "金额有误", "errorMsg", "金额有误");
                }
                Store.Record r = c.store.record(m.customerNo, "FASTPAY", amount, "WAIT");
                r.data.putAll(c.params);
                r.data.put("outOrderId", String.valueOf(r.id));
                c.store.sendSms(c.p("payerMobNo"));
                return Util.map("handlerResult", "SUCCESS", "outOrderId", String.valueOf(r.id), "tradeOrderCode", "F"
                        + r.id, "responseMsg", "验证码已发送", "errorMsg", "");
            }
        });
        http.on("~/fastPay/fastPay", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Record r = c.p("outOrderId").matches("[0-9]+") ? c.store.record(Long.parseLong(c.p("outOrderId")))
                        : null;
                if (r == null || !"FASTPAY".equals(r.kind) || !"WAIT".equals(r.status)) {
                    return Util.map("handlerResult", "FAILED", "responseMsg", "订单不存在", "errorMsg", "订单不存在");
                } else if (!c.store.checkSms(r.data.get("payerMobNo"), c.p("verifyCode"))) {
                    return Util.map("handlerResult", "FAILED", "responseMsg", "验证码错误", "errorMsg", "验证码错误");
                }
                Store.Card card = c.store.card(r.data.get("bankCardNo"));
                if (card.balance < r.amount) {
                    r.status = "FAIL";
                    return Util.map("handlerResult", "FAILED", "responseMsg", "余额不足", "errorMsg", "余额不足");
                }
                card.balance -= r.amount;
                r.fee = r.amount * Math.round(Double.parseDouble(m.feeRate) * 100) / 10000;
                m.cash += r.amount - r.fee;
                r.status = "SUCCESS";
                return Util.map("handlerResult", "SUCCESS", "responseMsg", "支付成功", "errorMsg", "");
            }
        });
        http.on("~/fastPay/fastPayOrderQuery", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Record r : page(c, c.merchant(), "FASTPAY", "page")) {
                    list.add(Util.map("amount", Store.yuan(r.amount), "bankCardNo", Util.maskPan(r.data.get("bankCardNo")),
                            "createTime", Store.time(r.time, "yyyy-MM-dd HH:mm:ss"), "status", r.status));
                }
                return Util.obj("page", c.p("page"), "orderList", list);
            }
        });
    }

    private static void transfer(Http http) {
        http.on("~/findBankName", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                String name = Util.bank(c.store, c.p("receiverBankCard")).get("bankName");
                return name.length() == 0 ? Util.map("errCode", "14", "errMsg", "无法识别的卡号") : Util.map(
                        "receiverBankName", name);
            }
        });
        http.on("~/getListByStr", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Map<String, Map<String, String>> found = new LinkedHashMap<String, Map<String, String>>();
                for (Store.Record r : c.store.recordsOf(c.merchant().customerNo, "TRANSFER")) {
                    String card = r.data.get("receiverBankCard");
                    if (card.startsWith(c.p("receiverBankCard"))) {
                        found.put(card, Util.map("receiverName", r.data.get("receiverName"), "receiverBankCard", card));
                    }
                }
                return Util.obj("resultCode", "0", "totalNum", String.valueOf(found.size()), "totalObject",
                        new ArrayList<Map<String, String>>(found.values()));
            }
        });
        http.on("~/transferMoney", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Card payer = c.store.card(c.p("payerBankCard"));
                long amount = c.p("amount").matches("[0-9]+") ? Long.parseLong(c.p("amount")) : 0;
                // the fee comes in cents, as the app scales it (new BigDecimal of a double: "200", "247.00000000000003")
                long fee = c.p("commissionCharge").matches("[0-9]+(\\.[0-9]*)?") ? new java.math.BigDecimal(c.p(
                        "commissionCharge")).setScale(0, java.math.RoundingMode.HALF_UP).longValue() : 0;
                if (m == null || payer == null || amount <= 0) {
                    return Util.map("resultCode", "1", "resultMsg", "付款卡或金额有误");
                }
                String block = c.p("payerPassword");
                if (block.length() == 16) {
                    Store.Device d = c.store.terminal(c.p("terminalNo"));
                    String key = "0".equals(c.p("posType")) ? c.p("uuid") + c.p("misc").substring(Math.max(0, c.p(
                            "misc").length() - 4)) + "FFFF" : d == null ? null : d.pik;
                    if (key == null || !payer.pin.equals(Keys.pin(key, block, payer.pan))) {
                        return Util.map("resultCode", "1", "resultMsg", "密码错误");
                    }
                }
                if (payer.balance < amount + fee) {
                    return Util.map("resultCode", "1", "resultMsg", "余额不足");
                }
                payer.balance -= amount + fee;
                Store.Card receiver = c.store.card(c.p("receiverBankCard"));
                if (receiver != null) {
                    receiver.balance += amount;
                }
                Store.Record r = c.store.record(m.customerNo, "TRANSFER", amount, "SUCCESS");
                r.fee = fee;
                r.data.put("payerBankCard", payer.pan);
                r.data.put("receiverBankCard", c.p("receiverBankCard"));
                r.data.put("receiverName", c.p("receiverName"));
                return Util.map("resultCode", "0", "resultMsg", "转账成功");
            }
        });
        http.on("~/transferHistory", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Record r : page(c, m, "TRANSFER", "pageNo")) {
                    list.add(Util.map("amount", Store.yuan(r.amount), "result", "SUCCESS".equals(r.status) ? "0000"
                            : r.status, "payerBankcardNo", Util.maskPan(r.data
                            .get("payerBankCard")), "receiverBankcardNo", Util.maskPan(r.data.get("receiverBankCard")),
                            "time", Store.time(r.time, "yyyy-MM-dd HH:mm:ss")));
                }
                int total = c.store.recordsOf(m.customerNo, "TRANSFER").size();
                return Util.obj("resultCode", total == 0 ? "ZZCS" : "ZZ00", "totalNum", String.valueOf(total),
                        "totalObject", list);
            }
        });
    }

    private static final String DAY = "yyyy-MM-dd";

    /**
     * The savings fund's daily income (a time of the day -> cents), oldest first: from the day of the first purchase up
     * to yesterday each day earns on what was held at its end, at the seed's annual rate (fundProduct.annualRate, %)
     * over 365 days; the first income shows the day after the purchase (earningsTime).
     */
    private static Map<Long, Long> income(Store store, Store.Merchant m) {
        Map<Long, Long> income = new LinkedHashMap<Long, Long>();
        List<Store.Record> moves = store.recordsOf(m.customerNo, "FUND_BUY");
        long t = moves.isEmpty() ? System.currentTimeMillis() : moves.get(moves.size() - 1).time;
        moves.addAll(store.recordsOf(m.customerNo, "FUND_SELL"));
        long rate = Util.cents(store.fundProduct.get("annualRate")); // in hundredths of a per cent
        String today = Store.time(System.currentTimeMillis(), DAY);
        for (String day = Store.time(t, DAY); day.compareTo(today) < 0; t += 86400000L, day = Store.time(t, DAY)) {
            long held = 0;
            for (Store.Record r : moves) {
                if ("SUCCESS".equals(r.status) && Store.time(r.time, DAY).compareTo(day) <= 0) {
                    held += "FUND_BUY".equals(r.kind) ? r.amount : -r.amount;
                }
            }
            income.put(t, held * rate / (10000 * 365));
        }
        return income;
    }

    private static void fund(Http http) {
        http.on("~/fund/getcustomerinfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (!m.fundOpen) {
                    return Util.map("errCode", "123", "errMsg", "未开通");
                }
                long total = 0, yesterday = 0, week = 0, month = 0, now = System.currentTimeMillis();
                for (Map.Entry<Long, Long> day : income(c.store, m).entrySet()) {
                    total += day.getValue();
                    yesterday += Store.time(day.getKey(), DAY).equals(Store.time(now - 86400000L, DAY)) ? day.getValue()
                            : 0;
                    week += Store.time(day.getKey(), "YYYYww").equals(Store.time(now, "YYYYww")) ? day.getValue() : 0;
                    month += Store.time(day.getKey(), "yyyyMM").equals(Store.time(now, "yyyyMM")) ? day.getValue() : 0;
                }
                // a day's income of 10,000.00 (yuan, four decimals): the rate in hundredths of a per cent over 365
                String tenThousand = String.format(java.util.Locale.ROOT, "%.4f", Util.cents(c.store.fundProduct.get(
                        "annualRate")) / 365.0);
                return Util.map("totalAmount", Store.yuan(m.fund), "totalInterest", Store.yuan(total), "yestodayInterest",
                        Store.yuan(yesterday), "tenThousandToday", tenThousand, "incomeThisWeek", Store.yuan(week),
                        "incomeThisMonth", Store.yuan(month),
                        "availableTransitBalance", Store.yuan(m.cash), "investAmount", Store.yuan(m.fund),
                        "earningsTime", Store.time(System.currentTimeMillis() + 86400000L, "yyyy-MM-dd"), "autoStatus",
                        m.fundAuto ? "ON" : "OFF");
            }
        });
        http.on("~/fund/open", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                c.merchant().fundOpen = true;
                return fund("SUCCESS", "");
            }
        });
        http.on("~/fund/getautobuy", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                return Util.map("result", "SUCCESS", "autoStatus", c.merchant().fundAuto ? "ON" : "OFF", "reason", "");
            }
        });
        http.on("~/fund/setautobuy", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                m.fundAuto = "ON".equals(c.p("autoStatus"));
                return Util.map("result", "SUCCESS", "autoStatus", m.fundAuto ? "ON" : "OFF", "reason", "");
            }
        });
        http.on("~/fund/getbuyinfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                return Util.map("availableTransitBalance", Store.yuan(c.merchant().cash), "earningsTime", Store.time(System
                        .currentTimeMillis() + 86400000L, "yyyy-MM-dd"));
            }
        });
        http.on("~/fund/getsellinfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                return Util.map("accountTime", Store.time(System.currentTimeMillis(), "yyyy-MM-dd"), "investAmount", Store
                        .yuan(c.merchant().fund));
            }
        });
        http.on("~/fund/tobuy", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                long amount = c.cents("buyAmount");
                if (!m.fundOpen) {
                    return fund("ERROR", "未开通");
                } else if (amount <= 0 || amount > m.cash) {
                    return fund("ERROR", "可用余额不足");
                }
                m.cash -= amount;
                m.fund += amount;
                c.store.record(m.customerNo, "FUND_BUY", amount, "SUCCESS");
                return fund("SUCCESS", "");
            }
        });
        http.on("~/fund/tosell", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                long amount = c.cents("sellAmount");
                if (amount <= 0 || amount > m.fund) {
                    return fund("ERROR", "转出金额超过可转出金额");
                }
                m.fund -= amount;
                m.cash += amount;
                c.store.record(m.customerNo, "FUND_SELL", amount, "SUCCESS");
                return fund("SUCCESS", "");
            }
        });
        http.on("~/fund/cancelorder", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Record r = c.p("orderCode").matches("[0-9]+") ? c.store.record(Long.parseLong(c.p("orderCode")))
                        : null;
                if (r == null || !"FUND_BUY".equals(r.kind) || !"SUCCESS".equals(r.status) || r.amount > m.fund) {
                    return fund("ERROR", "订单不可撤销");
                }
                r.status = "REVOKED";
                r.data.put("revokeReason", c.p("revokeReason"));
                m.fund -= r.amount;
                m.cash += r.amount;
                return fund("SUCCESS", "");
            }
        });
        http.on("~/fund/getincomelist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Record r : c.store.recordsOf(c.merchant().customerNo, "FUND_BUY")) {
                    list.add(Util.map("orderCode", String.valueOf(r.id), "createTime", Store.time(r.time,
                            "yyyy-MM-dd HH:mm:ss"), "amount", Store.yuan(r.amount), "allowCancel", "SUCCESS".equals(
                                    r.status) ? "Y" : "N", "orderStatus", r.status));
                }
                return Util.obj("incomeList", list);
            }
        });
        http.on("~/fund/getselllist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Record r : c.store.recordsOf(c.merchant().customerNo, "FUND_SELL")) {
                    list.add(Util.map("amount", Store.yuan(r.amount), "createTime", Store.time(r.time,
                            "yyyy-MM-dd HH:mm:ss"), "orderCode", String.valueOf(r.id), "orderStatus", r.status));
                }
                return Util.obj("sellList", list);
            }
        });
        http.on("~/fund/userprofitlist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                // newest first, a page of length days from startDate (the last day shown) on
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Map.Entry<Long, Long> day : income(c.store, c.merchant()).entrySet()) {
                    String date = Store.time(day.getKey(), DAY);
                    if (c.p("startDate").length() == 0 || date.compareTo(c.p("startDate")) <= 0) {
                        list.add(0, Util.map("incomeAmount", Store.yuan(day.getValue()), "incomeDate", date));
                    }
                }
                return Util.obj("userprofitlist", list.subList(0, Math.min(list.size(), Trades.size(c))));
            }
        });
        // quota package (fee-free amount), bought by card over the 28005 channel
        http.on("/fp-app/lsyorder/buyLSYOrder", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.store.merchant(c.p("businessNo"));
                String md5 = Util.md5(c.p("businessNo") + c.p("transactionTime") + "BUYLSYORDER");
                if (m == null || !md5.equalsIgnoreCase(c.p("md5"))) {
                    return Util.map("code", "0001", "msg", "签名错误");
                }
                Store.Record r = c.store.record(m.customerNo, "LSY", c.cents("amount"), "WAIT");
                r.data.put("orderNo", "L" + r.id);
                r.data.put("feeAmount", c.p("feeAmount"));
                r.data.put("cycle", c.p("cycle"));
                return Util.obj("code", "0000", "msg", "", "content", Util.map("orderNo", "L" + r.id));
            }
        });
        http.on("~/lsycustomerorder/lsyCustomerInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                long fee = 0;
                for (Store.Record r : c.store.recordsOf(m.customerNo, "LSY")) {
                    fee += "SUCCESS".equals(r.status) ? Util.cents(r.data.get("feeAmount")) : 0;
                }
                return fee == 0 ? Util.map("code", "01", "content", "") : Util.obj("code", "00", "content", Util.map(
                        "feeAmount", Store.yuan(fee)));
            }
        });
        http.on("~/plug/getUserToken", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Record r = c.store.record(m.customerNo, "TOKEN", 0, "SUCCESS");
                r.data.put("token", Keys.random(16));
                return Util.map("token", r.data.get("token"), "code", "00", "customerNo", m.customerNo);
            }
        });
        http.on("/fp-plug/user/isAuth", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Merchant m = c.store.merchant(c.p("u"));
                return m != null && "PASS".equals(m.status) ? "1" : "0";
            }
        });
    }

    /** Card authentication (T+0 limit): resultCode = the merchant's progress, as Tools.T0SkipProcess reads it. */
    private static void credit(Http http) {
        http.on("~/getCurrentProcess", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                // the kind of the merchant's bound reader: every reader the app binds is a small (mobile) POS; with
                // none bound the merchant has no card authentication (an empty posType)
                String posType = c.store.devicesOf(m.customerNo).isEmpty() ? "" : "SMALL";
                return Util.map("code", "00", "msg", "", "resultCode", m.creditProcess, "posType", posType, "hasProduct",
                        "02".equals(m.creditProcess) || "05".equals(m.creditProcess) ? "Y" : "N");
            }
        });
        http.on("~/validCreditBig", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                return Util.map("code", "00", "msg", "", "resultCode", c.merchant().creditProcess);
            }
        });
        http.on("~/getBaseInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> banks = new ArrayList<Map<String, String>>();
                for (Map<String, String> b : c.store.banks) {
                    banks.add(Util.map("bankCode", b.get("bankCode"), "bankName", b.get("bankName")));
                }
                return Util.obj("code", "00", "msg", "", "customerName", m.legalPerson, "expectProName", "T+0",
                        "availableAmount", Store.yuan(m.singleLimit), "posType", "SMALL", "amount0", Store.yuan(
                                m.singleLimit), "amount1", Store.yuan(m.singleLimit * 2), "amount2", Store.yuan(
                                m.singleLimit * 4), "cardNo", "", "supportbank", banks);
            }
        });
        http.on("~/validCreditAndBank", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Card card = c.store.card(c.p("cardNo"));
                String code = card == null ? "01" : "CREDIT".equals(card.kind) ? "00" : "02";
                // the swipe screens send the card number alone (no login key, no merchant)
                if ("00".equals(code) && m != null && "00".equals(m.creditProcess)) {
                    m.creditProcess = "01";
                }
                return Util.map("code", "00", "msg", "", "resultCode", code);
            }
        });
        http.on("~/getCustomerInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Card card = c.store.card(c.p("cardNo"));
                if (card == null) {
                    return Util.map("code", "01", "msg", "卡片信息不存在");
                }
                return Util.map("code", "00", "msg", "", "customerName", card.holder, "identityCard", card.idNo,
                        "bankCode", card.bankCode);
            }
        });
        http.on("~/sendValidNum", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                if (!c.p("phone").matches("1[0-9]{10}")) {
                    return Util.map("returnKey", "FALSE", "returnMsg", "手机号码有误");
                }
                c.store.sendSms(c.p("phone"));
                return Util.map("returnKey", "TRUE", "returnMsg", "");
            }
        });
        http.on("~/validVirtualOperator", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                // numbers of the virtual operators (170, 171) cannot receive the check code
                return Util.map("code", "00", "msg", "", "resultCode", c.p("phone").matches("17[01][0-9]{8}") ? "01" : "00");
            }
        });
        http.on("~/validCredit", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Store.Card card = c.store.card(c.p("cardNo"));
                if (!c.store.checkSms(c.p("phone"), c.p("code"))) {
                    return Util.map("code", "01", "msg", "验证码错误");
                }
                if (card == null || !"CREDIT".equals(card.kind)) {
                    m.creditProcess = "06";
                } else if (!c.p("customerName").equals(card.holder) || !c.p("identityCard").equalsIgnoreCase(card.idNo)) {
                    m.creditProcess = "07";
                } else {
                    // a chip card (tag 2) proves the chip only, a stripe card the swipe and chip
                    m.creditProcess = "2".equals(c.p("tag")) ? "05" : "02";
                    m.singleLimit *= 4;
                }
                return Util.map("code", "00", "msg", "", "resultCode", m.creditProcess);
            }
        });
    }

    /** Message centre replies: code 0000, content = the payload. */
    private static Map<String, Object> mc(Object content) {
        return Util.obj("code", "0000", "msg", "", "content", content);
    }

    private static boolean mine(Store.Message msg, String userNo) {
        return msg.userNo == null || msg.userNo.length() == 0 || msg.userNo.equals(userNo);
    }

    private static void messages(Http http) {
        http.on("~/mc/register", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Operator o = c.session();
                if (o != null) {
                    o.pushId = c.p("push_id");
                }
                return mc("");
            }
        });
        http.on("~/mc/unregister", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Operator o = c.session();
                if (o != null) {
                    o.pushId = null;
                }
                return mc("");
            }
        });
        http.on("~/mc/countUnread", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                int n = 0;
                for (Store.Message m : c.store.messages) {
                    n += mine(m, c.p("user_no")) && !m.read && (c.p("msg_group").length() == 0 || c.p("msg_group").equals(
                            m.msgGroup)) ? 1 : 0;
                }
                return mc(String.valueOf(n));
            }
        });
        http.on("~/mc/queryMsgs", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                long begin = c.p("begin_msg_id").matches("[0-9]+") ? Long.parseLong(c.p("begin_msg_id")) : 0;
                for (Store.Message m : c.store.messages) {
                    if (mine(m, c.p("user_no")) && m.msgGroup.equals(c.p("msg_group")) && m.id > begin) {
                        list.add(0, Util.obj("id", m.id, "userNo", m.userNo, "contentTxt", m.contentTxt, "title", m.title,
                                "summary", m.summary, "sendTime", Store.time(m.sendTime, "yyyy-MM-dd HH:mm:ss"),
                                "msgGroup", m.msgGroup, "announceId", 0, "createTime", Store.time(m.sendTime,
                                        "yyyy-MM-dd HH:mm:ss"), "url", m.url, "userRead", m.read ? 1 : 0));
                    }
                }
                return mc(list);
            }
        });
        Http.Route read = new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                // readGroup marks a group read and answers each group's unread count; readMsg one message
                boolean one = c.path.endsWith("readMsg");
                Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
                for (Store.Message m : c.store.messages) {
                    if (!mine(m, c.p("user_no"))) {
                        continue;
                    }
                    if (one ? String.valueOf(m.id).equals(c.p("msg_id")) : m.msgGroup.equals(c.p("msg_group"))) {
                        m.read = true;
                    }
                    Map<String, String> g = groups.get(m.msgGroup);
                    if (g == null) {
                        g = Util.map("msgGroup", m.msgGroup, "num", "0", "dateTime", "");
                        groups.put(m.msgGroup, g);
                    }
                    g.put("num", String.valueOf(Integer.parseInt(g.get("num")) + (m.read ? 0 : 1)));
                    g.put("dateTime", Store.time(m.sendTime, "yyyy-MM-dd HH:mm:ss"));
                }
                return mc(new ArrayList<Map<String, String>>(groups.values()));
            }
        };
        http.on("~/mc/readGroup", read);
        http.on("~/mc/readMsg", read);
        http.on("~/mc/emptyMsgs", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Store.Message> keep = new ArrayList<Store.Message>();
                for (Store.Message m : c.store.messages) {
                    if (!(c.p("user_no").equals(m.userNo) && m.msgGroup.equals(c.p("msg_group")))) {
                        keep.add(m);
                    }
                }
                c.store.messages = keep;
                return mc("");
            }
        });
    }

    private static void content(Http http) {
        http.on("~/user/getindexinfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                long all = 0, unsettled = 0, total = 0;
                int n = 0;
                String today = Store.time(System.currentTimeMillis(), "yyyyMMdd");
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Order o : Trades.collections(c.store, m)) {
                    if ("SUCCESS".equals(o.status)) {
                        total += o.amount;
                        unsettled += o.settled ? 0 : o.amount;
                        if (today.equals(Store.time(o.time, "yyyyMMdd"))) {
                            all += o.amount;
                            n++;
                        }
                    }
                    if (list.size() < 5) {
                        list.add(Util.map("orderAmount", Store.yuan(o.amount), "createTime", Store.time(o.time,
                                "yyyy-MM-dd HH:mm:ss"), "status", Util.status(o)));
                    }
                }
                long lsyFee = 0;
                for (Store.Record r : c.store.recordsOf(m.customerNo, "LSY")) {
                    lsyFee += "SUCCESS".equals(r.status) ? Util.cents(r.data.get("feeAmount")) : 0;
                }
                return Util.obj("customerShortName", m.shortName, "customerNo", m.customerNo, "unsettledAmount", Store
                        .yuan(unsettled), "transAmount", Store.yuan(all), "transNum", String.valueOf(n), "settleInfo",
                        "T+1", "settleDate", Store.time(System.currentTimeMillis() + 86400000L, "yyyy-MM-dd"),
                        "totalAmount", Store.yuan(total), "lsyFeeAmount", Store.yuan(lsyFee), "orderList", list);
            }
        });
        http.on("~/notice/getbulletinlist", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                return Util.obj("bulletinList", c.store.bulletins);
            }
        });
        http.on("~/notice/getbulletininfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                for (Map<String, String> b : c.store.bulletins) {
                    if (b.get("bulletinId").equals(c.p("bulletinId", "id")) || c.p("bulletinId", "id").length() == 0) {
                        return "<html><body><h3>" + b.get("title") + "</h3><p>" + b.get("content") + "</p></body></html>";
                    }
                }
                return "<html><body></body></html>";
            }
        });
        http.on("~/article/articleList", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Map<String, String> a : c.store.articles) {
                    list.add(Util.map("id", a.get("id"), "title", a.get("title"), "summary", a.get("content"), "thumbUrl",
                            a.get("url")));
                }
                return Util.obj("success", "true", "object", list);
            }
        });
        http.on("~/article/articleInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                for (Map<String, String> a : c.store.articles) {
                    if (a.get("id").equals(c.p("id"))) {
                        return "<html><body><h3>" + a.get("title") + "</h3><p>" + a.get("content") + "</p></body></html>";
                    }
                }
                return "";
            }
        });
        http.on("~/article/articleShareInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                for (Map<String, String> a : c.store.articles) {
                    if (a.get("id").equals(c.p("id"))) {
                        return Util.obj("success", "true", "object", Util.map("title", a.get("title"), "summary", a.get(
                                "content"), "shareUrl", a.get("url"), "thumbUrl", a.get("url")));
                    }
                }
                return Util.map("success", "false", "reason", "文章不存在");
            }
        });
        http.on("/a", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Map<String, String> b : c.store.banners) {
                    List<String> pm = new ArrayList<String>();
                    pm.add(b.get("pm"));
                    list.add(Util.obj("cm", b.get("cm"), "pm", pm, "token", Keys.random(4), "url", b.get("url")));
                }
                return list;
            }
        });
        http.on("/a/pm/", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                for (Map<String, String> b : c.store.banners) {
                    if (b.get("pm").endsWith(c.path)) {
                        // an impression of the banner: a call of its pm address
                        b.put("shown", String.valueOf(Integer.parseInt(b.getOrDefault("shown", "0")) + 1));
                        return Util.map("success", "true");
                    }
                }
                return Util.map("success", "false", "reason", "广告不存在");
            }
        });
        http.on("~/res/update", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Map<String, String> app = c.store.app;
                // an update is offered when the store holds a newer version and where to fetch it
                boolean newer = newer(app.get("appVer"), c.p("appVer")) && app.get("appUrl").length() > 0;
                boolean page = newer(app.get("pageVer"), c.p("pageVer")) && app.get("pageUrl").length() > 0;
                String type = newer ? "Y".equals(app.get("force")) ? "F" : "O" : "N";
                String key = c.p("key").length() == 0 ? "" : ISO8583Utile.getXorString(ISO8583Utile.hexStringToByte(c.p(
                        "key")));
                return Util.map("success", "true", "appUpdateType", type, "appUpdateURL", newer ? app.get("appUrl") : "",
                        "appMD5", newer ? app.get("appMd5") : "", "appNewVer", app.get("appVer"), "appUpdateContent",
                        newer ? app.get("appContent") : "", "pageVer", page ? app.get("pageVer") : c.p("pageVer"),
                        "pageURL", page ? app.get("pageUrl") : "", "pageMD5", page ? app.get("pageMd5") : "", "key", key);
            }
        });
        http.on("~/res/page", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                // the page package the store holds (app "page", hex), where a pageUrl may point
                return ISO8583Utile.hexStringToByte(c.store.app.get("page"));
            }
        });
        http.on("~/cloudBill/info", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (m == null || !"PASS".equals(m.status)) {
                    return Util.map("resultCode", "95", "resultMsg", "商户未认证");
                }
                return Util.obj("resultCode", "00", "resultMsg", "", "data", Util.map("customerNo", m.customerNo,
                        "customerName", m.fullName, "taxNo", m.idNo));
            }
        });
    }

    /** True when version a (dotted numbers) is newer than b. */
    static boolean newer(String a, String b) {
        if (a == null || a.length() == 0) {
            return false;
        }
        String[] x = a.split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("[0-9]+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("[0-9]+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }
}
