package stubs.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement server (stubs/): HTTP routes of the account jobs (login, logout, merchant lookup, registration, KYC,
 * password reset, user name recovery, profile).
 */
final class Accounts {

    private Accounts() {
    }

    static void routes(Http http) {
        http.on("/mobilelr/login.json", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Store.Operator> ops = c.store.operators(c.p("username"));
                Store.Operator op = null;
                for (Store.Operator o : ops) {
                    if (c.p("customerNo").length() == 0 || c.p("customerNo").equals(o.customerNo)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    return Util.map("resultCode", "01", "resultMsg", "用户不存在");
                }
                if (!passwordRight(op, c.p("password"))) {
                    return Util.map("resultCode", "02", "resultMsg", "用户名或密码错误");
                }
                Util.issueKeys(op);
                Store.Merchant m = c.store.merchant(op.customerNo);
                return Util.map("resultCode", "00", "resultMsg", "登录成功", "success", "true", "cn",
                        op.customerNo == null ? "" : op.customerNo, "oc", op.operatorCode, "ot", op.type, "mk", op.mk,
                        "llk", op.llk, "ilk", op.ilk, "pk", op.pk, "creditQualificationStatus",
                        m != null && "PASS".equals(m.status) ? "1" : "0");
            }
        });
        http.on("/mobilelr/logout.json", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Operator o = c.session();
                if (o != null) {
                    o.mk = o.llk = o.ilk = o.pk = null;
                }
                return Util.map("msg", "SUCCESS");
            }
        });
        http.on("~/getCustomerByUsername", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Map<String, Object> r = new LinkedHashMap<String, Object>();
                for (Store.Operator o : c.store.operators(c.p("username"))) {
                    Store.Merchant m = c.store.merchant(o.customerNo);
                    if (m != null) {
                        List<Store.Device> devices = c.store.devicesOf(m.customerNo);
                        r.put(m.customerNo, Util.map("ptl", devices.isEmpty() ? "" : devices.get(0).type, "bf",
                                devices.isEmpty() ? "N" : "Y", "fullName", m.fullName, "shno", m.shopCode, "mcc", m.mcc));
                    }
                }
                return r;
            }
        });
        http.on("~/findCustomerByUsername", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                for (Store.Operator o : c.store.operators(c.p("username"))) {
                    Store.Merchant m = c.store.merchant(o.customerNo);
                    if (m != null) {
                        return Util.map("fullName", m.fullName, "customerNo", m.customerNo);
                    }
                }
                return Util.map("fullName", "", "customerNo", "");
            }
        });
    }

    /** The app sends the password as typed at login and as MD5 hex elsewhere. */
    static boolean passwordRight(Store.Operator o, String given) {
        return o.password.equals(given) || Util.md5(o.password).equalsIgnoreCase(given);
    }
}
