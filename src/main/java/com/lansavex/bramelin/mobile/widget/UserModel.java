package com.lansavex.bramelin.mobile.widget;

import android.content.Context;

/**
 * 手势密码相关的用户操作：与主版本的UserModel相同
 */
public class UserModel extends com.bramelin.mobile.widget.UserModel {

	public UserModel(Context context) {
		super(context);
	}
}
