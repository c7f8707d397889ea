package com.bramelin.mobile.utils;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegularUtil {

	// 15位：全数字；18位：17位数字加一位数字或X
	private static final Pattern ID_CARD = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");

	/**
	 * 身份证号码格式校验（只看位数和字符，校验位由 VerifyIdCard 检查）
	 */
	public static boolean isIDCard(String idCard) {
		return idCard != null && ID_CARD.matcher(idCard).matches();
	}

}
