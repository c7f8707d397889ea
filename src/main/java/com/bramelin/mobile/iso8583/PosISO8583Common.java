package com.bramelin.mobile.iso8583;

import com.bramelin.mobile.iso8583.utils.EncodeType;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.LengthType;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.POSISO8583Exception;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * ISO8583报文的格式定义及组包。
 * <p>
 * 报文格式：消息类型（4位数字，2字节BCD）+ 位图（8字节，位1为最高位）+ 按域号升序的各域。
 * 各域的编码见FIELDS：BCD域定长时右对齐左补0，变长时左对齐右补0，长度前缀为数字位数；ASCII域（UTF-8）
 * 定长时右补空格，长度前缀为字节数；BINARY域的值为十六进制字符串，长度前缀为字节数。LLVAR为1字节BCD
 * 长度，LLLVAR为2字节BCD长度（最长9999，签名图片的62域可达1500字节）。子域（如601为60.1）按SUB_FIELDS的长度依次拼成父域，-1表示余下全部。
 * 域56为错误信息（二进制）。
 * <p>
 * MAC：传入InteractWithPos时置位图第64位，对消息类型至最后一个域（不含64域）的字节计算
 * ISO8583Utile.getXorString，交给generateMacWithPos，返回值（16位十六进制为8字节，否则取其字节补足8字节）
 * 作为64域。
 */
public class PosISO8583Common {

	static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * 域定义
	 */
	static class FieldDef {
		final EncodeType encodeType;
		final LengthType lengthType;
		final int length;

		FieldDef(EncodeType encodeType, LengthType lengthType, int length) {
			this.encodeType = encodeType;
			this.lengthType = lengthType;
			this.length = length;
		}
	}

	static final Map<Integer, FieldDef> FIELDS = new HashMap<Integer, FieldDef>();
	static final Map<Integer, int[]> SUB_FIELDS = new HashMap<Integer, int[]>();

	static {
		def(2, EncodeType.BCD, LengthType.LLVAR, 19);
		def(3, EncodeType.BCD, LengthType.APPOINT, 6);
		def(4, EncodeType.BCD, LengthType.APPOINT, 12);
		def(7, EncodeType.BCD, LengthType.APPOINT, 10);
		def(11, EncodeType.BCD, LengthType.APPOINT, 6);
		def(12, EncodeType.BCD, LengthType.APPOINT, 6);
		def(13, EncodeType.BCD, LengthType.APPOINT, 4);
		def(14, EncodeType.BCD, LengthType.APPOINT, 4);
		def(15, EncodeType.BCD, LengthType.APPOINT, 4);
		def(18, EncodeType.BCD, LengthType.APPOINT, 4);
		def(22, EncodeType.BCD, LengthType.APPOINT, 3);
		def(23, EncodeType.BCD, LengthType.APPOINT, 3);
		def(25, EncodeType.BCD, LengthType.APPOINT, 2);
		def(26, EncodeType.BCD, LengthType.APPOINT, 2);
		def(32, EncodeType.BCD, LengthType.LLVAR, 11);
		def(33, EncodeType.BCD, LengthType.LLVAR, 11);
		def(35, EncodeType.ASCII, LengthType.LLVAR, 99);
		def(36, EncodeType.ASCII, LengthType.LLLVAR, 9999);
		def(37, EncodeType.ASCII, LengthType.APPOINT, 12);
		def(38, EncodeType.ASCII, LengthType.APPOINT, 6);
		def(39, EncodeType.ASCII, LengthType.APPOINT, 2);
		def(41, EncodeType.ASCII, LengthType.APPOINT, 8);
		def(42, EncodeType.ASCII, LengthType.APPOINT, 15);
		def(43, EncodeType.ASCII, LengthType.APPOINT, 40);
		def(44, EncodeType.ASCII, LengthType.LLVAR, 99);
		def(48, EncodeType.ASCII, LengthType.LLLVAR, 9999);
		def(49, EncodeType.ASCII, LengthType.APPOINT, 3);
		def(51, EncodeType.BINARY, LengthType.LLLVAR, 9999);
		def(52, EncodeType.BINARY, LengthType.APPOINT, 8);
		def(53, EncodeType.BCD, LengthType.APPOINT, 16);
		def(54, EncodeType.ASCII, LengthType.LLLVAR, 9999);
		def(55, EncodeType.BINARY, LengthType.LLLVAR, 9999);
		def(56, EncodeType.BINARY, LengthType.LLLVAR, 9999);
		def(57, EncodeType.ASCII, LengthType.LLLVAR, 9999);
		def(59, EncodeType.ASCII, LengthType.LLLVAR, 9999);
		def(60, EncodeType.BCD, LengthType.LLLVAR, 9999);
		def(61, EncodeType.BCD, LengthType.LLLVAR, 9999);
		def(62, EncodeType.BINARY, LengthType.LLLVAR, 9999);
		def(63, EncodeType.ASCII, LengthType.LLLVAR, 9999);
		def(64, EncodeType.BINARY, LengthType.APPOINT, 8);

		/* 57.1更新标志 57.2软件版本 57.3参数版本 */
		SUB_FIELDS.put(57, new int[] { 2, 10, 10 });
		/* 60.1交易类型码 60.2批次号 60.3网络管理信息码 60.4终端读取能力 60.5IC卡条件代码 */
		SUB_FIELDS.put(60, new int[] { 2, 6, 3, 1, 1 });
		/* 61.1原批次号 61.2原POS流水号 61.3原交易日期 */
		SUB_FIELDS.put(61, new int[] { 6, 6, 4 });
		/* 63.1操作员代码 63.2自定义数据 */
		SUB_FIELDS.put(63, new int[] { 3, -1 });
	}

