/*
 * Packs a request into one byte array. Byte 0 holds the bitmap value, and the fields present in
 * the bitmap follow in order 1 to 8. Field 1 is the bare message-type string. Fields 2 to 7 each
 * carry a BCD length prefix from ByteUtil.int2bcd before their bytes. Field 8 is an MD5 MAC
 * computed over everything written after byte 0. Fields 1, 5 and 8 are required. Any other field
 * is checked for an empty value only when its bit is set, and PackException reports each missing
 * or empty value.
 */
package com.lansavex.bramelin.mobile.client.message;

import android.text.TextUtils;

import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

public class LsyMobileMsgPackager {

	/**
	 * 请求类型
	 */
	private final static int FIELD1_REQUEST_TYPE = 1;
	/**
	 * 操作员ID
	 */
	private final static int FIELD2_OPERATOR_CODE = 2;
	/**
	 * 登录密钥
	 */
	private final static int FIELD3_LOGIN_KEY = 3;
	/**
	 * 业务数据
	 */
	private final static int FIELD4_BUSINESS_DATA = 4;
	/**
	 * 手机唯一标识
	 */
	private final static int FIELD5_PHONE_MAC = 5;
	/**
	 * 备用
	 */
	private final static int FIELD6_RESERVED = 6;
	/**
	 * 备用
	 */
	private final static int FIELD7_RESERVED = 7;

	/**
	 * Size of the scratch buffer. The finished message must fit in 20480 bytes, or
	 * System.arraycopy throws IndexOutOfBoundsException.
	 */
	private final static int MAXLENGTH = 20480;

    public static byte[] makePhoneMsg(PhoneBitmap pbm,
    		String field2OperatorCode, String field3LoginKey,
			byte[] field4BusinessData, String field5PhoneMAC,
			String field6Reserved, String field7Reserved, String macKey, String systemMillis)
			throws PackException {
    	// Filled sequentially; copyFrom always points at the next free byte. The used prefix is
    	// copied out at the end.
    	byte[] tempData = new byte[MAXLENGTH];
		int copyFrom = 0;

        byte bitMapData = pbm.getValue();
        tempData[0] = bitMapData;
		copyFrom += 1;
        
        // 处理消息类型字段
        if(pbm.exist(FIELD1_REQUEST_TYPE)) {
        	// The type is written with no length prefix, so the receiver must know its length from
        	// the message type itself. getBytes uses the platform default charset here and for
        	// every later string field.
        	String type = pbm.getMsgType(pbm);
			System.arraycopy(type.getBytes(), 0, tempData, copyFrom, type.getBytes().length);
        	copyFrom += type.getBytes().length;
        } else {
        	throw new PackException("PhoneBitmap can not be null");
		}
        
        // 处理field2OperatorCode字段
        if (pbm.exist(FIELD2_OPERATOR_CODE)) {
        	if (TextUtils.isEmpty(field2OperatorCode)) {
        		throw new PackException("field2OperatorCode can not be null");
        	}
        	byte[] contentBytes = field2OperatorCode.getBytes();
			// A one-byte BCD length prefix. The same pattern is used for fields 3, 5 and 7.
			byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
			copyFrom += contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom += contentBytes.length;
        }
        
        // 处理field3LoginKey字段
        if (pbm.exist(FIELD3_LOGIN_KEY)) {
        	if (TextUtils.isEmpty(field3LoginKey)) {
        		throw new PackException("field3LoginKey can not be null");
        	}
        	byte[] contentBytes = field3LoginKey.getBytes();
			byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
			copyFrom += contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom += contentBytes.length;
        }
        
        // 处理field4BusinessData字段，末尾追加"|"和时间
        if (pbm.exist(FIELD4_BUSINESS_DATA)) {
        	if (field4BusinessData == null) {
        		throw new PackException("field4BusinessData can not be null");
        	}
        	// The time string is appended after a "|" separator. The receiving parser reads the
        	// last "|"-separated item to derive its key. Example: 10 data bytes and a 13-character
        	// systemMillis give a 14-byte tail and a 24-byte field.
        	byte[] tailMillisBytes = ("|" + systemMillis).getBytes();
			byte[] filed4Bytes = new byte[field4BusinessData.length + tailMillisBytes.length];
			System.arraycopy(field4BusinessData, 0, filed4Bytes, 0, field4BusinessData.length);
			System.arraycopy(tailMillisBytes, 0, filed4Bytes, field4BusinessData.length, tailMillisBytes.length);
			byte[] contentBytes = filed4Bytes;
			// Field 4 alone always uses a two-byte BCD length, because business data can exceed
			// what one byte holds.
			byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 2);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
			copyFrom += contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom += contentBytes.length;
        }
        
