package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.TransType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 11: the card jobs over the socket side, through the app's own business, packager and 8583 classes against the
 * running server, with the reader stand-in's key store playing the reader: a terminal gets its parameters and master
 * key, signs in, pays, voids and settles; a wrong MAC and an unknown card are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTransactionsTest {

    private static final String PAN = Terminal.PAN;

    private Server server;
    private Terminal t;

    @Before
    public void setUp() throws Exception {
        server = Server.start(Server.SEED);
        System.setProperty(ServerAddress.PROPERTY, server.address());
        t = new Terminal().start("13800000001");
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerAddress.PROPERTY);
        server.stop();
    }

    @Test
    public void purchaseVoidAndSettlement() throws Exception {
        long before = server.store().card(PAN).balance;
        UnionPayBean first = t.purchase(PAN, "000000010000", t.readerMac);
        assertEquals("00", first.getResponseCode());
        UnionPayBean second = t.purchase(PAN, "000000002500", t.readerMac);
        assertEquals("00", second.getResponseCode());
        assertEquals(before - 12500, server.store().card(PAN).balance);

        UnionPayBean v = t.base();
        v.setProcessCode("200000");
        v.setAmount("000000002500");
        v.setPosEntryModeCode("021");
        v.setPin(ISO8583Utile.bytesToHexString(t.reader.pinBlock("123456", PAN)));
        v.setTrack2(PAN + "=28121010000000000");
        v.setRetrievalReferenceNumber(second.getRetrievalReferenceNumber());
        v.setMsgTypeCode("23");
        v.setSourceBatchNo(t.batch);
        v.setSourcePosRequestId(second.getSystemsTraceAuditNumber());
        v.setCurrencyCode("156");
        assertEquals("00", t.send(TransType.PURCHASE_VOID, v, null, null).getResponseCode());
        assertEquals(before - 10000, server.store().card(PAN).balance);
        assertEquals("REPEAL", server.store().order(second.getRetrievalReferenceNumber()).status);

        // settlement: the one purchase left in the batch, as the app's Payment screen builds field 48
        UnionPayBean s = t.base();
        s.setAdditionalData48(ISO8583Utile.StringFillRightZero("000000010000" + "001", 62));
        s.setCurrencyCode("156");
        s.setMsgTypeCode("22");
        UnionPayBean settled = t.send(TransType.SETTLE, s, t.readerMac, t.readerMac);
        assertEquals("00", settled.getResponseCode());
        assertEquals("1", settled.getAdditionalData48().substring(61));
        assertEquals("000002", server.store().device(Terminal.SN).batchNo);
    }

    @Test
    public void wrongMacIsRefused() throws Exception {
        UnionPayBean r = t.purchase(PAN, "000000010000", new InteractWithPos() {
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
        UnionPayBean r = t.purchase("6200000000000000001", "000000010000", t.readerMac);
        assertEquals("14", r.getResponseCode());
        assertNotNull(r.getMac());
    }
}
