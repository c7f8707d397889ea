/*
 * Unpacks response bytes made of business data followed by a 16-byte MAC, and checks that MAC
 * before anything is returned. The key used for checking comes from the last "|"-separated item of
 * the business data, passed through Md5.getTimeKey. parse returns the split items, while parseExt
 * returns the raw business bytes.
 */
package com.lansavex.bramelin.mobile.client.message;

import com.lansavex.bramelin.mobile.LogUtil;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;

public class LsyMobileMsgParser {
	
	/**
	 * 解析手机消息，业务数据按"|"拆分，最后一项得到动态密钥，并校验md5
	 * 
	 * @param phoneBitmap
	 *            客户端发送过去的bitmap
	 * @param macKey
	 *            mac密钥
	 * @param data
	 *            收到的数据
	 * @return 拆分后的业务数据
	 * @throws PackException
	 */
	public static String[] parse(PhoneBitmap phoneBitmap,
			String macKey, byte[] data) throws PackException {
		try {

			byte[] businessData = getBusinessData(data);
			byte[] macData = getMacData(data);

            LogUtil.i("res bussiness data length:" + businessData.length);

            // split takes a regex, hence the escaped "|". Trailing empty items are dropped, so the
            // key comes from the last non-empty item.
            String[] busData = new String(businessData).split("\\|");
            if (!verifyMac(Md5.getTimeKey(busData[busData.length - 1]), businessData, macData)) {
                throw new MacCheckException(1);
            }

            return busData;

		} catch (MacCheckException e) {
			// A MAC mismatch is rethrown unchanged. Every other failure, such as data shorter than
			// 16 bytes, becomes a PackException with a structure-error message.
			throw e;
		} catch (Exception e) {
			throw new PackException("phone msg's structure error");
		}

	}

	/**
	 * 解析手机消息，业务数据最后一项得到动态密钥，并校验md5
	 * 
	 * @param phoneBitmap
	 *            客户端发送过去的bitmap
	 * @param macKey
	 *            mac密钥
	 * @param data
	 *            收到的数据
	 * @return 业务数据
	 * @throws PackException
	 */
	public static byte[] parseExt(PhoneBitmap phoneBitmap,
			String macKey, byte[] data) throws PackException {
		try {

			byte[] businessData = getBusinessData(data);
			byte[] macData = getMacData(data);

			String[] busData = new String(businessData).split("\\|");
			if (!verifyMac(Md5.getTimeKey(busData[busData.length - 1]), businessData, macData)) {
				throw new MacCheckException(1);
			}

			// Returns the business bytes as received, including the trailing "|" item used for the
			// key.
			return businessData;

		} catch (MacCheckException e) {
			throw e;
		} catch (Exception e) {
			throw new PackException("phone msg's structure error");
		}
	}

	/**
	 * 校验mac
	 *
	 * @param macKey
	 * @param businessData
	 * @param macData
	 * @throws Exception
	 */
	private static boolean verifyMac(String macKey, byte[] businessData,
			byte[] macData) throws Exception {
		String resMacValue = ISO8583Utile.bytesToHexString(macData);

		//需要校验md5
		String sourceHexStr = ISO8583Utile.getXorString(businessData);
		LogUtil.i("sourceHexStr:" + sourceHexStr);
        // Recomputes the MAC the way the packager builds it: the MD5 hex of the XOR string
        // followed by the key. It is compared without regard to case against the hex of the
        // received 16 bytes.
        String macHexStr = Md5.getMd5Str(sourceHexStr + macKey);
		LogUtil.i("macHexStr:" + macHexStr);
		boolean verify = macHexStr.equalsIgnoreCase(resMacValue);
		return verify;

	}

	/**
	 * 得到返回数据中除末尾16字节mac外的业务数据
	 * 
	 * @param data
	 *            返回数据
	 * @return 业务数据
	 * @throws Exception
	 */
	private static byte[] getBusinessData(byte[] data) throws Exception {
		// Fewer than 16 bytes of input gives a negative array size, which parse and parseExt
		// report as PackException.
		byte[] resData = new byte[data.length - 16];
		System.arraycopy(data, 0, resData, 0, resData.length);
		return resData;
	}

	/**
	 * 得到返回数据末尾16字节的mac
	 * 
	 * @param data
	 *            返回数据
	 * @return mac
	 * @throws Exception
	 */
	private static byte[] getMacData(byte[] data) throws Exception {
		byte[] responseMac = new byte[16];
		System.arraycopy(data, data.length - 16, responseMac, 0, 16);
		return responseMac;
	}
	
}
