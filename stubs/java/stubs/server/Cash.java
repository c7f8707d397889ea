package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement server (stubs/): HTTP routes of the money jobs around the card transactions: T+0 withdrawal (zztx),
 * repaid credit cards, card lookup and phone top-up orders.
 */
final class Cash {

    private Cash() {
    }

    /** Withdrawal fee: 0.5 %, at least 2.00. */
    static long withdrawFee(long cents) {
        return Math.max(200, cents * 5 / 1000);
    }

    static void routes(Http http) {
        http.on("~/zztx/selAccountState", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return Util.map("success", "true", "cashAvailable", Store.yuan(m.cash));
            }
        });
        http.on("~/zztx/detailedBalance", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return Util.map("success", "true", "accountAvailableBalance", Store.yuan(m.cash),
                        "merchantProductLimits", Store.yuan(m.singleLimit), "serviceProviderProductLimits", Store.yuan(
                                m.singleLimit), "merchantCardSettlementLimit", Store.yuan(m.singleLimit));
            }
        });
        http.on("~/zztx/queryProductAmount", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                return Util.map("success", "true", "productFee", Store.yuan(withdrawFee(c.cents("amount"))));
            }
        });
        http.on("~/zztx/selfHelpMoney", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                long amount = c.cents("amount");
                long fee = withdrawFee(amount);
                if (amount <= fee) {
                    return Util.map("success", "false", "reason", "提现金额须大于手续费");
                } else if (amount > m.cash) {
                    return Util.map("success", "false", "reason", "可提现金额不足");
                } else if (amount > m.singleLimit) {
                    return Util.map("success", "false", "reason", "超过单笔限额");
                }
                m.cash -= amount;
                Store.Record r = c.store.record(m.customerNo, "WITHDRAW", amount, "SUCCESS");
                r.fee = fee;
                return Util.map("success", "true");
            }
        });
        http.on("~/zztx/queryWithdrawList", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                List<Store.Record> all = c.store.recordsOf(m.customerNo, "WITHDRAW");
                int page = c.p("page").matches("[0-9]+") ? Math.max(1, Integer.parseInt(c.p("page"))) : 1;
                for (int i = (page - 1) * 10; i < all.size() && i < page * 10; i++) {
                    Store.Record r = all.get(i);
                    String time = Store.time(r.time, "yyyy-MM-dd HH:mm:ss");
                    list.add(Util.map("month", Store.time(r.time, "yyyy-MM"), "day", Store.time(r.time, "dd"),
                            "trans_time", time, "trans_amount", Store.yuan(r.amount), "status", r.status, "product_fee",
                            Store.yuan(r.fee), "settled_amount", Store.yuan(r.amount - r.fee), "create_time", time,
                            "complete_time", time, "expect_date", Store.time(r.time, "yyyy-MM-dd"), "cn", m.customerNo,
                            "recordnum", String.valueOf(r.id)));
                }
                return Util.obj("success", "true", "data", list);
            }
        });
        http.on("~/cardbind/list", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                Map<String, Map<String, String>> cards = new LinkedHashMap<String, Map<String, String>>();
                for (Store.Order o : c.store.ordersOf(m.customerNo, "CCPB")) {
                    Store.Card card = c.store.card(o.extra);
                    if (!cards.containsKey(o.extra) && !removed(c.store, m, o)) {
                        cards.put(o.extra, Util.map("bankName", card == null ? "" : card.bankName, "cardNo", o.extra));
                    }
                }
                return Util.obj("success", "true", "data", new ArrayList<Map<String, String>>(cards.values()));
            }
        });
        http.on("~/cardbind/delete", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                c.store.record(m.customerNo, "CARD_UNBIND", 0, "SUCCESS").data.put("pan", c.p("pan"));
                return Util.map("success", "true");
            }
        });
        http.on("~/bankcard/bankCardInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                // the app sends the card number and the business type under each other's names
                String pan = c.p("bankCardNo").matches("[0-9]{12,}") ? c.p("bankCardNo") : c.p("businessType");
                String type = pan.equals(c.p("bankCardNo")) ? c.p("businessType") : c.p("bankCardNo");
                Store.Card card = c.store.card(pan);
                Map<String, String> bank = Util.bank(c.store, pan);
                String result = card == null ? "N" : "CREDIT".equals(card.kind) ? "Y" : "D";
                return Util.map("success", "true", "businessType", type, "busData", result + "|" + bank.get("bankCode")
                        + "|" + bank.get("bankName"));
            }
        });
        http.on("~/recharge/check", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                // msg = phone|amount (yuan); the top-up costs its face value
                String[] p = c.p("msg").split("\\|");
                if (p.length < 2 || !p[0].matches("1[0-9]{10}") || !p[1].matches("[0-9]+(\\.[0-9]+)?")) {
                    return Util.map("success", "F4", "reason", "号码或金额有误");
                }
                Store.Merchant m = c.merchant();
                Store.Record r = c.store.record(m == null ? "" : m.customerNo, "MR", Util.cents(p[1]), "WAIT");
                r.data.put("orderNo", String.valueOf(r.id));
                r.data.put("phone", p[0]);
                return Util.map("success", "true", "externalId", String.valueOf(r.id), "realCharge", Store.yuan(r.amount));
            }
        });
        http.on("~/recharge/order", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                Store.Device d = c.store.terminal(c.p("posCati"));
                for (Store.Order o : c.store.ordersOf(d == null ? "" : d.customerNo, "MR")) {
                    list.add(Util.map("rechargeAmount", Store.yuan(o.amount), "realAmount", Store.yuan(o.amount),
                            "phoneNo", o.extra, "chargeStatus", o.status, "createTime", Store.time(o.time,
                                    "yyyy-MM-dd HH:mm:ss")));
                }
                return Util.obj("success", "true", "data", list);
            }
        });
    }

    private static boolean removed(Store store, Store.Merchant m, Store.Order repaid) {
        for (Store.Record r : store.recordsOf(m.customerNo, "CARD_UNBIND")) {
            if (repaid.extra.equals(r.data.get("pan")) && r.time >= repaid.time) {
                return true;
            }
        }
        return false;
    }
}
