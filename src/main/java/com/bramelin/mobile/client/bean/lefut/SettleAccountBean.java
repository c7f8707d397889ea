package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: SettleAccountBean
 * @Description: 结算账户, the settlement card of SettleCardVO under the name the settle-account reply uses
 */
public class SettleAccountBean extends SettleCardVO {

}
