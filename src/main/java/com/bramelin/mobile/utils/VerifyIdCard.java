package com.bramelin.mobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 身份证号码校验：位数、出生日期和18位号码的校验位
 */
public class VerifyIdCard {

	// 前17位的加权因子
	private static final int[] WEIGHT = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	// 余数0~10对应的校验位
	private static final char[] CHECK_CODE = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	public static boolean verify(String idCard) {
		if (!RegularUtil.isIDCard(idCard)) {
			return false;
		}
		String birthday = idCard.length() == 15 ? "19" + idCard.substring(6, 12) : idCard.substring(6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			format.parse(birthday);
		} catch (ParseException e) {
			return false;
		}
		if (idCard.length() == 15) {
			return true;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * WEIGHT[i];
		}
		return Character.toUpperCase(idCard.charAt(17)) == CHECK_CODE[sum % 11];
	}

}
