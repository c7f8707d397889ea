/*
 * Turns an ExtendPayBean into an encoded POS message. The transaction type picks a fixed list of
 * field ids, and FieldMapping resolves each id to a getter name. That getter is called by
 * reflection on the bean's UnionPayBean, and non-empty results go into a PosISO8583Common, which
 * then encodes itself with the given InteractWithPos. The table is filled once in the static block
 * and only read afterwards.
 */
package com.lansavex.bramelin.mobile.iso8583;

import com.lansavex.bramelin.mobile.iso8583.utils.FieldMapping;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.iso8583.utils.TransTypeMapping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息编码器
 * <p>
 * Title：PosMessageEncoder
 */
public class PosMessageEncoder {

	/**
	 * 各交易类型需要上送的域
	 */
	private static Map<TransType, int[]> fieldsMap = new HashMap<>();

	static {
		// Each array gives the field ids in the order they are put into the message for that type.
		fieldsMap.put(TransType.SIGN_IN, new int[] { 11, 41, 42, 571, 572, 573, 601, 602, 603, 631 });
		fieldsMap.put(TransType.SETTLE, new int[] { 11, 12, 13, 15, 32, 41, 42, 48, 49, 601, 602, 603, 631 });
		fieldsMap.put(TransType.PURCHASE,
				new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 51, 52, 53, 55, 601, 602, 603, 604, 605, 631, 632, 64 });
		fieldsMap.put(TransType.SIGNATURE, new int[] { 3, 4, 11, 37, 41, 42, 55, 601, 602, 62 });
		fieldsMap.put(TransType.PURCHASE_VOID,
				new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 35, 37, 38, 41, 42, 49, 52, 53, 601, 602, 603, 604, 605, 611, 612 });
		fieldsMap.put(TransType.BALANCE, new int[] { 2, 3, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 52, 53, 55, 601, 602, 603, 604, 605, 631, 64 });
		fieldsMap.put(TransType.CREDIT_CARD_PAY,
				new int[] { 3, 4, 11, 14, 22, 23, 25, 35, 41, 42, 48, 49, 52, 53, 55, 601, 602, 603, 604, 605, 611, 64 });
		fieldsMap.put(TransType.IC_PK_PARAM_QUERY, new int[] { 41, 42, 601, 602, 603, 62, 631 });
		fieldsMap.put(TransType.IC_PK_PARAM_DOWNLOAD, new int[] { 41, 42, 601, 602, 603, 62, 631 });
		fieldsMap.put(TransType.IC_PK_PARAM_FINISH, new int[] { 41, 42, 601, 602, 603, 631 });
		fieldsMap.put(TransType.MOBILE_CHARGE, new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 26, 35, 37, 41, 42, 48, 49, 52, 53, 55, 601, 602, 64 });
	}

	public static byte[] encoding(ExtendPayBean extendPayBean, InteractWithPos interactAtEncoding) throws Exception {
        
		TransType transType = extendPayBean.getTransType();
		PosISO8583Common posISO8583Common = new PosISO8583Common();
		// The transaction type must have an entry in the table; otherwise fields is null and the
		// loop throws NullPointerException.
		int[] fields = fieldsMap.get(transType);
		
		// Field 0 is set first, from TransTypeMapping's request value for the same type, before
		// any data field.
		posISO8583Common.putField(0, TransTypeMapping.transTypesReq.get(transType));
		for (int i = 0; i < fields.length; i++) {
			int filed = fields[i];
			String value = "";
			UnionPayBean bean = extendPayBean.getUnionPayBean();
			Class<?> ownerClass = bean.getClass();
			// An id with no getter name keeps value empty and is skipped below.
			String methodName = FieldMapping.fieldGetMap.get(filed);
			// 通过反射调用对应域的get方法取值
			if (methodName != null) {
				Method method = null;
				try {
					method = ownerClass.getMethod(methodName);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				// Failures of the getter call are printed and swallowed, which leaves value empty
				// so the field is simply omitted.
				try {
					value = (String) method.invoke(bean);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			// Null and empty both mean the field is absent; e.g. for SIGN_IN, if the getter for 41
			// returns "", the message just lacks field 41.
			if (value == null || "".equals(value))
				continue;
			
			posISO8583Common.putField(filed, value);

		}

		// The InteractWithPos, whose one method returns a MAC string for given data, is passed
		// through unchanged to the encoder.
		return posISO8583Common.Encoding(interactAtEncoding);
	}
}
