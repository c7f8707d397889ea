/*
 * Checks and unpacks a reply whose last 16 bytes are a MAC over the business data before them.
 * Both entry points split the reply, choose the MAC key from the mode and the response code,
 * recompute the digest through verifyMac, and then return the data or throw. parse returns the
 * "|"-split strings, and parseExt returns the raw bytes.
 */
package com.lansavex.bramelin.mobile.client.message;

import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;

/**
 * 
 * 解包工具类。
 * 
 */
public class MobileMsgParser {
	
	/**
	 * 解析手机报文
	 * 
	 * @param phoneMacMode		PhoneMac模式
	 * @param phoneBitmap		PhoneBitmap		
	 * @param key				MAC密钥
	 * @param data				返回报文
	 * @return 按"|"拆分后的业务数据
	 * @throws PackException
	 */
	public static String[] parse(PhoneMacMode phoneMacMode,PhoneBitmap phoneBitmap,String key, byte[] data) throws PackException{
		
		try{
			// 分离业务数据和mac
			byte[] businessData = getBusinessData(data);
			byte[] macData = getMacData(data);
			
			MeA.i("res bussiness data:"+new String(businessData));
			
			String[] busData = new String(businessData).split("\\|");
			
			// 检验mac
			boolean checkResult;
			
			if (PhoneMacMode.MSG_MAC_TYPE_UNLOGIN.compareTo(phoneMacMode) == 0) {
				checkResult = verifyMac(Md5.getTimeKey(busData[busData.length -1]),businessData,macData);
				if(!checkResult){throw new MacCheckException(1);}
			}else{
				// In login mode, a first field of exactly "00" selects the caller's key; other
				// codes, like every unlogin reply, use Md5.getTimeKey on the last field.
				String macKey = "00".equals(busData[0])?key:Md5.getTimeKey(busData[busData.length -1]);
					checkResult = verifyMac(macKey,businessData,macData);
					if(!checkResult){throw new MacCheckException(1);}
			}
			
			return busData;
		}catch (MacCheckException e) {
			throw e;
		}catch (Exception e) {
			throw new PackException("phone msg's structure error");
		}
	}
	
	public static byte[] parseExt(PhoneMacMode phoneMacMode,PhoneBitmap phoneBitmap,String key, byte[] data) throws PackException{
		
		try{
			// 分离业务数据和mac
			byte[] businessData = getBusinessData(data);
			byte[] macData = getMacData(data);
			// This compares the first two bytes, not the first field: "001|..." selects the passed
			// key here but the time key in parse.
			String responseCode = new String(businessData,0,2);
			// 检验mac：只有登录模式下的成功应答用传入的密钥，其余都用末字段的时间密钥
			String macKey = key;
			if (PhoneMacMode.MSG_MAC_TYPE_LOGIN.compareTo(phoneMacMode) != 0 || !"00".equals(responseCode)) {
				String[] busData = new String(businessData).split("\\|");
				macKey = Md5.getTimeKey(busData[busData.length -1]);
			}
			boolean checkResult = verifyMac(macKey,businessData,macData);
			if(!checkResult){throw new MacCheckException(1);}
			// The data is returned with the MAC stripped and without splitting.
			return businessData;
		}catch (MacCheckException e) {
			throw e;
		}catch (Exception e) {
			throw new PackException("phone msg's structure error");
		}
	}
	
	/** verify mac is the same from server and from phone */
	private static boolean verifyMac(String aeskey,byte[] businessData, byte[] macData)throws Exception{
		String resMacValue = ISO8583Utile.bytesToHexString(macData);
		String macSource = ISO8583Utile.getXorString(businessData);
		MeA.i("sourceHexStr:"+macSource);
		// The received MAC, hex-encoded by ISO8583Utile, is compared ignoring case with
		// Md5.getMd5Str of the XOR string plus the key, the same recipe the packager uses.
		String macValue = Md5.getMd5Str(macSource + aeskey);
		MeA.i("macHexStr:"+macValue);
		return macValue.equalsIgnoreCase(resMacValue);
	}
	
	// 返回数据——商户业务数据
	private static byte[] getBusinessData(byte[] data) throws Exception{
		byte[] resData = new byte[data.length - 16];
		System.arraycopy(data, 0, resData, 0, resData.length);
		return resData;
	}
	
	// 返回数据——MAC
	private static byte[] getMacData(byte[] data) throws Exception {
		byte[] responseMac = new byte[16];
		System.arraycopy(data, data.length - 16, responseMac, 0,
				16);
		return responseMac;
	}
	
}