	private static void def(int index, EncodeType encodeType, LengthType lengthType, int length) {
		FIELDS.put(index, new FieldDef(encodeType, lengthType, length));
	}

	/**
	 * 已放入的域，0为消息类型，571～632为子域。
	 */
	private Map<Integer, String> fieldValues = new HashMap<Integer, String>();

	public void putField(int index, String value) {
		fieldValues.put(index, value);
	}

	/**
	 * 组装报文。
	 * 
	 * @param interactWithPos
	 *            不为null时计算MAC放入64域
	 */
	public byte[] Encoding(InteractWithPos interactWithPos) throws Exception {
		String mti = fieldValues.get(0);
		if (mti == null) {
			throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_NOT_DEFINED);
		}
		TreeMap<Integer, String> fields = new TreeMap<Integer, String>();
		for (Map.Entry<Integer, String> entry : fieldValues.entrySet()) {
			int index = entry.getKey();
			if (index > 0 && index <= 64) {
				fields.put(index, entry.getValue());
			} else if (index > 128) {
				fields.put(index / 10, composeSubFields(index / 10));
			} else if (index != 0) {
				throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_OUT_OF_RANGE);
			}
		}
		if (interactWithPos != null) {
			fields.put(64, "");
		}

		byte[] bitmap = new byte[8];
		for (int index : fields.keySet()) {
			bitmap[(index - 1) / 8] |= 0x80 >> ((index - 1) % 8);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(encodeValue(new FieldDef(EncodeType.BCD, LengthType.APPOINT, 4), mti));
		out.write(bitmap);
		for (Map.Entry<Integer, String> entry : fields.entrySet()) {
			if (entry.getKey() == 64 && interactWithPos != null) {
				continue;
			}
			FieldDef def = FIELDS.get(entry.getKey());
			if (def == null) {
				throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_NOT_DEFINED + ":" + entry.getKey());
			}
			out.write(encodeValue(def, entry.getValue()));
		}
		if (interactWithPos != null) {
			byte[] macSource = out.toByteArray();
			out.write(macBytes(interactWithPos.generateMacWithPos(ISO8583Utile.getXorString(macSource))));
		}
		return out.toByteArray();
	}

	/**
	 * 把父域的各子域拼成父域的值；缺少的前置子域补0（ASCII域补空格）。
	 */
	private String composeSubFields(int parent) {
		int[] lengths = SUB_FIELDS.get(parent);
		if (lengths == null) {
			throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_NOT_DEFINED + ":" + parent);
		}
		boolean numeric = FIELDS.get(parent).encodeType == EncodeType.BCD;
		int last = 0;
		for (int i = 1; i <= lengths.length; i++) {
			if (fieldValues.containsKey(parent * 10 + i)) {
				last = i;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= last; i++) {
			String value = fieldValues.get(parent * 10 + i);
			value = value == null ? "" : value;
			int len = lengths[i - 1];
			if (len < 0) {
				sb.append(value);
				continue;
			}
			if (value.length() > len) {
				throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_DATA_TOO_LONG + ":" + (parent * 10 + i));
			}
			sb.append(numeric ? ISO8583Utile.StringFillLeftZero(value, len) : fill(value, len));
		}
		return sb.toString();
	}

	private static String fill(String value, int len) {
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < len) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * 按域定义编码一个域（含长度前缀）。
	 */
	static byte[] encodeValue(FieldDef def, String value) {
		byte[] data;
		int length;
		switch (def.encodeType) {
		case BCD:
			length = value.length();
			if (def.lengthType == LengthType.APPOINT) {
				if (length > def.length) {
					throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_DATA_TOO_LONG);
				}
				data = ISO8583Utile.string2Bcd(ISO8583Utile.StringFillLeftZero(value, def.length));
			} else {
				data = ISO8583Utile.hexStringToByte(length % 2 == 0 ? value : value + "0");
			}
			break;
		case BINARY:
			data = ISO8583Utile.hexStringToByte(value);
			length = data.length;
			if (def.lengthType == LengthType.APPOINT && length != def.length) {
				throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_DATA_TYPE_ERROR);
			}
			break;
		default:
			if (def.lengthType == LengthType.APPOINT) {
				value = fill(value, def.length);
			}
			data = value.getBytes(CHARSET);
			length = data.length;
			if (def.lengthType == LengthType.APPOINT && length != def.length) {
				throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_DATA_TOO_LONG);
			}
			break;
		}
		if (def.lengthType == LengthType.APPOINT) {
			return data;
		}
		if (length > def.length) {
			throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_DATA_TOO_LONG);
		}
		byte[] prefix = def.lengthType == LengthType.LLVAR ? ISO8583Utile.string2Bcd(ISO8583Utile.StringFillLeftZero(
				String.valueOf(length), 2)) : ISO8583Utile.string2Bcd(ISO8583Utile.StringFillLeftZero(String.valueOf(length), 4));
		byte[] result = new byte[prefix.length + data.length];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(data, 0, result, prefix.length, data.length);
		return result;
	}

	/**
	 * generateMacWithPos的返回值转为64域的8个字节：16位十六进制按十六进制转换，否则取其字节右补0x00。
	 */
	static byte[] macBytes(String mac) {
		if (mac == null) {
			throw new MacCheckException(MacCheckException.MSG_8583_MAC_ERROR);
		}
		if (mac.matches("[0-9A-Fa-f]{16}")) {
			return ISO8583Utile.hexStringToByte(mac);
		}
		byte[] result = new byte[8];
		byte[] bytes = mac.getBytes(CHARSET);
		System.arraycopy(bytes, 0, result, 0, Math.min(8, bytes.length));
		return result;
	}
}
