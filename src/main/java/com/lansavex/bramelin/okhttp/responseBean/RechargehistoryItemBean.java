/*
 * Holds one recharge history row, with order, partner, province, response and status fields.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class RechargehistoryItemBean {
	public String backOrderNo;
	public String completedTime;
	public String cost;
	/**
	 * A boxed Long and the only non-string field, so it can be null and prints as a number in
	 * toString.
	 */
	public Long createTime;
	public String flowType;
	public String id;
	public String merchantId;
	public String orderNo;
	public String parValue;
	public String partner;
	public String phone;
	public String provinceId;
	public String provinceName;
	public String respCode;
	public String respMsg;
	public String sales;
	public String status;
	public String supplier;

	@Override
	public String toString() {
		// Prints every field in declaration order; unset fields appear as null.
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
