package com.bramelin.mobile.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 身份证、手机号、银行卡号的校验（完善信息、注册、信用卡还款的输入检查）
 */
public class IdCardPhoneBankCardChecksTest {

	@Test
	public void idCardNeedsValidBirthdayAndCheckDigit() {
		assertTrue(Tools.isIDCard("11010519491231002X"));
		assertTrue(Tools.isIDCard("11010519491231002x"));
		assertFalse(Tools.isIDCard("110105194912310021"));
		assertFalse(Tools.isIDCard("110105194913310028"));
		assertTrue(VerifyIdCard.verify("110105491231002"));
		assertFalse(RegularUtil.isIDCard("11010519491231002"));
	}

	@Test
	public void phoneNumbers() {
		assertTrue(Tools.isMobileNo("13800138000"));
		assertFalse(Tools.isMobileNo("12800138000"));
		assertFalse(Tools.isMobileNo("1380013800"));
		assertTrue(Tools.isPhone("12800138000"));
		assertFalse(Tools.isPhone("23800138000"));
	}

	@Test
	public void bankCardsPassLuhnAndLength() {
		assertTrue(Tools.checkBankCard("6222020000000000000"));
		assertFalse(Tools.checkBankCard("6222020000000000006"));
		assertFalse(Tools.checkBankCard("4111111111111111".substring(0, 15)));
		assertTrue(Tools.checkCreditCard("4111111111111111"));
		assertFalse(Tools.checkCreditCard("6222020000000000000"));
	}

}
