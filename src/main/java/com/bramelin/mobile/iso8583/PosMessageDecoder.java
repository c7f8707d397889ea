package com.bramelin.mobile.iso8583;

import com.bramelin.mobile.iso8583.PosISO8583Common.FieldDef;
import com.bramelin.mobile.iso8583.utils.EncodeType;
import com.bramelin.mobile.iso8583.utils.FieldMapping;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.LengthType;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.POSISO8583Exception;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * pos通讯各个电文报文解析类，格式见PosISO8583Common。
 */
public class PosMessageDecoder {

	/**
	 * 解析ISO8583报文。
	 * 
	 * @param msg8583
	 *            报文
	 * @param interactWithPos
	 *            不为null且报文带64域时校验MAC
	 * @return 各域的值
	 * @throws MacCheckException
	 *             MAC校验失败（MSG_8583_MAC_ERROR）
	 */
	public static UnionPayBean decoding(byte[] msg8583, InteractWithPos interactWithPos) {
		UnionPayBean unionPayBean = new UnionPayBean();
		if (!decoding(msg8583, unionPayBean, interactWithPos)) {
			throw new MacCheckException(MacCheckException.MSG_8583_MAC_ERROR);
		}
		return unionPayBean;
	}

	/**
	 * 解析报文放入unionPayBean。
	 * 
	 * @return MAC校验是否通过（不校验时为true）
	 */
	public static boolean decoding(byte[] msg8583, UnionPayBean unionPayBean, InteractWithPos interactWithPos) {
		try {
			int[] position = new int[] { 0 };
			String mti = read(msg8583, position, new FieldDef(EncodeType.BCD, LengthType.APPOINT, 4));
			setField(unionPayBean, 1, mti);
			byte[] bitmap = new byte[8];
			System.arraycopy(msg8583, position[0], bitmap, 0, 8);
			position[0] += 8;
			if ((bitmap[0] & 0x80) != 0) {
				throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_OUT_OF_RANGE);
			}
			boolean macChecked = true;
			for (int index = 2; index <= 64; index++) {
				if ((bitmap[(index - 1) / 8] & (0x80 >> ((index - 1) % 8))) == 0) {
					continue;
				}
				FieldDef def = PosISO8583Common.FIELDS.get(index);
				if (def == null) {
					throw new POSISO8583Exception(POSISO8583Exception.ERROR_ITEM_NOT_DEFINED + ":" + index);
				}
				int start = position[0];
				String value = read(msg8583, position, def);
				if (index == 56) {
					unionPayBean.errMsg = value;
				} else {
					setField(unionPayBean, index, value);
				}
				int[] lengths = PosISO8583Common.SUB_FIELDS.get(index);
				if (lengths != null) {
					setSubFields(unionPayBean, index, value, lengths);
				}
				if (index == 64 && interactWithPos != null) {
					byte[] macSource = new byte[start];
					System.arraycopy(msg8583, 0, macSource, 0, start);
					byte[] mac = PosISO8583Common.macBytes(interactWithPos.generateMacWithPos(ISO8583Utile
							.getXorString(macSource)));
					macChecked = Arrays.equals(mac, ISO8583Utile.hexStringToByte(value));
				}
			}
			return macChecked;
		} catch (MacCheckException e) {
			return false;
		} catch (POSISO8583Exception e) {
			throw e;
		} catch (Exception e) {
			throw new POSISO8583Exception(POSISO8583Exception.ERROR_PARSE_ITEM_LENGTH, e);
		}
	}

	/**
	 * 按域定义读取一个域，position[0]移到域后。
	 */
	private static String read(byte[] msg, int[] position, FieldDef def) throws Exception {
		int length = def.length;
		if (def.lengthType != LengthType.APPOINT) {
			int prefix = def.lengthType == LengthType.LLVAR ? 1 : 2;
			length = Integer.parseInt(ISO8583Utile.bcd2String(Arrays.copyOfRange(msg, position[0], position[0] + prefix),
					false));
			position[0] += prefix;
		}
		int byteLength = def.encodeType == EncodeType.BCD ? (length + 1) / 2 : length;
		if (position[0] + byteLength > msg.length) {
			throw new POSISO8583Exception(POSISO8583Exception.ERROR_PARSE_ITEM_LENGTH);
		}
		byte[] data = Arrays.copyOfRange(msg, position[0], position[0] + byteLength);
		position[0] += byteLength;
		switch (def.encodeType) {
		case BCD:
			String digits = ISO8583Utile.bytesToHexString(data);
			return def.lengthType == LengthType.APPOINT ? digits.substring(digits.length() - length) : digits
					.substring(0, length);
		case BINARY:
			return ISO8583Utile.bytesToHexString(data);
		default:
			return new String(data, PosISO8583Common.CHARSET);
		}
	}

	private static void setSubFields(UnionPayBean unionPayBean, int parent, String value, int[] lengths) throws Exception {
		int start = 0;
		for (int i = 0; i < lengths.length && start < value.length(); i++) {
			int end = lengths[i] < 0 ? value.length() : Math.min(value.length(), start + lengths[i]);
			setField(unionPayBean, parent * 10 + i + 1, value.substring(start, end));
			start = end;
		}
	}

	/**
	 * 通过FieldMapping中的setter设置域值，没有setter的域忽略。
	 */
	private static void setField(UnionPayBean unionPayBean, int index, String value) throws Exception {
		String methodName = FieldMapping.fieldSetMap.get(index);
		if (methodName != null) {
			Method method = unionPayBean.getClass().getMethod(methodName, String.class);
			method.invoke(unionPayBean, value);
		}
	}
}
