/*
 * Holds a response listing credit cards, each pairing a card number with a bank name.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class QureyCreditCard extends BaseResponseBean implements Serializable{

	
	/**
	 * Starts empty, so a new bean holds zero cards rather than null.
	 */
	public ArrayList<CreditCard> data = new ArrayList<QureyCreditCard.CreditCard>();
	
	public class CreditCard  implements Serializable{
		public String cardNo;
		public String bankName;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("success : " + success);
		if(!TextUtils.isEmpty(reason)){
			sb.append("reason : " + reason);
		}
		// Adds the number and bank name of each card after success and the optional reason, with
		// only a leading space between cards.
		for(CreditCard it : data){
			sb.append(" cardNo :  " + it.cardNo).append(" bankName  " + it.bankName);
		}
		return sb.toString();
	}

}
