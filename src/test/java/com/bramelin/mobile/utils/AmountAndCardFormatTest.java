package com.bramelin.mobile.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 金额和卡号的格式化：刷卡交易的 8583 金额域、结算金额显示、卡号隐藏、系统跟踪号
 */
public class AmountAndCardFormatTest {

	@Test
	public void amountBecomesTwelveDigitsOfFen() {
		assertEquals("000000001250", Tools.formatAmount("12.5"));
		assertEquals("000000000001", Tools.formatAmount("0.01"));
		assertEquals("000000100000", Tools.formatAmount("1000"));
		assertEquals("0.50", Tools.amountFormat(".5"));
		assertEquals("1250.0", Tools.changerY2F(12.5)); // UIPayerActivity cuts at the "."
	}

	@Test
	public void cardAndPhoneNumbersKeepTheirEnds() {
		assertEquals("622202*********1234", Tools.hideCardNo("6222020000000001234"));
		assertEquals("138****8000", Tools.hidePhoneNo("13800138000"));
		assertEquals("1234", Tools.showLastFour("6222020000000001234"));
		assertEquals("123", Tools.hideCardNo("123"));
	}

	@Test
	public void traceNumberHasSixDigitsAndWraps() {
		assertEquals("000042", Tools.formatSystemTrackingNo(42));
		assertEquals("000001", Tools.formatSystemTrackingNo(1000000));
	}

}
