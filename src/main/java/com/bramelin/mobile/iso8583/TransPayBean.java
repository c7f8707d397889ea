package com.bramelin.mobile.iso8583;

/**
 * 交易类型及其报文各域的值，两个版本的ExtendPayBean共用（各自的TransType与UnionPayBean）。
 */
public class TransPayBean<T, U> {

	/**
	 * 交易类型
	 */
	private T transType;
	/**
	 * 报文各域的值
	 */
	private U unionPayBean;

	public T getTransType() {
		return transType;
	}

	public void setTransType(T transType) {
		this.transType = transType;
	}

	public U getUnionPayBean() {
		return unionPayBean;
	}

	public void setUnionPayBean(U unionPayBean) {
		this.unionPayBean = unionPayBean;
	}
}
