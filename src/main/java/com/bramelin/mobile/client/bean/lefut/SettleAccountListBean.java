package com.bramelin.mobile.client.bean.lefut;

import java.util.List;

/**
 * @ClassName: SettleAccountListBean
 * @Description: 结算账户列表查询结果
 */
public class SettleAccountListBean {

	/**
	 * 结算账户列表
	 */
	public List<SettleAccountBean> accounts;
}
