/*
 * Response holder for card binding that carries the credit card list. toString prints only that
 * list, not the inherited response code or error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.CreditCardBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseBindCCBean extends ResponseBean {

	public List<CreditCardBean> creditCardBeanList;

	@Override
	public String toString() {
		return "ResponseBindCCBean [creditCardBeanList=" + creditCardBeanList
				+ "]";
	}



}
