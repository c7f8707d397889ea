package com.bramelin.okhttp.responseBean;

/**
 * 提现详情
 */
public class CashDetailBean {
}
