package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.lansavex.bramelin.mobile.ui.UIHqbProfitList;
import com.lansavex.bramelin.mobile.ui.UIHqbRollinList;
import com.lansavex.bramelin.mobile.ui.UIHqbRolloutList;

/***
 * HQBFMAdapter  活期宝记录ViewPager的数据容器（商户版）：同主版本，页面为本版本的记录页
 *
 */
public class HQBFMAdapter extends com.bramelin.mobile.adptr.HQBFMAdapter {

	public HQBFMAdapter(Context context, FragmentManager fm) {
		super(fm, new UIHqbRollinList(), new UIHqbProfitList(), new UIHqbRolloutList());
	}
}
