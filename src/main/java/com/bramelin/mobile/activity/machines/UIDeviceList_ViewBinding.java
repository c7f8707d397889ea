/*
 * Looks up the required RecyclerView rv_device_list and stores it in UIDeviceList.mRvDeviceList,
 * and findRequiredViewAsType throws if that view is missing. unbind calls the base unbind first
 * and then clears the field.
 */
package com.bramelin.mobile.activity.machines;

import android.support.v7.widget.RecyclerView;

import butterknife.internal.Finder;

import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

public class UIDeviceList_ViewBinding<T extends UIDeviceList> extends BaseActivity_ViewBinding<T> {
  public UIDeviceList_ViewBinding(T target, Finder finder, Object source) {
    super(target, finder, source);

    target.mRvDeviceList = finder.findRequiredViewAsType(source, R.id.rv_device_list, "field 'mRvDeviceList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();
    target.mRvDeviceList = null;
  }
}
