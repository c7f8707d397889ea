package com.lansavex.bramelin.mobile.iso8583;

/**
 * ISO8583报文组包，格式与主版本的com.bramelin.mobile.iso8583.PosISO8583Common相同。
 */
public class PosISO8583Common extends com.bramelin.mobile.iso8583.PosISO8583Common {

	/**
	 * 组装报文。
	 * 
	 * @param interactWithPos
	 *            不为null时计算MAC放入64域
	 */
	public byte[] Encoding(InteractWithPos interactWithPos) throws Exception {
		return Encoding(PosMessageDecoder.toMain(interactWithPos));
	}
}
