package stubs.server;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Replacement server (stubs/): its one store, shared by the socket side and the HTTP side. It starts from the seed
 * file (stubs/server-seed.json, JSON with the lists below) and lives in memory. Amounts are cents. Callers lock the
 * store (synchronized on it) around each request.
 */
public class Store {

    public static class Merchant {
        public String customerNo, fullName, shortName, shopCode, mcc, phone, legalPerson, idNo, idCardAddress;
        public String accountName, bankName, bankCode, bankCardNo, cnapsNo, branchesBank, province, city, cityCode, typeNo;
        /** KYC state: PASS, AUDIT, NO_PASS, or null while nothing was handed in. */
        public String status;
        public String productType = "1", feeRate = "0.60", agentPhone, vip = "N";
        /** Card authentication (T+0 limit) progress, the resultCode of getCurrentProcess. */
        public String creditProcess = "00";
        public long cash, wallet, fund, fundTransit, singleLimit = 5000000;
        /** Card trade limits of a day and of a month, and the settlement terms (settleAccountInfo). */
        public long dayLimit = 5000000, monthLimit = 150000000, lowerLimit = 1000;
        public String settleTime = "T+1", productSettleTime = "T+0";
        /** The device last reported (devmanager/updateDevOwner): app and page version, model, OS, resolution. */
        public Map<String, String> device = new LinkedHashMap<String, String>();
        public boolean vasOpen, fundOpen, fundAuto, fastPayOpen;
        public Map<String, String> photos = new LinkedHashMap<String, String>();
    }

    public static class Operator {
        public String username, password, customerNo, operatorCode, type = "MERCHANT";
        /** Keys handed out by the last login; null when logged out. */
        public String mk, llk, ilk, pk, pushId;
    }

    public static class Device {
        public String sn, type, customerNo, activity = "N", tmk, pik, mak, terminalCode, uuid, posName;
        public String batchNo = "000001";
        public long posId;
    }

    public static class Card {
        public String pan, pin, kind = "DEBIT", bankName, bankCode, holder, idNo, phone;
        /** PRIVATE, or OPEN for a company's (public) account. */
        public String accountType = "PRIVATE";
        public long balance;
    }

    /** A card transaction (purchase, void, repayment, top-up, wallet top-up, quota package) taken by a terminal. */
    public static class Order {
        public long id;
        public String externalId, customerNo, terminalCode, kind, pan, batchNo, traceNo, rrn, authCode, status;
        public String extra, origRrn, phoneMac;
        public long amount, fee, time;
        public boolean settled;
        /** Signature picture (hex) and when it came. */
        public String signPic;
    }

    /** Any other account record (withdrawal, fund order, transfer, fast pay, wallet top-up, settlement ...). */
    public static class Record {
        public long id, amount, fee, time;
        public String customerNo, kind, status;
        public Map<String, String> data = new LinkedHashMap<String, String>();
    }

    public static class Message {
        public long id;
        public String userNo, msgGroup, title, summary, contentTxt, url;
        public long sendTime;
        public boolean read;
    }

    public List<Merchant> merchants = new ArrayList<Merchant>();
    public List<Operator> operators = new ArrayList<Operator>();
    public List<Device> devices = new ArrayList<Device>();
    public List<Card> cards = new ArrayList<Card>();
    public List<Order> orders = new ArrayList<Order>();
    public List<Record> records = new ArrayList<Record>();
    public List<Message> messages = new ArrayList<Message>();
    /** Home banners, articles, bulletins, FAQ, banks, provinces and cities: plain key/value rows from the seed. */
    public List<Map<String, String>> banners = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> articles = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> bulletins = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> questions = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> banks = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> areas = new ArrayList<Map<String, String>>();
    /** Phone carriers (supplier, comma-separated number prefixes, provinceId, provinceName) and their data plans. */
    public List<Map<String, String>> carriers = new ArrayList<Map<String, String>>();
    public List<Map<String, String>> dataPlans = new ArrayList<Map<String, String>>();
    /** IC card public keys and IC parameters (BER-TLV hex, each starting with 9F06 = RID / AID). */
    public List<String> icKeys = new ArrayList<String>();
    public List<String> icParams = new ArrayList<String>();
    /** The savings fund: its annualRate (per cent). */
    public Map<String, String> fundProduct = new LinkedHashMap<String, String>();
    /** Newest app and page package: appVer, appUrl, appMd5, appContent, force (Y/N), pageVer, pageUrl, pageMd5. */
    public Map<String, String> app = new LinkedHashMap<String, String>();
    /** SMS codes sent, by phone number (a run reads them back with lastSms). */
    public Map<String, String> sms = new LinkedHashMap<String, String>();
    /** Last SMS code sent to any phone. */
    public String lastSms;

