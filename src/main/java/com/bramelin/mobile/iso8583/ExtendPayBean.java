package com.bramelin.mobile.iso8583;

import com.bramelin.mobile.iso8583.utils.TransType;

/**
 * 扩展的pay实体：交易类型及其UnionPayBean。
 */
public class ExtendPayBean {

	/**
	 * 交易类型
	 */
	private TransType transType;
	/**
	 * 报文各域的值
	 */
	private UnionPayBean unionPayBean;

	public TransType getTransType() {
		return transType;
	}

	public void setTransType(TransType transType) {
		this.transType = transType;
	}

	public UnionPayBean getUnionPayBean() {
		return unionPayBean;
	}

	public void setUnionPayBean(UnionPayBean unionPayBean) {
		this.unionPayBean = unionPayBean;
	}
}
