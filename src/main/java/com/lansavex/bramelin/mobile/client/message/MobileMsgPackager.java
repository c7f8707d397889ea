/*
 * Builds one phone request as a byte array: a bitmap byte, the message type code, every field the
 * bitmap enables with a length prefix before each, and the MAC bytes last. PhoneBitmap supplies
 * the bitmap byte and the type code, and decides which of fields 2, 3, 4, 6 and 7 are written.
 * Fields 1, 5 and 8 must be set in it, or packing fails. The MAC covers everything written after
 * the bitmap byte, so it can only be added once every field is in place. Any missing required
 * value raises PackException before anything is returned.
 */
package com.lansavex.bramelin.mobile.client.message;

import android.text.TextUtils;

import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

/**
 * 打包工具类。
 * 
 */
public class MobileMsgPackager {
	
	/** 请求消息类型 */
	private final static int FIELD1_REQUEST_TYPE = 1;
	
	/** 操作员代码 */
	private final static int FIELD2_OPERATOR_CODE = 2;
	
	/** 登录密钥 */
	private final static int FIELD3_LOGIN_KEY = 3;

	/** 商户业务数据 */
	private final static int FIELD4_BUSINESS_DATA = 4;
	
	/** 手机MAC */
	private final static int FIELD5_PHONE_MAC = 5;
	
	/** 保留1*/
	private final static int FIELD6_RESERVED = 6;

	/** 保留2*/
	private final static int FIELD7_RESERVED = 7;
	
	/** 报文缓冲区最大长度 */
	private final static int MAXLENGTH = 20480;

	/**
	 * 手机交易组包。
	 * 
	 * @param pbm					交易请求位图
	 * @param field2OperatorCode	操作员代码
	 * @param field3LoginKey		登录密钥
	 * @param field4BusinessData	商户业务数据
	 * @param field5PhoneMAC		手机MAC
	 * @param field6Reserved		保留1
	 * @param field7Reserved		保留2
	 * @param phoneMacMode			MAC模式
	 * @param macKey				MACKEY
	 * @param time					未登录模式下追加到业务数据后的时间
	 * @param customerNo			未登录模式下追加到业务数据后的客户号
	 * 
	 * @return 组装好的请求报文
	 * @throws PackException
	 */
	public static byte[] makePhoneMsg(PhoneBitmap pbm, String field2OperatorCode, 
			String field3LoginKey, byte[] field4BusinessData, String field5PhoneMAC, 
			String field6Reserved, String field7Reserved, PhoneMacMode phoneMacMode, String macKey,String time,String customerNo) throws PackException {
		
		// Fields are staged in a fixed 20480-byte buffer, and copyFrom is the next free offset; a
		// longer message makes System.arraycopy throw IndexOutOfBoundsException rather than
		// PackException.
		byte[] tempData = new byte[MAXLENGTH];
		int copyFrom = 0;
		
		// 组装位图
		byte bitMapData = pbm.getValue();
		// The bitmap byte sits at offset 0 and is later left out of the MAC source.
		tempData[0] = bitMapData;
		copyFrom = copyFrom + 1;
		
		if (!pbm.exist(FIELD1_REQUEST_TYPE)){
			throw new PackException("PhoneBitmap can not be null");
		}
		
		// 组装消息类型
		String type = pbm.getMsgType(pbm);
		// The type code has no length prefix; every code in PhoneBitmap's map has four digits,
		// such as "0003", so it takes four bytes here.
		System.arraycopy(type.getBytes(), 0, tempData, copyFrom, type.getBytes().length);
		copyFrom = copyFrom + type.getBytes().length;
		
		// 组装操作员代码
		if (pbm.exist(FIELD2_OPERATOR_CODE)){
			if (TextUtils.isEmpty(field2OperatorCode)){
				throw new PackException("field2OperatorCode can not be null");
			}
			byte[] contentBytes = field2OperatorCode.getBytes();
			// The prefix is one byte from ByteUtil.int2bcd(length, 1), and length counts the bytes
			// from getBytes() in the platform charset, not the characters.
			byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom,
							contentBytesLength.length);
			copyFrom = copyFrom + contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom = copyFrom + contentBytes.length;
		}
		
