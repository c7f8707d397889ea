package com.lansavex.bramelin.mobile.utils;

import android.app.Activity;
import android.content.Intent;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UILogin;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

/**
 * 商户版的页面公共处理。发消息、收起软键盘同主版本的 UIHelper；业务错误用商户版的错误码表，登录失效时回到登录页。
 */
public class UIHelper extends com.bramelin.mobile.utils.UIHelper {

	public static void commErrProcess(Activity activity, WSError err) {
		String code = err.getMessage();
		if ("23".equals(code) || "E0".equals(code) || "1123".equals(code)) {
			MeTools.showToast(activity, activity.getString(R.string.utils_session_end));
			AppContext.logout(activity);
			activity.startActivity(new Intent(activity, UILogin.class));
			AppManager.getInstance().exit();
		} else {
			MeTools.showToast(activity, AppContext.mEMsgCodeMap.getByCode(code, CodeType.LT));
		}
	}

}
