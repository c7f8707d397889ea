package com.lansavex.bramelin.mobile.db;

import android.content.Context;

/**
 * 地区数据库，同主版本的 CommonHelper
 */
public class CommonHelper extends com.bramelin.mobile.db.CommonHelper {

	public CommonHelper(Context context) {
		super(context);
	}

}