        // 处理field5PhoneMAC字段
        if (pbm.exist(FIELD5_PHONE_MAC)) {
        	if (TextUtils.isEmpty(field5PhoneMAC)) {
        		throw new PackException("field5PhoneMAC can not be null");
        	}
        	byte[] contentBytes = field5PhoneMAC.getBytes();
        	byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
			copyFrom += contentBytesLength.length;
        	System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
        	copyFrom += contentBytes.length;
        } else {
        	// Unlike fields 2, 3, 6 and 7, field 5 is mandatory: an unset bit is itself an error.
        	throw new PackException("field5PhoneMAC can not be null");
		}
        
        // 处理FIELD6_RESERVED字段
        if (pbm.exist(FIELD6_RESERVED)) {
        	if (TextUtils.isEmpty(field6Reserved)) {
        		throw new PackException("field6Reserved can not be null");
        	}
			byte[] contentBytes = field6Reserved.getBytes();
			byte[] contentBytesLength;
			try
			{
				// int2bcd throws ArithmeticException when the length does not fit in one byte. The
				// catch then switches this field to a marker-plus-two-byte form.
				contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			}
			catch (ArithmeticException e) {
				// 长度放不进一个字节时，先写标志0，再用两字节长度
				byte [] flag ={0};
				// A zero byte is written ahead of the two-byte length so the receiver can tell the
				// longer form apart.
				System.arraycopy(flag, 0, tempData, copyFrom, flag.length);
				copyFrom += flag.length;
				contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 2);
			}
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
			copyFrom += contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom += contentBytes.length;
        }
        
        // 处理FIELD7_RESERVED字段
        if (pbm.exist(FIELD7_RESERVED)) {
        	if (TextUtils.isEmpty(field7Reserved)) {
        		throw new PackException("field7Reserved can not be null");
        	}
			byte[] contentBytes = field7Reserved.getBytes();
			byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom, contentBytesLength.length);
			copyFrom += contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom += contentBytes.length;
        }
        
        // 处理FIELD8_MSG_MAC字段
        if (pbm.exist(8)) {
			// The MAC source is every byte written so far except the bitmap byte at index 0, which
			// is copyFrom - 1 bytes starting at index 1.
			byte[] macSource = new byte[copyFrom - 1];
			System.arraycopy(tempData, 1, macSource, 0, copyFrom -1);
			if (macKey != null) {
				// The MAC is the MD5 of the hex XOR string of the source followed by macKey. Its
				// bytes are appended as the last part of the message.
				byte[] macBytes = Md5.getMd5Bytes(ISO8583Utile.getXorString(macSource) + macKey);
				System.arraycopy(macBytes, 0, tempData, copyFrom, macBytes.length);
				copyFrom += macBytes.length;
			}
			else {
				throw new PackException("need mac key when it is login mode");
			}
        } else {
        	throw new PackException("FIELD8_MSG_MAC can not be null");
		}
        
        // Trims the 20480-byte buffer down to the bytes actually written.
        byte[] requestData = new byte[copyFrom];
		System.arraycopy(tempData, 0, requestData, 0, copyFrom);
        return requestData;
    }
    
 
}
