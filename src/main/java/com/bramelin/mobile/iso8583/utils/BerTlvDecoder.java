package com.bramelin.mobile.iso8583.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV解码，与BerTlvEncoder对应；tag首字节低5位全为1时为多字节tag。
 */
public class BerTlvDecoder {

	public BerTlvObject[] decode(byte[] data) {
		List<BerTlvObject> objects = new ArrayList<BerTlvObject>();
		int position = 0;
		while (position < data.length) {
			int tagStart = position;
			if ((data[position++] & 0x1F) == 0x1F) {
				// 后续tag字节最高位为1时继续
				while ((data[position++] & 0x80) != 0) {
				}
			}
			byte[] tag = new byte[position - tagStart];
			System.arraycopy(data, tagStart, tag, 0, tag.length);

			int len = data[position++] & 0xFF;
			if (len > 0x80) {
				int count = len & 0x7F;
				len = 0;
				for (int i = 0; i < count; i++) {
					len = (len << 8) | (data[position++] & 0xFF);
				}
			}
			byte[] value = new byte[len];
			System.arraycopy(data, position, value, 0, len);
			position += len;
			objects.add(new BerTlvObject(ISO8583Utile.bytesToHexString(tag), value));
		}
		return objects.toArray(new BerTlvObject[objects.size()]);
	}
}
