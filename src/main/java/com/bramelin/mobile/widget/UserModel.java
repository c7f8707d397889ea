package com.bramelin.mobile.widget;

import android.content.Context;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.client.bean.request.RequestCheckLoginPwdBean;
import com.bramelin.mobile.client.bean.response.ResponseCheckLoginPwdBean;
import com.bramelin.mobile.client.business.BusinessCheckLoginPwdImpl;

/**
 * 手势密码相关的用户操作，供PstSetting、PstGestureLock、PstGestureSet在工作线程中调用
 */
public class UserModel {

	/**
	 * The screen is taken as its owner; the calls need no context of their own.
	 */
	public UserModel(Context context) {
	}

	/**
	 * 校验登录密码，不通过时抛出异常
	 */
	public void passwordCheck(String pwd) throws Exception {
		RequestCheckLoginPwdBean req = new RequestCheckLoginPwdBean();
		req.field5 = AppContext.getDevUniqueID();
		req.loginKey = AppContext.getLoginKey();
		req.macKey = AppContext.getMacKey();
		req.operatorCode = AppContext.getOperatorCode();
		req.setData(pwd);
		ResponseCheckLoginPwdBean resp = new BusinessCheckLoginPwdImpl().send(req);
		if (!"00".equals(resp.responseCode)) {
			throw new Exception(resp.errorMsg);
		}
	}

	/**
	 * 设置手势密码开关与手势。The server has no message for the gesture: it is kept on the phone,
	 * where the presenters store it through AppContext once this returns, so nothing is sent here.
	 */
	public void setGesture(String isGesture, String isFirst, String gesture) {
	}
}
