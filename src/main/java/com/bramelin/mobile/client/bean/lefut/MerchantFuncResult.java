package com.bramelin.mobile.client.bean.lefut;

import java.util.List;

/**
 * @ClassName: MerchantFuncResult
 * @Description: 商户功能列表查询结果
 */
public class MerchantFuncResult {

	/**
	 * 功能列表
	 */
	public List<MerchantFuncVO> funcList;
}
