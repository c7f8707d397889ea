/*
 * Holds one withdrawal record: status, amount, fee, time, card number and order number, all as
 * strings.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class CashRecordItemBean {

    /** 状态  */
    public String status;
    /** 提现金额  */
    public String trans_amount;
    /** 手续费 */
    public String product_fee;
    /** 提现时间 */
    public String trans_time;
    /** 提现卡号 */
    public String cn;
    /** 交易订单 */
    public String recordnum;
    
    @Override
	public String toString() {
		// Also used when a containing list is printed, because List.toString calls the toString of
		// each element.
		return "CashRecordItemBean [status=" + status + ", trans_amount="
				+ trans_amount + ", product_fee=" + product_fee
				+ ", trans_time=" + trans_time + ", cn=" + cn + ", recordnum="
				+ recordnum + "]";
	}
	
}
