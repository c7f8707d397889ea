/*
 * Builds one BindCardFragment per card up front and hands them to a ViewPager by index. Each
 * fragment's arguments hold its card from response.getCardList() and its own index, and getCount
 * reports how many fragments were built.
 */
package com.bramelin.mobile.adptr;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bramelin.mobile.ui.uimine.BindCardFragment;
import com.bramelin.okhttp.responseBean.MySettleCardBackBean;

import java.io.Serializable;

public class CardsFMAdapter extends FragmentPagerAdapter {

    public Fragment[] fragments = null;
    private Context mContext;
    private MySettleCardBackBean mResponse;

    public CardsFMAdapter(Context context, FragmentManager fm, int mCount, MySettleCardBackBean response) {
        super(fm);
        mContext = context;
        mResponse = response;
        // mCount must not exceed the size of the card list, or get(i) throws
        // IndexOutOfBoundsException. Each card is cast to Serializable, so a card of any other
        // type throws ClassCastException.
        fragments = new Fragment[mCount];
        for (int i = 0; i < mCount; i++) {
            fragments[i] = new BindCardFragment();
            Bundle bundle = new Bundle();
            //将数据存到fragment中,以便自己解析。
            bundle.putSerializable("cardbean", (Serializable) response.getCardList().get(i));
            // "num" tells the fragment its position in the pager.
            bundle.putInt("num", i);
            fragments[i].setArguments(bundle);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt instance; position must be below fragments.length.
        return fragments[position];
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // Always equals the mCount given to the constructor, since the array is never replaced in
        // this class.
        return fragments.length;
    }
}
