/*
 * Holds one recharge history record as public fields, all strings except createTime, and prints
 * every field through toString.
 */
package com.bramelin.okhttp.responseBean;

public class RechargehistoryItemBean {
	
	
	/**
	 * completedTime is a string while createTime is a boxed Long, so the two need different
	 * handling when compared or formatted, and createTime can be null.
	 */
	public String backOrderNo;
	public String completedTime;
	public String cost;
	/**创建时间,毫秒*/
	public Long createTime;
	public String flowType;
	public String id;
	public String merchantId;
	public String orderNo;
	/**面值*/
	public String parValue;
	public String partner;
	/**手机号码*/
	public String phone;
	public String provinceId;
	public String provinceName;
	public String respCode;
	public String respMsg;
	public String sales;
	/**0:代充成功 */
	public String status;
	public String supplier;
	
	/**
	 * Prints every field in declaration order; a null createTime or any null string appears as
	 * null.
	 */
	@Override
	public String toString() {
		return "RechargehistoryItemBean [backOrderNo=" + backOrderNo
				+ ", completedTime=" + completedTime + ", cost=" + cost
				+ ", createTime=" + createTime + ", flowType=" + flowType
				+ ", id=" + id + ", merchantId=" + merchantId + ", orderNo="
				+ orderNo + ", parValue=" + parValue + ", partner=" + partner
				+ ", phone=" + phone + ", provinceId=" + provinceId
				+ ", provinceName=" + provinceName + ", respCode=" + respCode
				+ ", respMsg=" + respMsg + ", sales=" + sales + ", status="
				+ status + ", supplier=" + supplier + "]";
	}
	
	
}
