package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.lansavex.bramelin.mobile.client.business.BusinessUpdateParamsImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.reader.CardReader;

/**
 * Issue 11: the card jobs over the socket side, through the app's own business, packager and 8583 classes against the
 * running server, with the reader stand-in's key store playing the reader: a terminal gets its parameters and master
 * key, signs in, pays, voids and settles; a wrong MAC and an unknown card are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTransactionsTest {

    private static final String SN = "CR202400000001";
    private static final String PAN = "6212340000000000018";

    private Server server;
    private final CardReader reader = new CardReader("M35");
    private String oc, llk, mk, terminal, shop, batch = "000001";
    private int trace = 1;

    @Before
    public void setUp() throws Exception {
        server = Server.start(Server.SEED);
        System.setProperty(ServerAddress.PROPERTY, server.address());
        Map<String, String> login = new HashMap<String, String>();
        login.put("username", "13800000001");
        login.put("password", "123456");
        login.put("phoneMAC", "PHONE1");
        JSONObject keys = new JSONObject(Caller.doPost1(login, null, "https://v.payserver.example/mobilelr/login.json"));
        oc = keys.getString("oc");
        llk = keys.getString("llk");
        mk = keys.getString("mk");
        Map<String, String> bind = new HashMap<String, String>();
        bind.put("sn", SN);
        bind.put("merchantCode", keys.getString("cn"));
        assertEquals("true", new JSONObject(Caller.doPost1(bind, llk, "http://v.pay.example/mes/machineBind/bindding"))
                .getString("success"));

        // 0004: terminal, shop and a new master key, which the reader loads
        RequestUpdateParamBean params = new RequestUpdateParamBean();
        fill(params);
        params.setData(SN, "0");
        ResponseUpdateParamBean p = new BusinessUpdateParamsImpl().send(params);
        assertEquals("00", p.responseCode);
        terminal = p.terminalCode;
        shop = p.shopCode;
        reader.loadMasterKey(keyBlob(p.masterKeyValue));

        // 0003 sign-in: field 62 = PIN key + MAC key under the master key
        UnionPayBean signIn = base();
        signIn.setNetMngInfoCode("001");
        signIn.setMsgTypeCode("00");
        UnionPayBean r = send(TransType.SIGN_IN, signIn, null, null);
        assertEquals("00", r.getResponseCode());
        String keys62 = r.getSwitchingData();
        reader.loadPinKey(keyBlob(keys62.substring(0, keys62.length() / 2)));
        reader.loadMacKey(keyBlob(keys62.substring(keys62.length() / 2)));
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerAddress.PROPERTY);
        server.stop();
    }

    /** The app's keyProcess: 8 zero bytes after the key's first 8 bytes. */
    private static byte[] keyBlob(String hex) {
        return ISO8583Utile.hexStringToByte(hex.substring(0, 16) + "0000000000000000" + hex.substring(16));
    }

    private void fill(com.lansavex.bramelin.mobile.client.frame.RequestBean b) {
        b.field5 = "PHONE1";
        b.loginKey = llk;
        b.macKey = mk;
        b.operatorCode = oc;
    }

    private UnionPayBean base() {
        UnionPayBean u = new UnionPayBean();
        u.setSystemsTraceAuditNumber(String.format("%06d", trace++));
        u.setCardAcceptorTerminalId(terminal);
        u.setCardAcceptorId(shop);
        u.setBatchNo(batch);
        u.setOperator("01 ");
        return u;
    }

    /** Sends one 8583 message over 0003 with the reader's MAC (Landi style: the XOR source plus 8 zero bytes). */
    private UnionPayBean send(TransType type, UnionPayBean u, InteractWithPos requestMac, InteractWithPos replyMac)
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

    private final InteractWithPos readerMac = new InteractWithPos() {
        @Override
        public String generateMacWithPos(String msg) {
            return reader.mac(ISO8583Utile.hexStringToByte(msg + "0000000000000000"));
        }
    };

    private UnionPayBean purchase(String pan, String amount, InteractWithPos mac) throws Exception {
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

    @Test
    public void purchaseVoidAndSettlement() throws Exception {
        long before = server.store().card(PAN).balance;
        UnionPayBean first = purchase(PAN, "000000010000", readerMac);
        assertEquals("00", first.getResponseCode());
        UnionPayBean second = purchase(PAN, "000000002500", readerMac);
        assertEquals("00", second.getResponseCode());
        assertEquals(before - 12500, server.store().card(PAN).balance);

        UnionPayBean v = base();
        v.setProcessCode("200000");
        v.setAmount("000000002500");
        v.setPosEntryModeCode("021");
        v.setPin(ISO8583Utile.bytesToHexString(reader.pinBlock("123456", PAN)));
        v.setTrack2(PAN + "=28121010000000000");
        v.setRetrievalReferenceNumber(second.getRetrievalReferenceNumber());
        v.setMsgTypeCode("23");
        v.setSourceBatchNo(batch);
        v.setSourcePosRequestId(second.getSystemsTraceAuditNumber());
        v.setCurrencyCode("156");
        assertEquals("00", send(TransType.PURCHASE_VOID, v, null, null).getResponseCode());
        assertEquals(before - 10000, server.store().card(PAN).balance);
        assertEquals("REPEAL", server.store().order(second.getRetrievalReferenceNumber()).status);

        // settlement: the one purchase left in the batch, as the app's Payment screen builds field 48
        UnionPayBean s = base();
        s.setAdditionalData48(ISO8583Utile.StringFillRightZero("000000010000" + "001", 62));
        s.setCurrencyCode("156");
        s.setMsgTypeCode("22");
        UnionPayBean settled = send(TransType.SETTLE, s, readerMac, readerMac);
        assertEquals("00", settled.getResponseCode());
        assertEquals("1", settled.getAdditionalData48().substring(61));
        assertEquals("000002", server.store().device(SN).batchNo);
    }

    @Test
    public void wrongMacIsRefused() throws Exception {
        UnionPayBean r = purchase(PAN, "000000010000", new InteractWithPos() {
            @Override
            public String generateMacWithPos(String msg) {
                return "0BADMAC0";
            }
        });
        assertEquals("A0", r.getResponseCode());
        assertEquals(500000, server.store().card(PAN).balance);
    }

    @Test
    public void unknownCardIsDeclined() throws Exception {
        UnionPayBean r = purchase("6200000000000000001", "000000010000", readerMac);
        assertEquals("14", r.getResponseCode());
        assertNotNull(r.getMac());
    }
}
