/*
 * Parses a hex string of TLV data into TlvModel objects, either as an ordered list or as a map
 * keyed by tag. Both parsers run the same loop: getTag reads a one- or two-byte tag, then
 * getLengthAndPosition decodes the length and returns where the value starts. The value takes two
 * hex characters per byte, and position moves past it before the next tag is read.
 */
package com.lansavex.bramelin.mobile.iso8583.utils;

import com.lansavex.bramelin.mobile.MeA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TlvTools {

	/**
	 * 将16进制的格式化Tlv列表转换为对象
	 * 
	 * @param sTlv
	 * @return
	 */
	public static List<TlvModel> builderTlvList(String sTlv) {
		List<TlvModel> tlvs = new ArrayList<TlvModel>();
		int position = 0;
		// The loop stops only when position lands exactly on the string length, so the input must
		// hold whole tag-length-value records.
		while (position != len(sTlv)) {
			String _hexTag = getTag(sTlv, position); // 获取Tag标签的16进制字符串
			position += len(_hexTag); // 加上_hexTag长度，为了下次循环时候跳过已经解析过的TAG
			LPositonModel l_position = getLengthAndPosition(sTlv, position); // 获取Value段的长度和开始下标
			int _vl = l_position.getVl(); // Value段的长度
			position = l_position.getPosition(); // 获取Value段的开始下标,将逻辑提前下次循环时候跳过定位
			// The length counts bytes, so 3 bytes take 6 hex characters; substr clamps at the end,
			// so a short tail gives a shorter value and still reaches the end of the string.
			String _value = substr(sTlv, position, position + _vl * 2); // 根据上面取到的长度，包括Value开始下标，截取字符串
			position += len(_value); // 加上Value段的长度
			tlvs.add(new TlvModel(_hexTag, _vl, _value));
		}
		return tlvs;
	}

	public static Map<String, TlvModel> builderTlvMap(String sTlv) {
		Map<String, TlvModel> tlvs = new HashMap<String, TlvModel>();
		int position = 0;
		// Uses substring directly, so a truncated value throws StringIndexOutOfBoundsException; a
		// repeated tag replaces the earlier entry in the map.
		while (position != sTlv.length()) {
			String _hexTag = getTag(sTlv, position); // 获取Tag标签的16进制字符串
			position += _hexTag.length(); // 加上_hexTag长度，为了下次循环时候跳过已经解析过的TAG
			LPositonModel l_position = getLengthAndPosition(sTlv, position); // 获取Value段的长度和开始下标
			int _vl = l_position.getVl(); // Value段的长度
			position = l_position.getPosition(); // 获取Value段的开始下标,将逻辑提前下次循环时候跳过定位
			String _value = sTlv.substring(position, position + _vl * 2); // 根据上面取到的长度，包括Value开始下标，截取字符串
			position += _value.length(); // 加上Value段的长度
			MeA.i("tag[" + _hexTag + "]:[" + _value + "," + _vl + "]");
			tlvs.put(_hexTag, new TlvModel(_hexTag, _vl, _value));
		}
		return tlvs;
	}

	/**
	 * 以获取Value段的长度和开始坐标
	 * 
	 * @param sTlv
	 * @param position
	 * @return
	 */
	private static LPositonModel getLengthAndPosition(String sTlv, int position) {
		// A high bit of 0 means the byte is the length itself, so "05" gives 5. Otherwise the low
		// seven bits count the length bytes that follow, so "8181" gives one byte, 0x81, which is
		// 129.
		String firstByteString = sTlv.substring(position, position + 2);
		int firstByte = Integer.parseInt(firstByteString, 16);
		String hexLength;
		if (((firstByte >>> 7) & 0x01) == 0) { // 如果无条件移位最高位为0，表示这个8583格式为长度
			hexLength = sTlv.substring(position, position + 2); // 无条件返回长度的16进制字符串
			position += 2; // 跳过这个字节
		} else {
			int _L_Len = firstByte & (0x7F); // 无条件获取第一个字节的最低7位数字
			position += 2; // 跳过已读字节
			hexLength = sTlv.substring(position, position + (_L_Len * 2)); // 将真实Value的长度的16进制字符串无条件取出
			position += _L_Len * 2; // 跳过纯值长度字节
		}
		// Value段的长度及其开始下标
		return new LPositonModel(Integer.parseInt(hexLength, 16), position);
	}

	/**
	 * 获取Tag
	 * 
	 * @param sTlv
	 * @param position
	 * @return
	 */
	private static String getTag(String sTlv, int position) {
		String _hexTag;
		// Low five bits all set means a two-byte tag: 0x9F & 0x1F is 0x1F, so "9F26" is read as
		// four characters, while "5A" is read as two.
		int First_tag = Integer.parseInt(substr(sTlv, position, position + 2), 16);
		if ((First_tag & (0x1F)) == 31) { // 如果tag标签为2个字节
			_hexTag = sTlv.substring(position, position + 4); // 无条件返回2个字节长度的tag的16进制字符串
		} else {
			_hexTag = sTlv.substring(position, position + 2); // 1个字节长度的tag的16进制字符串
		}
		return _hexTag;
	}

	/**
	 * 字符串截取
	 * 
	 * @param s
	 * @param start
	 * @param end
	 * @return
	 */
	public static String substr(String s, int start, int end) {
		// Negative indices count from the end, so substr("ABCDEF", -2, 6) gives "EF"; end is
		// capped at the length, and start past end gives "".
		if (s == null) {
			return null;
		} else {
			if (end < 0) {
				end += s.length();
			}
			if (start < 0) {
				start += s.length();
			}
			if (end > s.length()) {
				end = s.length();
			}
			if (start > end) {
				return "";
			}
			if (start < 0) {
				start = 0;
			}
			if (end < 0) {
				end = 0;
			}
			return s.substring(start, end);
		}
	}

	/**
	 * 计算字符长度
	 * 
	 * @param s
	 * @return
	 */
	public static int len(String s) {
		// Returns 0 for null instead of throwing.
		return s == null ? 0 : String.valueOf(s).length();
	}
}
