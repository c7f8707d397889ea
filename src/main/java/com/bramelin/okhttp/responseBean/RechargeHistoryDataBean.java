package com.bramelin.okhttp.responseBean;

/**
 * 流量充值记录的返回：data 里是记录行
 */
public class RechargeHistoryDataBean extends BaseResponseBean {
	public RechargeHistoryBean data;

	@Override
	public String toString() {
		return "RechargeHistoryDataBean [data=" + data + "]";
	}

}
