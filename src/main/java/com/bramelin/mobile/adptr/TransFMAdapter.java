/*
 * Supplies a ViewPager with four fragments, all created in the constructor. getItem returns the
 * same stored instance for each position, and the page count is the array length.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bramelin.mobile.ui.TransSubJSLB;
import com.bramelin.mobile.ui.TransSubJYHZ;
import com.bramelin.mobile.ui.TransSubOders;
import com.bramelin.mobile.ui.TransSubXYKHK;

/***
 * TransFMAdapter  ViewPager的数据容器
 * 
 *
 */
public class TransFMAdapter extends FragmentPagerAdapter {

	/**
	 * Array order is page order: index 0 is the first page and index 3 the last.
	 */
	public Fragment[] fragments = null;

	public TransFMAdapter(Context context, FragmentManager fm) {
		super(fm);
		fragments = new Fragment[4];
		fragments[0] = new TransSubJYHZ();
		fragments[1] = new TransSubOders();
		fragments[2] = new TransSubJSLB();
		fragments[3] = new TransSubXYKHK();
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the prebuilt instance instead of creating one. A position outside 0–3 throws.
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

}
