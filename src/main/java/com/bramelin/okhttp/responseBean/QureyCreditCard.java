/*
 * Lists cards, each as a bank name and a card number, on top of BaseResponseBean.
 */
package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class QureyCreditCard extends BaseResponseBean implements Serializable {
	
	/**
	 * Starts as an empty list, so a new instance prints no cards.
	 */
	public ArrayList<CreditCard> data = new ArrayList<QureyCreditCard.CreditCard>();

	/**
	 * Pieces are appended with no separator, so the reason label follows the success value
	 * directly, and each card's number and bank name come in list order.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("success : " +success);
		if (!TextUtils.isEmpty(reason)) {
			sb.append("reason : " +reason);
		}
		for (CreditCard creditCard : data) {
			sb.append(" cardNo :  "+creditCard.cardNo).append(" bankName  "+creditCard.bankName);
		}
		return sb.toString();
	}

	public class CreditCard implements Serializable {
		public String bankName;
		public String cardNo;
	}
}
