package com.lansavex.bramelin.mobile.iso8583;

import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;

/**
 * pos通讯各个电文报文解析类，格式与主版本的com.bramelin.mobile.iso8583.PosMessageDecoder相同。
 */
public class PosMessageDecoder {

	/**
	 * 解析ISO8583报文。
	 * 
	 * @param interactWithPos
	 *            不为null且报文带64域时校验MAC
	 * @throws MacCheckException
	 *             MAC校验失败（MSG_8583_MAC_ERROR）
	 */
	public static UnionPayBean decoding(byte[] msg8583, InteractWithPos interactWithPos) {
		UnionPayBean unionPayBean = new UnionPayBean();
		if (!com.bramelin.mobile.iso8583.PosMessageDecoder.decoding(msg8583, unionPayBean, toMain(interactWithPos))) {
			throw new MacCheckException(MacCheckException.MSG_8583_MAC_ERROR);
		}
		return unionPayBean;
	}

	static com.bramelin.mobile.iso8583.InteractWithPos toMain(final InteractWithPos interactWithPos) {
		if (interactWithPos == null) {
			return null;
		}
		return new com.bramelin.mobile.iso8583.InteractWithPos() {
			@Override
			public String generateMacWithPos(String msg) {
				return interactWithPos.generateMacWithPos(msg);
			}
		};
	}
}
