package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
                Map<String, Object> r = new LinkedHashMap<String, Object>();
                r.put("errCode", "00");
                r.put("errMsg", "");
                r.put("posList", list);
                return r;
            }
        });
    }
}
