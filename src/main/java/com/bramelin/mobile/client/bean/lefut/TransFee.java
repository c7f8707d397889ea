package com.bramelin.mobile.client.bean.lefut;

import java.io.Serializable;

/**
 * @ClassName: TransFee
 * @Description: 交易类型对象
 */
public class TransFee implements Serializable{

	/**
	 * 1交易类型名称
	 */
	public String name;
	/**
	 * 交易类型编号
	 */
	public String mcc;
	/**
	 * 1是否被选择
	 */
	public boolean isSlect;
	/**
	 * 1是否拉开
	 */
	public boolean isOpen;
	
	/**
	 * 构造方法
	 * 
	 * @param name 交易类型名称
	 * @param mcc 交易类型编号
	 * @param isslt 是否被选中
	 */
	public TransFee(String name,String mcc ,boolean isslt){
		this.name = name;
		this.mcc = mcc;
		// isOpen is not set here and starts false.
		this.isSlect = isslt;
	}
	
	/**
	 * Leaves name and mcc null and both flags false.
	 */
	public TransFee() {
	}

	private static final long serialVersionUID = 1L;

}
