package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lansavex.bramelin.mobile.ui.UIHqbProfitList;
import com.lansavex.bramelin.mobile.ui.UIHqbRollinList;
import com.lansavex.bramelin.mobile.ui.UIHqbRolloutList;

/***
 * HQBFMAdapter  活期宝记录ViewPager的数据容器（商户版）
 *
 */
public class HQBFMAdapter extends FragmentPagerAdapter {

	/**
	 * Each index fixes a page position, in the order of UIHQBRecord's tabs: 0 转入记录, 1 收益记录,
	 * 2 转出记录. The pages are created once and kept for the adapter's lifetime.
	 */
	public Fragment[] fragments = null;

	public HQBFMAdapter(Context context, FragmentManager fm) {
		super(fm);
		fragments = new Fragment[3];
		fragments[0] = new UIHqbRollinList();
		fragments[1] = new UIHqbProfitList();
		fragments[2] = new UIHqbRolloutList();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

}
