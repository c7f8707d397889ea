package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: SettleAccountBean
 * @Description: 结算账户
 */
public class SettleAccountBean {

}
