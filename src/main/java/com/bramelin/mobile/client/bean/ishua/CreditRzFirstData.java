/*
 * Plain holder of one response's values; nothing here fills or checks them.
 */
package com.bramelin.mobile.client.bean.ishua;

import java.util.List;

/**
 * 爱刷宝信用卡认证第一步图片上传
 */
public class CreditRzFirstData {
	
	public String code;
	
	public String msg;
	
	public String posType;
	
	//1：代表是运营中心才能进行刷卡
	public String availableAmount;
	
	/**
	 * supportBank stays null until assigned.
	 */
	public List<String> supportBank;
	
	//持卡人
	public String customerName;
	
	//卡号
	public String cardNo;

	public String amount0;
	
	public String amount1;
	
	public String amount2;
	
	//产品编号
	public String expectProName;
	

}
