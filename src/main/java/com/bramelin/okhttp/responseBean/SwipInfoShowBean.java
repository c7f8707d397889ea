/*
 * Extends NewBaseResponseBean with a nested Obj of fee and rate strings. Obj is a non-static inner
 * class, so its toString reads returnCode and returnMsg from the enclosing bean.
 */
package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class SwipInfoShowBean extends NewBaseResponseBean {
	
	/**
	 * Every value is a string, so rates and fees need parsing before any arithmetic, and
	 * computeMode is compared as text, such as "1".
	 */
	public class Obj {
		public String cardRate;           //普刷费率
		public String upperLimitFee;      //普刷手续费上限
		public String lowerLimitFee;      //普刷手续费下限
		public String computeMode;        //计算模式：0 固定费率；1：封顶费用方式；2：保底费用方式；
		public String rate;               //费率
		public String fixationCost;       //固定费用
		public String upperLimitCost;     //补贴类型为固定补贴时可用，上级为封顶费用，本级为封顶费用
		public String lowerLimitCost;     //补贴类型为固定补贴时可用，上级为封顶费用，本级为封顶费用
		public String settleDate;         //结算假日描述
		
		/**
		 * Appends each non-empty value after the outer code and message, in declaration order,
		 * with no separators: code "A1", cardRate "0.6" and all else empty give "A10.6".
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if(!TextUtils.isEmpty(returnCode)){
				sb.append(returnCode);
			}
			if(!TextUtils.isEmpty(returnMsg)){
				sb.append(returnMsg);
			}
			if(!TextUtils.isEmpty(cardRate)){
				sb.append(cardRate);
			}
			if(!TextUtils.isEmpty(upperLimitFee)){
				sb.append(upperLimitFee);
			}
			if(!TextUtils.isEmpty(lowerLimitFee)){
				sb.append(lowerLimitFee);
			}
			if(!TextUtils.isEmpty(computeMode)){
				sb.append(computeMode);
			}
			if(!TextUtils.isEmpty(rate)){
				sb.append(rate);
			}
			if(!TextUtils.isEmpty(fixationCost)){
				sb.append(fixationCost);
			}
			if(!TextUtils.isEmpty(upperLimitCost)){
				sb.append(upperLimitCost);
			}
			if(!TextUtils.isEmpty(lowerLimitCost)){
				sb.append(lowerLimitCost);
			}
			if(!TextUtils.isEmpty(settleDate)){
				sb.append(settleDate);
			}
			return sb.toString();
		}
		
	}

	public Obj object;

	/**
	 * Returns only the inherited code and message; the fields of object appear only through
	 * object.toString().
	 */
	@Override
	public String toString() {
		
		return super.toString();
	}
}
