package com.bramelin.mobile.iso8583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.iso8583.utils.BerTlvDecoder;
import com.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.bramelin.mobile.iso8583.utils.FieldMapping;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;


import org.junit.Test;

/**
 * A purchase request built the way the trading screens build it goes through PosMessageEncoder, the card reader's MAC
 * is put in field 64, and PosMessageDecoder gives back every field; a MAC from another key is refused.
 */
public class PurchaseMessageTest {

    /** Stands for the reader: an 8-character MAC over the XOR source, keyed by key. */
    private static InteractWithPos reader(String key) {
        return new InteractWithPos() {
            @Override
            public String generateMacWithPos(String macXorSource) {
                return Md5.getMd5Str(macXorSource + key).substring(0, 8);
            }
        };
    }

    private static UnionPayBean purchase() {
        UnionPayBean bean = new UnionPayBean();
        bean.setPan("6222021234567890123");
        bean.setProcessCode("000000");
        bean.setAmount("000000012345");
        bean.setSystemsTraceAuditNumber("000017");
        bean.setDateExpiration("2512");
        bean.setPosEntryModeCode("051");
        bean.setCardSequenceNumber("001");
        bean.setPosConditionCode("00");
        bean.setPosPinCaptureCode("12");
        bean.setTrack2("6222021234567890123=25122010000000000");
        bean.setCardAcceptorTerminalId("12345678");
        bean.setCardAcceptorId("123456789012345");
        bean.setCurrencyCode("156");
        byte[] field51 = new BerTlvEncoder().encode(new BerTlvObject[] { new BerTlvObject("DF52", "dev-01".getBytes()),
                new BerTlvObject("DF42", "Y".getBytes()) });
        bean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(field51));
        bean.setPin("0123456789ABCDEF");
        bean.setSecurityControlInfo("2000000000000000");
        bean.setICSystemRelated("9F2608A1B2C3D4E5F60718");
        bean.setMsgTypeCode("22");
        bean.setBatchNo("000001");
        bean.setNetMngInfoCode("000");
        bean.setTerminalAbility("5");
        bean.setCardConditionCode("0");
        bean.setOperator("01 ");
        bean.setCustomField632("121.47,31.23");
        return bean;
    }

    private static byte[] encode(UnionPayBean bean, InteractWithPos mac) throws Exception {
        ExtendPayBean extendPayBean = new ExtendPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        extendPayBean.setUnionPayBean(bean);
        return PosMessageEncoder.encoding(extendPayBean, mac);
    }

    @Test
    public void purchaseRequestDecodesBackFieldByFieldWithItsMac() throws Exception {
        UnionPayBean sent = purchase();
        byte[] msg = encode(sent, reader("MAK1"));

        UnionPayBean got = PosMessageDecoder.decoding(msg, reader("MAK1"));

        assertEquals("0200", got.getMti());
        for (int field : new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 51, 52, 53, 55, 601, 602, 603, 604,
                605, 631, 632 }) {
            String getter = FieldMapping.fieldGetMap.get(field);
            assertEquals("field " + field, UnionPayBean.class.getMethod(getter).invoke(sent),
                    UnionPayBean.class.getMethod(getter).invoke(got));
        }
        assertEquals("2200000100050", got.getReserved());
        assertEquals(ISO8583Utile.bytesToHexString(reader("MAK1").generateMacWithPos(
                ISO8583Utile.getXorString(java.util.Arrays.copyOf(msg, msg.length - 8))).getBytes()), got.getMac());
        BerTlvObject[] tlv = new BerTlvDecoder().decode(ISO8583Utile.hexStringToByte(got.getCardholderIDCheck()));
        assertEquals("DF52", tlv[0].getTag());
        assertEquals("dev-01", new String(tlv[0].getByteValue()));
        assertEquals("Y", new String(tlv[1].getByteValue()));
        // nothing was set for field 37, so it is not in the message
        assertNull(got.getRetrievalReferenceNumber());
    }

    @Test
    public void replyWithWrongMacIsRefusedInBothEditions() throws Exception {
        byte[] msg = encode(purchase(), reader("MAK1"));
        try {
            PosMessageDecoder.decoding(msg, reader("OTHER"));
            fail("a MAC made with another key must be refused");
        } catch (MacCheckException e) {
            assertEquals(MacCheckException.MSG_8583_MAC_ERROR, e.errorType);
        }

        msg[20] ^= 0x01;
        try {
            com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder.decoding(msg,
                    new com.lansavex.bramelin.mobile.iso8583.InteractWithPos() {
                        @Override
                        public String generateMacWithPos(String data) {
                            return reader("MAK1").generateMacWithPos(data);
                        }
                    });
            fail("a message changed after its MAC was made must be refused");
        } catch (com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException e) {
            assertEquals(0, e.errorType);
        }
    }
}
