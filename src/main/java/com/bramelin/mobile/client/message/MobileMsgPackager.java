/*
 * Builds a request message in the same layout as LsyMobileMsgPackager: a bitmap byte, the message
 * type, length-prefixed fields in bitmap order, and a MAC over every byte after the bitmap.
 * PhoneMacMode decides field 4. Only in the unlogin mode is it extended with '|' plus systemMillis
 * and, when non-blank, '|' plus customerNo. In other modes the business data goes out unchanged.
 */
package com.bramelin.mobile.client.message;

import android.text.TextUtils;

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class MobileMsgPackager {

    /**
     * Scratch buffer size; longer messages make System.arraycopy throw IndexOutOfBoundsException
     * rather than PackException.
     */
    private static final int MAXLENGTH = 20480;

    private static final int FIELD1_REQUEST_TYPE = 1;
    private static final int FIELD2_OPERATOR_CODE = 2;
    private static final int FIELD3_LOGIN_KEY = 3;
    private static final int FIELD4_BUSINESS_DATA = 4;

    private static final int FIELD5_PHONE_MAC = 5;
    private static final int FIELD6_RESERVED = 6;
    private static final int FIELD7_RESERVED = 7;

    /**
     * Fields 1 and 5 and MAC bit 8 are mandatory; present string fields must be non-empty and
     * field 4 non-null. macKey must be non-null in every mode, since the MAC is always appended.
     */
    public static byte[] makePhoneMsg(PhoneBitmap pbm, String field2OperatorCode, String field3LoginKey, byte[] field4BusinessData,
            String field5PhoneMAC, String field6Reserved, String field7Reserved, PhoneMacMode phoneMacMode, String macKey, String systemMillis,String customerNo)
            throws PackException{
        byte[] tempData = new byte[MAXLENGTH];
        int copyFrom = 0;

        byte bitMapData = pbm.getValue();
        tempData[copyFrom] = bitMapData;
        copyFrom++;

        byte[] contentBytes;
        byte[] contentBytesLength;

        //FIELD1_REQUEST_TYPE
        if(!pbm.exist(FIELD1_REQUEST_TYPE)){
            throw new PackException("PhoneBitmap can not be null");
        } else {
            // Type bytes go in with no length prefix, directly after the bitmap byte at index 0.
            String type = pbm.getMsgType(pbm);
            System.arraycopy(type.getBytes(), 0, tempData, copyFrom, type.getBytes().length);
            copyFrom = type.getBytes().length + 1;
        }

        // field2OperatorCode
        if(pbm.exist(FIELD2_OPERATOR_CODE)){
            if (TextUtils.isEmpty(field2OperatorCode)) {
                throw new PackException("field2OperatorCode can not be null");
            }
            contentBytes = field2OperatorCode.getBytes();
            // One-byte BCD length, then the bytes: "OP01" takes 5 bytes.
            contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
            System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
            copyFrom += contentBytesLength.length;
            System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
            copyFrom += contentBytes.length;
        }


        //field3LoginKey
        if (pbm.exist(FIELD3_LOGIN_KEY)) {
            if (TextUtils.isEmpty(field3LoginKey)) {
                throw new PackException("field3LoginKey can not be null");
            }
            contentBytes = field3LoginKey.getBytes();
            contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
            System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
            copyFrom += contentBytesLength.length;
            System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
            copyFrom += contentBytes.length;
        }

        //FIELD4_BUSINESS_DATA
        if (pbm.exist(FIELD4_BUSINESS_DATA)) {
            if (field4BusinessData == null) {
                throw new PackException("field4BusinessData can not be null");
            }
            // compareTo on the enum constant throws NullPointerException when phoneMacMode is
            // null, but only when the bitmap has field 4.
            if(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN.compareTo(phoneMacMode) == 0){
                byte[] tailMillisBytes = ("|" + systemMillis).getBytes();
                // A null or whitespace-only customerNo is left out; millis "123" and customerNo
                // "C9" add "|123|C9", 7 bytes, to field 4.
                if(customerNo != null && !"".equals(customerNo.trim())){
                	tailMillisBytes =	("|" + systemMillis + "|"+customerNo).getBytes(); 
                	AppLog.info(new String(tailMillisBytes)+"----====++++===----");
                }
                byte[] filed4Bytes = new byte[field4BusinessData.length + tailMillisBytes.length];
                System.arraycopy(field4BusinessData, 0, filed4Bytes, 0, field4BusinessData.length);
                System.arraycopy(tailMillisBytes, 0, filed4Bytes, field4BusinessData.length, tailMillisBytes.length);
                contentBytes = filed4Bytes;
            }else{
                contentBytes = field4BusinessData;
            }
            // Field 4 alone has a two-byte length prefix, whatever the mode.
            contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 2);
            System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
            copyFrom += contentBytesLength.length;
            System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
            copyFrom += contentBytes.length;
        }

        //FIELD5_PHONE_MAC
        if (pbm.exist(FIELD5_PHONE_MAC)) {
            if (TextUtils.isEmpty(field5PhoneMAC)) {
                throw new PackException("field5PhoneMAC can not be null");
            }
            contentBytes = field5PhoneMAC.getBytes();
            contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
            System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
            copyFrom += contentBytesLength.length;
            System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
            copyFrom += contentBytes.length;
        } else {
            // Field 5 is required regardless of mode or bitmap.
            throw new PackException("field5PhoneMAC can not be null");
        }

        // FIELD6_RESERVED
        if (pbm.exist(FIELD6_RESERVED)) {
            if (TextUtils.isEmpty(field6Reserved)) {
                throw new PackException("field6Reserved can not be null");
            }
            contentBytes = field6Reserved.getBytes();
            // Single-byte prefix only; this packager has no long-value fallback for field 6.
            contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
            System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
            copyFrom += contentBytesLength.length;
            System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
            copyFrom += contentBytes.length;
        }
        // FIELD7_RESERVED
        if (pbm.exist(FIELD7_RESERVED)) {
            if (TextUtils.isEmpty(field7Reserved)) {
                throw new PackException("field7Reserved can not be null");
            }
            contentBytes = field7Reserved.getBytes();
            contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
            System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
            copyFrom += contentBytesLength.length;
            System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
            copyFrom += contentBytes.length;
        }

        if (!pbm.exist(FIELD7_RESERVED+1)) {
            throw new PackException("FIELD8_MSG_MAC can not be null");
        }
        // MAC source is every byte after the bitmap: copyFrom 40 gives 39 bytes, indices 1 to 39.
        byte[] macSource = new byte[copyFrom - 1];
        System.arraycopy(tempData, 1, macSource, 0, (copyFrom - 1));

        String macHexStr;
        if (macKey == null) {
            throw new PackException("need mac key when it is login mode");
        }
        // The key is appended to the XOR hex string before hashing; the digest becomes the
        // message's last bytes.
        macHexStr = ISO8583Utile.getXorString(macSource);
        byte[] macBytes = Md5.getMd5Bytes(macHexStr + macKey);

        System.arraycopy(macBytes, 0, tempData, copyFrom, macBytes.length);
        copyFrom += macBytes.length;

        // Copy out only the bytes written.
        byte[] requestData = new byte[copyFrom];
        System.arraycopy(tempData, 0, requestData, 0, requestData.length);

        return requestData;
    }

}
