/*
 * Supplies one UIFTypePager page for each MyRights entry, passing the entry to its fragment as the
 * serializable "entity" argument. The page count follows the list size.
 */
package com.bramelin.mobile.adptr.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bramelin.mobile.ui.setting.UIFTypePager;
import com.bramelin.okhttp.responseBean.MyRightsBean;

import java.util.List;

public class AdptTypePager extends FragmentPagerAdapter
{
    private Context mContext;
    private List<MyRightsBean.MyRights> mDataList;
    private FragmentManager mFm;

    public AdptTypePager(FragmentManager fm, Context mContext, List<MyRightsBean.MyRights> list)
    {
        super(fm);
        this.mContext = mContext;
        this.mDataList = list;
        this.mFm = fm;
    }

    @Override
    public int getCount()
    {
        return mDataList.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment f = null;
        // getCount calls size() without a null check, so a null list fails there first; an empty
        // list gives a count of 0, and this guard returns a null fragment in that case.
        if (mDataList != null && !mDataList.isEmpty())
        {
            MyRightsBean.MyRights entity = mDataList.get(position);
            f = new UIFTypePager();
            Bundle bundle = new Bundle();
            bundle.putSerializable("entity", entity);
            f.setArguments(bundle);
        }

        return f;
    }
}
