/*
 * Holds a list of CreditCardBean for a card-binding reply; the list is null until a caller assigns
 * it, and toString prints it for logs.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.CreditCardBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseBindCCBean extends ResponseBean {

	public List<CreditCardBean> creditCardBeanList;
	
	public ResponseBindCCBean() {}

	@Override
	public String toString() {
		return "ResponseBindCCBean [creditCardBeanList=" + creditCardBeanList
				+ "]";
	}

	
}
