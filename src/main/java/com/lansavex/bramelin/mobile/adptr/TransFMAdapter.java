/*
 * Supplies a view pager with four fixed pages, which are created once in the constructor and
 * returned by index.
 */
package com.lansavex.bramelin.mobile.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lansavex.bramelin.mobile.ui.TransSubJSLB;
import com.lansavex.bramelin.mobile.ui.TransSubJYHZ;
import com.lansavex.bramelin.mobile.ui.TransSubOders;
import com.lansavex.bramelin.mobile.ui.TransSubXYKHK;

/***
 * @Desc 自定义交易单适配类
 */
public class TransFMAdapter extends FragmentPagerAdapter {

  public Fragment[] fragments = null;

  public TransFMAdapter(Context context, FragmentManager fm) {
    super(fm);
    int len = 1;
    // len+3 sizes the array at four, one slot for each page assigned below, and getCount follows
    // the array length.
    fragments = new Fragment[len+3];
    fragments[0] = new TransSubJYHZ();
    fragments[1] = new TransSubOders();
    fragments[2] = new TransSubJSLB();
    fragments[3] = new TransSubXYKHK();
  }

  @Override
  public Fragment getItem(int position) {
    // Returns the same instance for a position each time, and position must be 0 to 3.
    return fragments[position];
  }

  @Override
  public int getCount() {
    return fragments.length;
  }
}