    private long nextId = 1000;

    public static Store load(String file) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            Store store = new Gson().fromJson(in, Store.class);
            for (Device d : store.devices) {
                d.posId = store.nextId();
            }
            return store;
        } finally {
            in.close();
        }
    }

    public synchronized long nextId() {
        return ++nextId;
    }

    public synchronized Merchant merchant(String customerNo) {
        return first(merchants, m -> m.customerNo.equals(customerNo));
    }

    /** The operator who holds this login key (llk or ilk), or null when the key is unknown or logged out. */
    public synchronized Operator session(String loginKey) {
        if (loginKey == null || loginKey.length() == 0) {
            return null;
        }
        return first(operators, o -> loginKey.equals(o.llk) || loginKey.equals(o.ilk));
    }

    public synchronized List<Operator> operators(String username) {
        return all(operators, o -> o.username.equals(username), false);
    }

    public synchronized Device device(String sn) {
        return first(devices, d -> d.sn.equalsIgnoreCase(sn));
    }

    public synchronized Device terminal(String terminalCode) {
        return first(devices, d -> terminalCode != null && terminalCode.equals(d.terminalCode));
    }

    public synchronized List<Device> devicesOf(String customerNo) {
        return all(devices, d -> customerNo != null && customerNo.equals(d.customerNo), false);
    }

    public synchronized Card card(String pan) {
        return first(cards, c -> c.pan.equals(pan));
    }

    /** Orders of a merchant, newest first (kind null = every kind). */
    public synchronized List<Order> ordersOf(String customerNo, String kind) {
        return all(orders, o -> o.customerNo.equals(customerNo) && (kind == null || kind.equals(o.kind)), true);
    }

    public synchronized Order order(String idOrExternalIdOrRrn) {
        return first(orders, o -> String.valueOf(o.id).equals(idOrExternalIdOrRrn)
                || idOrExternalIdOrRrn.equals(o.externalId) || idOrExternalIdOrRrn.equals(o.rrn));
    }

    /** Records of a merchant of one kind, newest first. */
    public synchronized List<Record> recordsOf(String customerNo, String kind) {
        return all(records, r -> r.customerNo.equals(customerNo) && r.kind.equals(kind), true);
    }

    public synchronized Record record(String customerNo, String kind, long amount, String status) {
        Record r = new Record();
        r.id = nextId();
        r.customerNo = customerNo;
        r.kind = kind;
        r.amount = amount;
        r.status = status;
        r.time = System.currentTimeMillis();
        records.add(r);
        return r;
    }

    public synchronized Record record(long id) {
        return first(records, r -> r.id == id);
    }

    /** Stores a new SMS code for the phone and returns it. */
    public synchronized String sendSms(String phone) {
        String code = Keys.digits(6);
        sms.put(phone, code);
        lastSms = code;
        return code;
    }

    /** True when code is the last one sent to phone; a code is good once. */
    public synchronized boolean checkSms(String phone, String code) {
        if (code != null && code.length() > 0 && code.equals(sms.get(phone))) {
            sms.remove(phone);
            return true;
        }
        return false;
    }

    public synchronized Message message(long id) {
        return first(messages, m -> m.id == id);
    }

    public synchronized Message addMessage(String userNo, String group, String title, String text) {
        Message m = new Message();
        m.id = nextId();
        m.userNo = userNo;
        m.msgGroup = group;
        m.title = title;
        m.summary = text;
        m.contentTxt = text;
        m.sendTime = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    /** The first item that passes the test, or null. */
    private static <T> T first(List<T> items, Predicate<T> test) {
        for (T t : items) {
            if (test.test(t)) {
                return t;
            }
        }
        return null;
    }

    /** The items that pass the test, in their order or newest (last added) first. */
    private static <T> List<T> all(List<T> items, Predicate<T> test, boolean newestFirst) {
        List<T> list = new ArrayList<T>();
        for (T t : items) {
            if (test.test(t)) {
                list.add(newestFirst ? 0 : list.size(), t);
            }
        }
        return list;
    }

    static String yuan(long cents) {
        return String.format("%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    static String time(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
