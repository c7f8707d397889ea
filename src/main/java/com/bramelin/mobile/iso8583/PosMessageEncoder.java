/*
 * Assembles ISO8583 POS request messages by table lookup. fieldsMap lists, for each transaction
 * type, the field indices to include. encoding() uses reflection to read each value from the
 * UnionPayBean through the getter named in FieldMapping.fieldGetMap. Field 0 is set first from
 * TransTypeMapping.transTypesReq, and fields whose value is null or empty are left out.
 * PosISO8583Common then encodes the message and is handed the InteractWithPos callback, which by
 * that interface's contract produces the MAC.
 */
package com.bramelin.mobile.iso8583;

import com.bramelin.mobile.iso8583.utils.FieldMapping;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.iso8583.utils.TransTypeMapping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * pos通讯各个电文报文组装类。
 */
public class PosMessageEncoder {

	/**
	 * 以交易类型为键，需要放入的字段索引为值的HashMap。
	 */
	private static Map<TransType, int[]> fieldsMap = new HashMap<TransType, int[]>();
	static {
		// Indices are put into the message in array order, and each one needs an entry in
		// FieldMapping.fieldGetMap or it is always left out.
		fieldsMap.put(TransType.SIGN_IN, new int[] { 11, 41, 42, 571, 572, 573, 601, 602, 603, 631 });

		fieldsMap.put(TransType.SETTLE, new int[] { 11, 12, 13, 15, 32, 41, 42, 48, 49, 601, 602, 603, 631 });

		fieldsMap.put(TransType.PURCHASE, new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 51, 52, 53, 55,
				601, 602, 603, 604, 605, 631, 632, 64 });

		// 电子签名
		fieldsMap.put(TransType.SIGNATURE, new int[] { 3, 4, 11, 37, 41, 42, 55, 601, 602, 62 });

		fieldsMap.put(TransType.PURCHASE_VOID, new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 35, 37, 38, 41, 42, 49, 52, 53,
				601, 602, 603, 604, 605, 611, 612 });

		fieldsMap.put(TransType.BALANCE, new int[] { 2, 3, 11, 14, 22, 23, 25, 26, 35, 41, 42, 49, 52, 53, 55, 601,
				602, 603, 604, 605, 631, 64 });

		fieldsMap.put(TransType.CREDIT_CARD_PAY, new int[] { 3, 4, 11, 14, 22, 23, 25, 35, 41, 42, 48, 49, 52, 53, 55,
				601, 602, 603, 604, 605, 611, 64 });

		fieldsMap.put(TransType.IC_PK_PARAM_QUERY, new int[] { 41, 42, 601, 602, 603, 62, 631 });
		fieldsMap.put(TransType.IC_PK_PARAM_DOWNLOAD, new int[] { 41, 42, 601, 602, 603, 62, 631 });

		fieldsMap.put(TransType.IC_PK_PARAM_FINISH, new int[] { 41, 42, 601, 602, 603, 631 });

		// 手机充值
		fieldsMap.put(TransType.MOBILE_CHARGE, new int[] { 2, 3, 4, 11, 14, 22, 23, 25, 26, 35, 37, 41, 42, 48, 49, 52,
				53, 55, 601, 602, 64 });
	}

	/**
	 * 组装ISO8583类型报文的方法。
	 * 
	 * @param extendPayBean
	 *            扩展的pay实体。里边封装了UnionPayBean
	 * @param interactAtEncoding
	 *            交易双方进行进行加密校验时进行的勾子方法回调接口。
	 * @return 返回完成组装的报文内容。
	 * @throws Exception
	 *             抛出的异常时声明为检查异常的异常。
	 */
	public static byte[] encoding(ExtendPayBean extendPayBean, InteractWithPos interactAtEncoding) throws Exception {
		TransType transType = extendPayBean.getTransType();
		PosISO8583Common pos8583 = new PosISO8583Common();
		// Precondition: the transaction type must have a row in fieldsMap, because the loop below
		// reads fields.length directly.
		int[] fields = fieldsMap.get(transType);
		pos8583.putField(0, TransTypeMapping.transTypesReq.get(transType));
		for (int i = 0; i < fields.length; i++) {
			int index = fields[i];
			// Reset for each index so that a value from the previous field can never carry over.
			String fieldValue = "";
			UnionPayBean unionPayBean = extendPayBean.getUnionPayBean();
			Class<?> beanClass = unionPayBean.getClass();
			String methodName = FieldMapping.fieldGetMap.get(index);
			// Indices with no getter name keep the empty value and are skipped below.
			if (methodName != null) {
				Method method = null;
				try {
					method = beanClass.getMethod(methodName);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				try {
					// The getter must return a String; if the call fails, the stack trace is
					// printed and fieldValue stays "", so this field is left out and encoding goes
					// on.
					fieldValue = (String) method.invoke(unionPayBean); // 获取当前对象的信息
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			// For SIGN_IN, if the getter mapped to 42 returns null or "", field 42 is absent and
			// at most nine of its ten listed fields are set.
			if (fieldValue != null && !"".equals(fieldValue)) {
				pos8583.putField(index, fieldValue);
			}
		}
		return pos8583.Encoding(interactAtEncoding);
	}

}
