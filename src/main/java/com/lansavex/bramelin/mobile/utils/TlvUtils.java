package com.lansavex.bramelin.mobile.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * BER-TLV 解析，由主版本的 TlvUtils 解析后换成本版本的 Tlv
 */
public class TlvUtils {

	public static Map<String, Tlv> builderTlvMap(String hexTlv) {
		Map<String, Tlv> map = new HashMap<String, Tlv>();
		for (com.bramelin.mobile.utils.Tlv tlv : com.bramelin.mobile.utils.TlvUtils.builderTlvMap(hexTlv).values()) {
			map.put(tlv.getTag(), new Tlv(tlv.getTag(), tlv.getLength(), tlv.getValue()));
		}
		return map;
	}

}
