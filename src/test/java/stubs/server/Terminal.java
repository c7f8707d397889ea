package stubs.server;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.okhttp.responseBean.LoginBean;
import com.google.gson.Gson;
import com.lansavex.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.lansavex.bramelin.mobile.client.business.BusinessUpdateParamsImpl;

import java.util.HashMap;
import java.util.Map;

import stubs.reader.CardReader;

/**
 * Test helper: the app side of a card terminal, built from the app's own HTTP, socket, packager and 8583 classes as
 * its screens call them, with the reader stand-in's key store as the reader (Landi style MAC input).
 */
class Terminal {

    static final String SN = "CR202400000001";
    static final String PAN = "6212340000000000018";

    final CardReader reader = new CardReader("M35");
    String customerNo, oc, llk, ilk, mk, terminal, shop, batch = "000001";
    private int trace = 1;

    final InteractWithPos readerMac = new InteractWithPos() {
        @Override
        public String generateMacWithPos(String msg) {
            return reader.mac(ISO8583Utile.hexStringToByte(msg + "0000000000000000"));
        }
    };

    /** POST /mobilelr/login.json as MobilelrModel sends it, read into the app's LoginBean. */
    static LoginBean login(String user, String password) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("username", user);
        p.put("password", password);
        p.put("phoneMAC", "PHONE1");
        p.put("customerNo", "");
        p.put("phoneType", "ANDROID");
        return new Gson().fromJson(Caller.doPost1(p, null, "https://v.payserver.example/mobilelr/login.json"),
                LoginBean.class);
    }

    /** Logs in, binds the reader, gets the parameters and master key (0004) and signs in (0003). */
    Terminal start(String user) throws Exception {
        LoginBean keys = login(user, "123456");
        assertEquals("00", keys.resultCode);
        customerNo = keys.cn;
        oc = keys.oc;
        llk = keys.llk;
        ilk = keys.ilk;
        mk = keys.mk;
        Map<String, String> bind = new HashMap<String, String>();
        bind.put("sn", SN);
        bind.put("merchantCode", customerNo);
        Caller.doPost1(bind, llk, "http://v.pay.example/mes/machineBind/bindding");

        RequestUpdateParamBean params = new RequestUpdateParamBean();
        params.field5 = "PHONE1";
        params.loginKey = llk;
        params.macKey = mk;
        params.operatorCode = oc;
        params.setData(SN, "0");
        ResponseUpdateParamBean p = new BusinessUpdateParamsImpl().send(params);
        assertEquals("00", p.responseCode);
        terminal = p.terminalCode;
        shop = p.shopCode;
        reader.loadMasterKey(keyBlob(p.masterKeyValue));

        UnionPayBean signIn = base();
        signIn.setNetMngInfoCode("001");
        signIn.setMsgTypeCode("00");
        UnionPayBean r = send(TransType.SIGN_IN, signIn, null, null);
        assertEquals("00", r.getResponseCode());
        String keys62 = r.getSwitchingData();
        reader.loadPinKey(keyBlob(keys62.substring(0, keys62.length() / 2)));
        reader.loadMacKey(keyBlob(keys62.substring(keys62.length() / 2)));
        return this;
    }

    /** The app's keyProcess: 8 zero bytes after the key's first 8 bytes. */
    private static byte[] keyBlob(String hex) {
        return ISO8583Utile.hexStringToByte(hex.substring(0, 16) + "0000000000000000" + hex.substring(16));
    }

    UnionPayBean base() {
        UnionPayBean u = new UnionPayBean();
        u.setSystemsTraceAuditNumber(String.format("%06d", trace++));
        u.setCardAcceptorTerminalId(terminal);
        u.setCardAcceptorId(shop);
        u.setBatchNo(batch);
        u.setOperator("01 ");
        return u;
    }

    /** One 8583 message over 0003 (BusinessTransImpl), decoded with the reply MAC checked by replyMac. */
    UnionPayBean send(TransType type, UnionPayBean u, InteractWithPos requestMac, InteractWithPos replyMac)
            throws Exception {
        ExtendPayBean e = new ExtendPayBean();
        e.setTransType(type);
        e.setUnionPayBean(u);
        RequestTransBean req = new RequestTransBean();
        req.field5 = "PHONE1";
        req.loginKey = llk;
        req.macKey = mk;
        req.operatorCode = oc;
        req.setData(PosMessageEncoder.encoding(e, requestMac));
        ResponseTransBean res = new BusinessTransImpl().send(req);
        assertEquals("00", res.responseCode);
        return PosMessageDecoder.decoding(res.msg8583, replyMac);
    }

    /** A magnetic-stripe purchase with the PIN keyed on the reader, as the trading screens build it. */
    UnionPayBean purchase(String pan, String amount, InteractWithPos mac) throws Exception {
        UnionPayBean u = base();
        u.setProcessCode("000000");
        u.setAmount(amount);
        u.setPosEntryModeCode("021");
        u.setPin(ISO8583Utile.bytesToHexString(reader.pinBlock("123456", pan)));
        u.setSecurityControlInfo("2000000000000000");
        u.setPosConditionCode("00");
        u.setTrack2(pan + "=28121010000000000");
        u.setCurrencyCode("156");
        u.setMsgTypeCode("22");
        return send(TransType.PURCHASE, u, mac, readerMac);
    }
}
