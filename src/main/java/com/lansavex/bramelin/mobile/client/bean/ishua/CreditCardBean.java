/*
 * Serializable holder for a card number and its bank name.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import java.io.Serializable;

public class CreditCardBean implements Serializable {
	public String cardNo;
	public String bankName;
}
