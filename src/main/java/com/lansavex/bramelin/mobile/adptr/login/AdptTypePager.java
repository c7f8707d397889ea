/*
 * Pages through a list of MyRightsBean.MyRights entries, with one page per entry. Each page is a
 * new UIFTypePager fragment that receives its entry as a Serializable argument under the key
 * "entity".
 */
package com.lansavex.bramelin.mobile.adptr.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lansavex.bramelin.mobile.ui.setting.UIFTypePager;
import com.lansavex.bramelin.okhttp.responseBean.MyRightsBean;

import java.util.List;

public class AdptTypePager extends FragmentPagerAdapter {
    private Context mContext;
    private List<MyRightsBean.MyRights> mDataList;
    private FragmentManager mFm;

    public AdptTypePager(FragmentManager fm, Context context, List<MyRightsBean.MyRights> lst) {
        super(fm);
        mContext = context;
        mDataList = lst;
        mFm = fm;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A null or empty list returns a null fragment instead of calling get, which would throw
        // on an empty list.
        if (mDataList == null || mDataList.isEmpty()) {
            return fragment;
        }

        MyRightsBean.MyRights customBean = mDataList.get(position);
        fragment = new UIFTypePager();
        Bundle bundle = new Bundle();
        // Passing the entry through arguments lets the framework restore it when it recreates the
        // fragment.
        bundle.putSerializable("entity", customBean);
        fragment.setArguments(bundle);

        return fragment;
    }
}
