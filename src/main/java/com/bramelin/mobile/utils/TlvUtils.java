package com.bramelin.mobile.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * BER-TLV 解析
 */
public class TlvUtils {

	/**
	 * 把十六进制的 TLV 串解析成 标签 -> Tlv 的表，标签为大写十六进制
	 */
	public static Map<String, Tlv> builderTlvMap(String hexTlv) {
		Map<String, Tlv> map = new HashMap<String, Tlv>();
		String hex = hexTlv.toUpperCase();
		int pos = 0;
		while (pos + 4 <= hex.length()) {
			// 标签：首字节低5位全1时后面还有标签字节，后续字节最高位为1时继续
			int tagEnd = pos + 2;
			if ((Integer.parseInt(hex.substring(pos, pos + 2), 16) & 0x1F) == 0x1F) {
				while ((Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) == 0x80) {
					tagEnd += 2;
				}
				tagEnd += 2;
			}
			String tag = hex.substring(pos, tagEnd);
			pos = tagEnd;
			// 长度：小于0x80为单字节，0x81/0x82 表示后面1/2个字节是长度
			int len = Integer.parseInt(hex.substring(pos, pos + 2), 16);
			pos += 2;
			if (len > 0x80) {
				int n = len - 0x80;
				len = Integer.parseInt(hex.substring(pos, pos + n * 2), 16);
				pos += n * 2;
			}
			String value = hex.substring(pos, pos + len * 2);
			pos += len * 2;
			map.put(tag, new Tlv(tag, len, value));
		}
		return map;
	}

}
