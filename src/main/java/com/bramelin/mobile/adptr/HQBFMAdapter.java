package com.bramelin.mobile.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bramelin.mobile.ui.UIHqbProfitList;
import com.bramelin.mobile.ui.UIHqbRollinList;
import com.bramelin.mobile.ui.UIHqbRolloutList;

/***
 * HQBFMAdapter  活期宝记录ViewPager的数据容器
 *
 */
public class HQBFMAdapter extends FragmentPagerAdapter {

	/**
	 * Each index fixes a page position, in the order of UIHQBRecord's tabs: 0 转入记录, 1 收益记录,
	 * 2 转出记录. The pages are created once and kept for the adapter's lifetime.
	 */
	public Fragment[] fragments = null;

	public HQBFMAdapter(Context context, FragmentManager fm) {
		this(fm, new UIHqbRollinList(), new UIHqbProfitList(), new UIHqbRolloutList());
	}

	/**
	 * 商户版用它自己的三个记录页
	 */
	protected HQBFMAdapter(FragmentManager fm, Fragment... fragments) {
		super(fm);
		this.fragments = fragments;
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
