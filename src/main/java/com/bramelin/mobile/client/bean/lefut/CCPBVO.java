package com.bramelin.mobile.client.bean.lefut;

/**
* @ClassName: CCPBVO
* @Description: 信用卡代还对象
*/
public class CCPBVO {

	/**
	 * 1创建时间
	 */
	public String createTime;
	/**
	 * 1代还金额
	 */
	public String paybackAmount;
	/**
	 * 1状态 0成功 1失败 2处理
	 */
	public String status;
	/**
	 * 1记录Id
	 */
	public String id;
	/**
	 * 1信用卡编号
	 */
	public String creditCardNo;
	
}
