/*
 * Parses a hex string of back-to-back tag-length-value records, two hex characters per byte. The
 * result is either a list that keeps order and duplicates or a map keyed by tag. Both builders
 * move one cursor through getTag, then getLengthAndPosition, then the value, and stop when the
 * cursor equals the string length. For 9F2608 followed by data, the tag is 9F26, the length is 8,
 * and the next 16 characters are the value.
 */
package com.bramelin.mobile.iso8583.utils;

import com.bramelin.mobile.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TlvTools {

	/**
	 * 获取list集合
	 * 
	 * @param hexString
	 * @return
	 */
	public static List<TlvModel> builderTlvList(String hexString) {
		List<TlvModel> tlvs = new ArrayList<TlvModel>();
		int position = 0;
		// 循环获取TLV
		while (position != len(hexString)) {
			/**
			 * 获取Tag
			 */
			String _hexTag = getTag(hexString, position);
			position = position + _hexTag.length();
			/**
			 * 获取length
			 */
			LPositonModel l_position = getLengthAndPosition(hexString, position);
			/* length */
			int _vl = l_position.getVl();
			/* 重新赋值position */
			position = l_position.getPosition();

			/**
			 * 获取value
			 */
			String _value = substr(hexString, position, position + _vl * 2);
			// substr clamps the end, so a value cut short by the end of the input is kept shorter
			// and the loop then ends. A null input never enters the loop and gives an empty list.
			position = position + _value.length();

			/* 赋值 */
			tlvs.add(new TlvModel(_hexTag, _vl, _value));
		}
		return tlvs;
	}

	/**
	 * 获取Map结果集
	 * 
	 * @param hexString
	 * @return
	 */
	public static Map<String, TlvModel> builderTlvMap(String hexString) {
		// Tags are the keys, so when a tag repeats only its last record is kept.
		Map<String, TlvModel> tlvs = new HashMap<String, TlvModel>();
		int position = 0;

		while (position != hexString.length()) {
			/**
			 * 获取Tag
			 */
			String _hexTag = getTag(hexString, position);
			position = position + _hexTag.length();
			/**
			 * 获取length
			 */
			LPositonModel l_position = getLengthAndPosition(hexString, position);
			/* length */
			int _vl = l_position.getVl();
			/* 重新赋值position */
			position = l_position.getPosition();

			/**
			 * 获取value
			 */
			String _value = hexString.substring(position, position + _vl * 2);
			// The value here comes from substring, which throws StringIndexOutOfBoundsException
			// when the declared length runs past the input instead of clamping like the list
			// builder.
			position = position + _value.length();

			/* 只记录tag和长度，值可能含卡片敏感数据 */
			AppLogger.info("tag[" + _hexTag + "]:[" + _vl + "]");
			/* 赋值 */
			tlvs.put(_hexTag, new TlvModel(_hexTag, _vl, _value));
		}
		return tlvs;
	}

	/**
	 * 获取length的长度和值
	 * 
	 * @param hexString
	 * @param position
	 * @return
	 */
	private static LPositonModel getLengthAndPosition(String hexString,
			int position) {
		String firstByteString = hexString.substring(position, position + 2);
		/* 获取第一字节的值 */
		int firstByte = Integer.parseInt(firstByteString, 16);
		/* 第一个字节最高位为0时，该字节本身即为长度 */
		boolean needAdd = (firstByte >>> 7 & 1) == 0;
		/* length, _L */
		String hexLength;

		// A high bit of 0 means the byte is the length itself, so 0A gives 10 bytes. For 81C8 the
		// high bit is set, one more byte follows, and the length is C8, which is 200.
		if (needAdd) {
			/* 重新获取position */
			position = position + 2;
			hexLength = hexString.substring(position - 2, position);
		} else {
			// The low seven bits give how many length bytes follow. Four bytes above 7FFFFFFF make
			// parseInt throw NumberFormatException.
			final int _L_Len = firstByte & 0x7f;
			/* 提前赋值position位置 */
			position = position + 2;
			/* 获取L长度 */
			hexLength = hexString.substring(position, position + _L_Len * 2);
			/* 重新赋值position */
			position = position + _L_Len * 2;
		}

		/* 长度 */
		return new LPositonModel(Integer.parseInt(hexLength, 16), position);
	}

	/**
	 * 获得打包Tag
	 * 
	 * @param hexString
	 * @param position
	 * @return
	 */
	private static String getTag(String hexString, int position) {
		// A first byte whose low five bits are all set, such as 9F, takes one more byte and gives
		// a four-character tag. Otherwise the tag is one byte.
		int tagFirstByte = Integer
				.parseInt(substr(hexString, position, position + 2), 16);
		/* 判定tag的存储16进制是否为4位，如果不是，此时为两位 */
		String _hexTag = (tagFirstByte & 0x1F) == 0x1F ? hexString.substring(
				position, position + 4) : hexString.substring(position,
				position + 2);
		return _hexTag;
	}

	/**
	 * Works like a lenient substring: negative indices count from the end, and an end past the
	 * length is cut to it. So substr of ABCD from -3 to -1 is BC, from 1 to 9 is BCD, a start
	 * beyond the end gives an empty string, and null returns null.
	 */
	public static String substr(String str, int start, int end) {
		String ret = null;

		if (str == null) {
			ret = null;
		} else {
			int slen = str.length();

			if (end < 0) {
				end = slen + end;
			}

			if (start < 0) {
				start = slen + start;
			}

			if (end > slen) {
				end = slen;
			}

			if (start > end) {
				ret = "";
			} else {
				if (start < 0) {
					start = 0;
				}

				if (end < 0) {
					end = 0;
				}

				ret = str.substring(start, end);
			}
		}

		return ret;
	}

	/**
	 * 字符串长度，null时返回0
	 * 
	 * @param str
	 * @return
	 */
	public static int len(String str) {
		if (str == null) {
			return 0;
		}
		int strLen = str.length();

		return strLen;
	}

}
