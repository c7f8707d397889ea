package com.bramelin.mobile.iso8583.utils;

import java.io.ByteArrayOutputStream;

/**
 * BER-TLV编码：tag按其十六进制写出，长度小于128用一个字节，否则0x81/0x82加长度字节。
 */
public class BerTlvEncoder {

	public byte[] encode(BerTlvObject[] objects) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (BerTlvObject object : objects) {
			if (object == null) {
				continue;
			}
			byte[] tag = ISO8583Utile.hexStringToByte(object.getTag());
			byte[] value = object.getByteValue() == null ? new byte[0] : object.getByteValue();
			out.write(tag, 0, tag.length);
			int len = value.length;
			if (len < 0x80) {
				out.write(len);
			} else if (len <= 0xFF) {
				out.write(0x81);
				out.write(len);
			} else {
				out.write(0x82);
				out.write(len >> 8);
				out.write(len & 0xFF);
			}
			out.write(value, 0, len);
		}
		return out.toByteArray();
	}
}
