/*
 * Holds a login response: adds result fields, a credit entry status and several short-named string
 * values to the base fields.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class LoginBean extends BaseResponseBean{
	public String resultCode;
	public String resultMsg;
	public String oc;
	public String ot;
	/** 信用信息入口 "1"入口是显示  "2"则是更新 */
	public String creditQualificationStatus;
	/** 秘钥 */
	public String ilk;
	/** 秘钥 */
	public String llk;
	/** 持卡人姓名 */
	public String cn;
	/** 商户秘钥 */
	public String mk; 
	/** 秘钥 */
	public String pk;

	@Override
	public String toString() {
		// Prints success, then each non-empty value among oc, ot, resultCode, ilk, llk, cn and mk
		// with its label; resultMsg, creditQualificationStatus and pk are never printed.
		StringBuffer sb = new StringBuffer();
		//login 相关
		sb.append("success : " + success);

		if(!TextUtils.isEmpty(oc)){
			sb.append("oc : " + oc);
		}
		if(!TextUtils.isEmpty(ot)){
			sb.append("ot : " + ot);
		}
		if(!TextUtils.isEmpty(resultCode)){
			sb.append("resultCode : " + resultCode);
		}
		if(!TextUtils.isEmpty(ilk)){
			sb.append("ilk :" + ilk);
		}
		if(!TextUtils.isEmpty(llk)){
			sb.append("llk : " + llk);
		}
		if(!TextUtils.isEmpty(cn)){
			sb.append("cn : " + cn);
		}
		if(!TextUtils.isEmpty(mk)){
			sb.append("mk : " + mk);
		}
		return sb.toString();
	}
}
