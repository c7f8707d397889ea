package stubs.server;

import java.util.ArrayList;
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
                        Util.credit(m));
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
                        // every bound reader's type, as the app splits them (on ",")
                        List<String> types = new ArrayList<String>();
                        for (Store.Device d : devices) {
                            types.add(d.type);
                        }
                        r.put(m.customerNo, Util.map("ptl", String.join(",", types), "bf",
                                devices.isEmpty() ? "N" : "Y", "fullName", m.fullName, "shno", m.shopCode, "mcc", m.mcc));
                    }
                }
                if (r.isEmpty() && !c.store.operators(c.p("username")).isEmpty()) {
                    // a visitor (registered, no merchant yet) picks the empty customer number
                    r.put("", Util.map("ptl", "", "bf", "N", "fullName", c.p("username"), "shno", "", "mcc", ""));
                }
                return r;
            }
        });
        more(http);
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

    /** A JSONEntity reply: code 0000 and the payload in object. */
    static Map<String, Object> entity(Object object) {
        return Util.obj("code", "0000", "returnCode", "0000", "success", "true", "object", object);
    }

    /** A JSONEntity failure: returnCode and message, which the app shows. */
    static Map<String, Object> refused(String msg) {
        return Util.obj("code", "0001", "msg", msg, "returnCode", "0001", "returnMsg", msg, "success", "false", "reason",
                msg);
    }

    private static Store.Merchant merchantOrEmpty(Http.Call c) throws Http.Expired {
        Store.Merchant m = c.merchant();
        return m == null ? new Store.Merchant() : m;
    }

    /** The merchant a find-user-name or password check key stands for. */
    private static Store.Merchant checked(Http.Call c) {
        for (Store.Record r : c.store.records) {
            if ("CHECK_KEY".equals(r.kind) && r.data.get("key").equals(c.p("checkKey"))) {
                return c.store.merchant(r.customerNo);
            }
        }
        return null;
    }

    private static Map<String, String> findResult(String key, String msg) {
        return Util.map("returnKey", key, "returnMsg", msg);
    }

    private static void kycPhotos(Http.Call c, Store.Merchant m) {
        for (Map.Entry<String, byte[]> f : c.files.entrySet()) {
            m.photos.put(f.getKey(), com.bramelin.mobile.iso8583.utils.ISO8583Utile.bytesToHexString(f.getValue()));
        }
    }

    /** KYC: the merchant's registration data, from a completeCustomerInfo or checkUserInfo form. */
    private static void kyc(Http.Call c, Store.Merchant m) {
        m.shortName = c.p("shopName").length() > 0 ? c.p("shopName") : m.shortName;
        m.fullName = m.fullName == null ? m.shortName : m.fullName;
        m.idNo = c.p("idNo");
        m.accountName = c.p("accountName");
        m.legalPerson = m.accountName;
        m.idCardAddress = c.p("idcardAddress", "idCardAddress");
        m.province = c.p("province");
        m.city = c.p("city");
        m.cityCode = c.p("cityCode");
        m.branchesBank = c.p("branchesBank");
        m.cnapsNo = c.p("cnapsNo");
        m.bankCardNo = c.p("bankCardNo", "bankcardNo");
        m.typeNo = c.p("typeNo");
        m.bankCode = c.p("bankCode");
        m.bankName = Util.bank(c.store, m.bankCardNo).get("bankName");
        kycPhotos(c, m);
        // handed-in data wait for the check, which this server passes at once
        m.status = "PASS";
    }

    static void more(Http http) {
        // registration: SMS code, then the account (a visitor until the merchant data are in)
        Http.Route sendCode = new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                if (!c.p("phone", "tel").matches("1[0-9]{10}")) {
                    return refused("手机号码有误");
                }
                c.store.sendSms(c.p("phone", "tel"));
                return entity(null);
            }
        };
        http.on("~/register/regSendIdencode", sendCode);
        http.on("~/regSendIdencode", sendCode);
        http.on("~/verifycode", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                return Util.map("success", "true", "data", c.store.sendSms(c.p("phone")));
            }
        });
        http.on("~/register/saveUser", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                if (!c.store.operators(c.p("phone")).isEmpty()) {
                    return refused("该手机号已注册");
                } else if (!c.store.checkSms(c.p("phone"), c.p("yzcode"))) {
                    return refused("验证码错误");
                }
                Store.Operator o = new Store.Operator();
                o.username = c.p("phone");
                o.password = c.p("passWord");
                o.operatorCode = String.format("%04d", c.store.nextId() % 10000);
                o.type = "VISITOR";
                c.store.operators.add(o);
                return entity(null);
            }
        });
        http.on("~/register/submitRegister", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                if (!c.store.operators(c.p("phone")).isEmpty()) {
                    return Util.map("success", "false", "reason", "该手机号已注册");
                }
                Store.Operator o = new Store.Operator();
                o.username = c.p("phone");
                o.password = c.p("loginPwd");
                o.operatorCode = String.format("%04d", c.store.nextId() % 10000);
                o.type = "VISITOR";
                c.store.operators.add(o);
                return Util.map("success", "true");
            }
        });
        // KYC of a visitor: the merchant is made from the data, the operator becomes its merchant operator
        Http.Route complete = new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Operator o = c.session();
                if (o == null) {
                    throw new Http.Expired();
                }
                Store.Merchant m = c.store.merchant(o.customerNo);
                if (m == null) {
                    m = new Store.Merchant();
                    m.customerNo = String.valueOf(8880000000L + c.store.nextId());
                    m.shopCode = "898100" + String.format("%09d", c.store.nextId());
                    m.mcc = "9995411";
                    m.phone = o.username;
                    c.store.merchants.add(m);
                    o.customerNo = m.customerNo;
                }
                kyc(c, m);
                return entity(null);
            }
        };
        http.on("~/register/completeCustomerInfo", complete);
        http.on("~/register/reUploadCardImg", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (m == null) {
                    return refused("商户不存在");
                }
                kycPhotos(c, m);
                m.status = "PASS";
                return entity(null);
            }
        });
        http.on("~/register/checkUserInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                // an ID number, bank card or city code is checked for its form only
                if (c.p("idNo").length() > 0 && !c.p("idNo").matches("[0-9]{17}[0-9Xx]")) {
                    return refused("身份证号码有误");
                } else if (c.p("bankCardNo").length() > 0 && !c.p("bankCardNo").matches("[0-9]{12,19}")) {
                    return refused("银行卡号有误");
                }
                return entity(null);
            }
        });
        http.on("~/register/loadUserInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = merchantOrEmpty(c);
                return entity(Util.map("accountName", m.accountName, "idNo", m.idNo));
            }
        });
        http.on("/mobilelr/userInfoSet", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Operator o = c.session();
                Store.Merchant m = o == null ? null : c.store.merchant(o.customerNo);
                if (m == null || !"PASS".equals(m.status)) {
                    return Util.map("resultCode", "0001", "success", "false");
                }
                o.type = "MERCHANT";
                return Util.map("resultCode", "0000", "success", "true", "cn", m.customerNo, "oc", o.operatorCode, "ot",
                        o.type);
            }
        });
        // forgotten password: code to the phone, then the merchants of that phone, then the new password
        http.on("~/getpasswordNext", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                if (!c.store.checkSms(c.p("phone"), c.p("yzcode"))) {
                    return refused("验证码错误");
                }
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Store.Operator o : c.store.operators(c.p("phone"))) {
                    Store.Merchant m = c.store.merchant(o.customerNo);
                    list.add(Util.map("customerNo", o.customerNo, "fullName", m == null ? "" : m.fullName));
                }
                Store.Record r = c.store.record("", "RESET", 0, "WAIT");
                r.data.put("phone", c.p("phone"));
                return entity(list);
            }
        });
        http.on("~/setPassword", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                boolean verified = false;
                for (Store.Record r : c.store.records) {
                    verified |= "RESET".equals(r.kind) && "WAIT".equals(r.status) && c.p("phone").equals(r.data.get(
                            "phone"));
                }
                Store.Merchant m = c.store.merchant(c.p("customerNo"));
                if (!verified || m == null) {
                    return refused("请先验证手机号码");
                } else if (c.p("customerIdentityNo").length() > 0 && !c.p("customerIdentityNo").equalsIgnoreCase(m.idNo)
                        || c.p("bankCardNo").length() > 0 && !c.p("bankCardNo").equals(m.bankCardNo)) {
                    return refused("身份信息不符");
                }
                for (Store.Operator o : c.store.operators(c.p("phone"))) {
                    if (m.customerNo.equals(o.customerNo)) {
                        o.password = c.p("password");
                        for (Store.Record r : c.store.records) {
                            if ("RESET".equals(r.kind) && c.p("phone").equals(r.data.get("phone"))) {
                                r.status = "DONE";
                            }
                        }
                        Map<String, Object> done = entity(null);
                        done.put("returnMsg", "密码设置成功");
                        return done;
                    }
                }
                return refused("用户不存在");
            }
        });
        http.on("~/user/resetpassword", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Operator o = c.session();
                if (o == null) {
                    throw new Http.Expired();
                } else if (!passwordRight(o, c.p("oldPassword"))) {
                    return Util.map("errCode", "03", "errMsg", "原密码错误");
                }
                o.password = c.p("newPassword");
                return Util.map("msg", "SUCCESS");
            }
        });
        // find the user name: the merchant by its owner's data, a code to the new phone, which becomes the user name
        http.on("~/findusernamestep1", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Store.Merchant> found = new ArrayList<Store.Merchant>();
                for (Store.Merchant m : c.store.merchants) {
                    Store.Device d = c.store.device(c.p("posSn"));
                    if (c.p("legalPerson").equals(m.legalPerson) && c.p("customerIdentityNo").equalsIgnoreCase(m.idNo)
                            && c.p("bankAccountNo").equals(m.bankCardNo) && (c.p("customerNo").length() == 0 || c.p(
                                    "customerNo").equals(m.customerNo)) && (c.p("posSn").length() == 0 || d != null
                                    && m.customerNo.equals(d.customerNo))) {
                        found.add(m);
                    }
                }
                if (found.isEmpty()) {
                    return findResult("FALSE", "信息不符");
                } else if (found.size() > 1) {
                    return findResult("MULT", "请输入机具序列号");
                }
                Store.Record r = c.store.record(found.get(0).customerNo, "CHECK_KEY", 0, "WAIT");
                r.data.put("key", Keys.random(8));
                return findResult("TRUE", r.data.get("key"));
            }
        });
        http.on("~/findusernamestep2", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                if (checked(c) == null) {
                    return findResult("FALSE", "请重新验证");
                }
                c.store.sendSms(c.p("tel"));
                return findResult("TRUE", c.p("checkKey"));
            }
        });
        http.on("~/findusernamestep3", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Merchant m = checked(c);
                if (m == null || !c.store.checkSms(c.p("tel"), c.p("code"))) {
                    return findResult("FALSE", "验证码错误");
                }
                for (Store.Operator o : c.store.operators) {
                    if (m.customerNo.equals(o.customerNo)) {
                        o.username = c.p("tel");
                    }
                }
                m.phone = c.p("tel");
                return findResult("TRUE", c.p("tel"));
            }
        });
        http.on("~/findusernamestep4", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Store.Merchant m = checked(c);
                if (m == null) {
                    return findResult("FALSE", "请重新验证");
                }
                for (Store.Operator o : c.store.operators) {
                    if (m.customerNo.equals(o.customerNo)) {
                        o.password = c.p("password");
                    }
                }
                return findResult("TRUE", "");
            }
        });
        // profile
        http.on("~/user/getAccountInfo", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = merchantOrEmpty(c);
                Store.Operator o = c.session();
                return Util.map("returnCode", "0000", "success", "true", "name", m.legalPerson, "phone", o == null ? m.phone
                        : o.username, "certNo", m.idNo, "bankName", m.bankName, "cardNo", Util.maskPan(m.bankCardNo),
                        "issuer", m.bankCode, "isFormal", m.status != null ? "Y" : "N", "power", edition(m));
            }
        });
        http.on("~/user/uploadHeadImg", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (m == null || !c.files.containsKey("headImg")) {
                    return refused("上传失败");
                }
                m.photos.put("headImg", com.bramelin.mobile.iso8583.utils.ISO8583Utile.bytesToHexString(c.files.get(
                        "headImg")));
                return entity(null);
            }
        });
        http.on("~/user/downloadHeadImg", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = merchantOrEmpty(c);
                String img = m.photos.get("headImg");
                return img == null ? new byte[0] : com.bramelin.mobile.iso8583.utils.ISO8583Utile.hexStringToByte(img);
            }
        });
        Http.Route rights = new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = merchantOrEmpty(c);
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                list.add(Util.map("label", "单笔限额", "content", Store.yuan(m.singleLimit), "edition", "BASE",
                        "editionStatus", "Y", "amount", Store.yuan(m.singleLimit)));
                long extra = 0;
                for (Store.Record r : c.store.recordsOf(m.customerNo == null ? "" : m.customerNo, "RAISE_LIMIT")) {
                    extra += r.amount / 2; // each raise doubled the limit to r.amount
                }
                // the senior tier: the limits a card authentication offers (getBaseInfo's amount1 and amount2)
                Map<String, Object> bean = Util.obj("userName", m.legalPerson, "edition", edition(m), "checkStatus",
                        m.status == null ? "IS_CHECK" : m.status, "saleMobile", m.agentPhone, "saleName", "",
                        "baseAmount", Store.yuan(m.singleLimit), "seniorAmount", Store.yuan(m.singleLimit * 2) + ","
                                + Store.yuan(m.singleLimit * 4), "extraAmount", Store.yuan(extra), "noticeMsg", "",
                        "refuseMsg", "NO_PASS".equals(m.status) ? "资料未通过审核" : "", "authenticStatus",
                        "SENIOR".equals(edition(m)) ? "IC_YES" : "IC_NO", "userPowerList", list);
                return entity(bean);
            }
        };
        http.on("~/userWithinPower/myPower", rights);
        http.on("~/userWithinPower/myPowerNew", rights);
        http.on("~/userWithinPower/myCreditQualificationStatus", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = merchantOrEmpty(c);
                return entity(Util.map("creditQualificationStatus", Util.credit(m)));
            }
        });
        http.on("~/user/feedback", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = merchantOrEmpty(c);
                Store.Record r = c.store.record(m.customerNo == null ? "" : m.customerNo, "FEEDBACK", 0, "NEW");
                r.data.putAll(c.params);
                return entity(null);
            }
        });
        http.on("~/user/getquestion", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                // a page of length questions after the last one shown (qId; none for the first page)
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                boolean after = c.p("qId").length() == 0;
                for (Map<String, String> q : c.store.questions) {
                    if (after && list.size() < Trades.size(c) && (q.get("question").contains(c.p("word")) || q.get(
                            "answer").contains(c.p("word")))) {
                        list.add(q);
                    }
                    after |= q.get("qId").equals(c.p("qId"));
                }
                return Util.obj("questionList", list);
            }
        });
        // bank and area data of the seed
        http.on("~/bankcard/bankList", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                Map<String, Map<String, String>> banks = new LinkedHashMap<String, Map<String, String>>();
                for (Map<String, String> b : c.store.banks) {
                    banks.put(b.get("bankCode"), Util.map("bankCode", b.get("bankCode"), "bankName", b.get("bankName"),
                            "cnapsNo", b.get("cnapsNo"), "recBankName", b.get("bankName"), "recCnapsNo", b.get("cnapsNo")));
                }
                return entity(new ArrayList<Map<String, String>>(banks.values()));
            }
        });
        http.on("~/bankcard/bankAutoComplete", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                // a code ending in 0000 names a province: its cities' branches match by the first two digits
                String area = c.p("areaCode").endsWith("0000") ? c.p("areaCode").substring(0, 2) : c.p("areaCode");
                for (Map<String, String> b : c.store.banks) {
                    if ((c.p("bankCode").length() == 0 || c.p("bankCode").equals(b.get("bankCode")))
                            && (area.length() <= 2 ? b.get("areaCode").startsWith(area) : area.equals(b.get("areaCode")))
                            && b.get("branch").contains(c.p("bankName"))) {
                        list.add(Util.map("bankName", b.get("branch"), "cnapsNo", b.get("cnapsNo")));
                    }
                }
                Map<String, Object> r = entity(list);
                r.put("data", list);
                return r;
            }
        });
        http.on("~/bankcard/bankCardInfoforAndroid", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                String pan = c.p("bankCardNo").matches("[0-9]{12,}") ? c.p("bankCardNo") : c.p("businessType");
                Map<String, String> b = Util.bank(c.store, pan);
                return Util.obj("success", b.get("bankCode").length() > 0 ? "true" : "false", "businessType", c.p(
                        "businessType"), "busData", Util.map("agencyName", b.get("bankName"), "providerCode", b.get(
                        "bankCode")));
            }
        });
        // raise of the limit: the ID photos are stored and the request passes at once; as = its state (03 = none)
        http.on("~/rlc/rl", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                if (m == null || c.files.size() < 3) {
                    return "E2";
                }
                kycPhotos(c, m);
                m.singleLimit *= 2;
                c.store.record(m.customerNo, "RAISE_LIMIT", m.singleLimit, "SUCCESS");
                return "00";
            }
        });
        http.on("~/rlc/as", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = c.merchant();
                return m != null && !c.store.recordsOf(m.customerNo, "RAISE_LIMIT").isEmpty() ? "00" : "03";
            }
        });
        http.on("~/debitCard/getDistrict", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Map<String, String> a : c.store.areas) {
                    if (a.get("parent").length() == 0) {
                        list.add(Util.map("code", a.get("code"), "name", a.get("name"), "optimistic", ""));
                    }
                }
                return Util.obj("code", "0000", "msg", "", "data", list);
            }
        });
        http.on("~/debitCard/getMyDebitCard", new Http.Route() {
            @Override
            public Object answer(Http.Call c) throws Http.Expired {
                Store.Merchant m = merchantOrEmpty(c);
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                if (m.bankCardNo != null) {
                    // the account and card type of the settlement card as the store holds it
                    Store.Card card = c.store.card(m.bankCardNo);
                    card = card == null ? new Store.Card() : card;
                    list.add(Util.map("accountType", card.accountType, "bankName", m.bankName, "bankNo", m.bankCode,
                            "cardNo", m.bankCardNo, "cardType", card.kind, "cardholder", m.accountName,
                            "clearingBankCode", m.cnapsNo, "id", m.customerNo, "idCardNo", m.idNo, "phone", m.phone,
                            "province", m.province, "city", m.city, "subbranch", m.branchesBank, "subbranchCode",
                            m.cnapsNo, "group", "1"));
                }
                return Util.obj("code", "0000", "msg", "", "data", list);
            }
        });
        http.on("~/checkCity/findCitysByCode", new Http.Route() {
            @Override
            public Object answer(Http.Call c) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Map<String, String> a : c.store.areas) {
                    if (c.p("provinceCode").equals(a.get("parent"))) {
                        list.add(Util.map("code", a.get("code"), "name", a.get("name")));
                    }
                }
                return Util.obj("success", "true", "data", list);
            }
        });
    }

    /** The merchant's rights tier (edition, power): SENIOR once a card authentication passed, else BASE. */
    static String edition(Store.Merchant m) {
        return "05".equals(m.creditProcess) || "02".equals(m.creditProcess) ? "SENIOR" : "BASE";
    }

    /** The app sends the password as typed at login and as MD5 hex elsewhere; new ones may be stored either way. */
    static boolean passwordRight(Store.Operator o, String given) {
        return o.password.equals(given) || Util.md5(o.password).equalsIgnoreCase(given) || o.password.equalsIgnoreCase(
                Util.md5(given));
    }
}
