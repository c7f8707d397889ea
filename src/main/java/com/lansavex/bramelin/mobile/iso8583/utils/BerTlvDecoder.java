package com.lansavex.bramelin.mobile.iso8583.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV解码，由主版本的BerTlvDecoder解码后转为本版本的BerTlvObject。
 */
public class BerTlvDecoder {

	public List<BerTlvObject> decode(byte[] data) {
		List<BerTlvObject> objects = new ArrayList<BerTlvObject>();
		for (com.bramelin.mobile.iso8583.utils.BerTlvObject object : new com.bramelin.mobile.iso8583.utils.BerTlvDecoder()
				.decode(data)) {
			objects.add(new BerTlvObject(object.getTag(), object.getByteValue()));
		}
		return objects;
	}
}
