/*
 * Checks and unpacks a reply whose last 16 bytes are a MAC over the business data before them,
 * choosing the key by PhoneMacMode. In unlogin mode the key is Md5.getTimeKey of the last '|'
 * field. In login mode a reply with response code "00" is checked with the caller's macKey, and
 * other replies fall back to the time key. parse returns the split fields, parseExt the raw bytes.
 */
package com.bramelin.mobile.client.message;

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;
import com.bramelin.mobile.iso8583.utils.MacCheckException;

public class MobileMsgParser {

    /**
     * MacCheckException passes through unchanged; other failures, such as short replies, become
     * PackException.
     */
    public static String[] parse(PhoneMacMode phoneMacMode,PhoneBitmap phoneBitmap, String macKey, byte[] data) throws PackException{
        try {
            byte[] businessData = getBusinessData(data);
            byte[] macData = getMacData(data);

            AppLog.info("res bussiness data:"+ new String(businessData));
            String[] busData = new String(businessData).split("\\|");
            if(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN.compareTo(phoneMacMode) == 0){
                boolean isCorrect = verifyMac(Md5.getTimeKey(busData[busData.length -1]), businessData, macData);
                if (!isCorrect) {
                    throw new MacCheckException(1);
                }
            }else{
                // The response code here is the whole first field, so "00|..." uses macKey while
                // "000|..." uses the time key.
                boolean isCorrect = verifyMac( "00".equals(busData[0]) ? macKey: Md5.getTimeKey(busData[busData.length -1]), businessData, macData);
                if (!isCorrect) {
                    throw new MacCheckException(1);
                }
            }

            return busData;
        } catch (MacCheckException e) {
            throw e;
        } catch (Exception e) {
            throw new PackException("phone msg's structure error");
        }
    }

    public static byte[] parseExt(PhoneMacMode phoneMacMode,PhoneBitmap phoneBitmap, String macKey, byte[] data) throws PackException{
        try {
            byte[] businessData = getBusinessData(data);
            byte[] macData = getMacData(data);
            
            // Unlike parse, this takes the first two bytes rather than the first field; fewer than
            // 2 business bytes throws and is reported as a structure error.
            String responseCode = new String(businessData,0,2);
            // Only a successful login-mode reply is checked with the given key; every other reply
            // uses the time key carried in its last field.
            if(PhoneMacMode.MSG_MAC_TYPE_LOGIN.compareTo(phoneMacMode) != 0 || !"00".equals(responseCode)){
                String[] busData = new String(businessData).split("\\|");
                macKey = Md5.getTimeKey(busData[busData.length -1]);
            }
            boolean isCorrect = verifyMac(macKey, businessData, macData);
            if(!isCorrect){
                throw new MacCheckException(1);
            }
           
            return businessData;
        } catch (MacCheckException e) {
            throw e;
        } catch (Exception e) {
            throw new PackException("phone msg's structure error");
        }
    }
   
    private static boolean verifyMac(String macKey, byte[] businessData, byte[] macData) throws Exception{
        String resMacValue = ISO8583Utile.bytesToHexString(macData);
        // The expected MAC is the Md5 string of the XOR hex string plus the key, matched
        // case-insensitively against the hex of the received 16 bytes.
        String macSource = ISO8583Utile.getXorString(businessData);
        AppLog.info("sourceHexStr:"+ macSource);
        String macValue = Md5.getMd5Str(macSource+macKey);
        AppLog.info("macHexStr:"+ macValue);
        return macValue.equalsIgnoreCase(resMacValue);
    }

    private static byte[] getBusinessData(byte[] data) throws Exception{
        // Exactly 16 bytes gives empty business data; fewer throws NegativeArraySizeException.
        byte[] resData = new byte[data.length - 16];

        System.arraycopy(data, 0, resData, 0, resData.length);

        return resData;
    }

    private static  byte[] getMacData(byte[] data) throws Exception{
        byte[] responseMac = new byte[16];

        System.arraycopy(data, data.length - 16 , responseMac, 0, 16);

        return responseMac;
    }
}
