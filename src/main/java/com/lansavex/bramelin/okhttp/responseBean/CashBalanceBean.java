/*
 * Holds a response with four balance and limit amounts, all kept as unparsed strings.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class CashBalanceBean extends BaseResponseBean{

	/** 可提现余额  */
	public String accountAvailableBalance;
	/** 消费提现额度  */
	public String merchantProductLimits;
	/** 收款提现额度 */
	public String serviceProviderProductLimits;
	/** 商户冻结金额 */
	public String merchantCardSettlementLimit;
	
}