		// 组装登录密钥
		if (pbm.exist(FIELD3_LOGIN_KEY)){
			if (TextUtils.isEmpty(field3LoginKey)){
				throw new PackException("field3LoginKey can not be null");
			}
			byte[] contentBytes = field3LoginKey.getBytes();
			// Field 3 uses the same one-byte length-prefixed layout as field 2.
			byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom,
							contentBytesLength.length);
			copyFrom = copyFrom + contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom = copyFrom + contentBytes.length;
		}
		
		// 组装商户业务数据
		if (pbm.exist(FIELD4_BUSINESS_DATA)){
			// Only null is rejected, so an empty array is packed with a zero length.
			if (field4BusinessData == null){
				throw new PackException("field4BusinessData can not be null");
			}
			
			byte[] contentBytes = field4BusinessData;
			
			// In unlogin mode the business data gets "|" + time appended, plus "|" + customerNo
			// when that is not blank; for example data "A", time "T" and customer "C" become
			// "A|T|C".
			if (PhoneMacMode.MSG_MAC_TYPE_UNLOGIN.compareTo(phoneMacMode) == 0) {
				byte[] filed4Bytes;
				
				byte[] tailMillisBytes = ("|" + time).getBytes();
				// Null, empty and whitespace-only customer numbers all leave just "|" + time; a
				// null time is appended as the text "null".
				if(customerNo != null && !customerNo.equals("") && !"".equals(customerNo.trim())) {
					tailMillisBytes = ("|" + time + "|" + customerNo).getBytes();
					MeA.i(new String(tailMillisBytes)+"----====++++===----");
				}
				
				filed4Bytes = new byte[field4BusinessData.length + (tailMillisBytes).length];
				System.arraycopy(field4BusinessData, 0, filed4Bytes, 0,
						field4BusinessData.length);
				System.arraycopy(tailMillisBytes, 0, filed4Bytes, field4BusinessData.length,
						tailMillisBytes.length);     
				
				contentBytes = filed4Bytes;
			}
			
			// Only field 4 gets a two-byte prefix, int2bcd(length, 2), and that length includes
			// any appended time and customer number.
			byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 2);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom,
							contentBytesLength.length);
			copyFrom = copyFrom + contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom = copyFrom + contentBytes.length;
		}
		
		// 组装手机MAC
		if (!pbm.exist(FIELD5_PHONE_MAC)){
			throw new PackException("field5PhoneMAC can not be null");
		}
		
		// Field 5 is required both in the bitmap and as a non-empty argument, so it is always
		// written; its variables are declared at method scope and reused by fields 6 and 7.
		if (TextUtils.isEmpty(field5PhoneMAC)){
			throw new PackException("field5PhoneMAC can not be null");
		}
		byte[] contentBytes = field5PhoneMAC.getBytes();
		byte[] contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
		System.arraycopy(contentBytesLength, 0, tempData, copyFrom,
						contentBytesLength.length);
		copyFrom = copyFrom + contentBytesLength.length;
		System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
		copyFrom = copyFrom + contentBytes.length;
		
		// 组装保留域
		if (pbm.exist(FIELD6_RESERVED)){
			if (TextUtils.isEmpty(field6Reserved)){
				throw new PackException("field6Reserved can not be null");
			}
			contentBytes = field6Reserved.getBytes();
			contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom,
							contentBytesLength.length);
			copyFrom = copyFrom + contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom = copyFrom + contentBytes.length;
		}
		
		if (pbm.exist(FIELD7_RESERVED)){
			if (TextUtils.isEmpty(field6Reserved)){
				throw new PackException("field6Reserved can not be null");
			}
			contentBytes = field6Reserved.getBytes();
			contentBytesLength = ByteUtil.int2bcd(contentBytes.length, 1);
			System.arraycopy(contentBytesLength, 0, tempData, copyFrom,
							contentBytesLength.length);
			copyFrom = copyFrom + contentBytesLength.length;
			System.arraycopy(contentBytes, 0, tempData, copyFrom, contentBytes.length);
			copyFrom = copyFrom + contentBytes.length;
		}
		
		// 检验MAC
		if (!pbm.exist(8)) {
			throw new PackException("FIELD8_MSG_MAC can not be null");
		}
		
		// The MAC source runs from offset 1 to copyFrom-1, which is the type code and all fields
		// without the bitmap byte.
		byte[] macSource = new byte[copyFrom - 1];
		System.arraycopy(tempData, 1, macSource, 0, copyFrom - 1);
		// 交易类型为登陆类型,使用外传KEY
		byte[] macBytes;
		if (macKey != null) {
			// The MAC is Md5.getMd5Bytes over ISO8583Utile.getXorString(macSource) joined with
			// macKey; a null macKey fails in either mode.
			macBytes = Md5.getMd5Bytes(ISO8583Utile.getXorString(macSource) + macKey);
		}else{
			throw new PackException("need mac key when it is login mode");
		}
		
		// 组装8583返回结果
		System.arraycopy(macBytes, 0, tempData, copyFrom, macBytes.length);
		copyFrom = copyFrom + macBytes.length;
		// Only the copyFrom bytes actually used are copied out of the 20480-byte buffer into the
		// returned array.
		byte[] requestData = new byte[copyFrom];
		System.arraycopy(tempData, 0, requestData, 0, copyFrom);
		
		return requestData;
	}
	
}
