package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * BER-TLV解码，由主版本的BerTlvDecoder解码后转为本版本的BerTlvObject。
 */
public class BerTlvDecoder {

	public BerTlvObject[] decode(byte[] data) {
		com.bramelin.mobile.iso8583.utils.BerTlvObject[] decoded = new com.bramelin.mobile.iso8583.utils.BerTlvDecoder()
				.decode(data);
		BerTlvObject[] objects = new BerTlvObject[decoded.length];
		for (int i = 0; i < decoded.length; i++) {
			objects[i] = new BerTlvObject(decoded[i].getTag(), decoded[i].getByteValue());
		}
		return objects;
	}
}
