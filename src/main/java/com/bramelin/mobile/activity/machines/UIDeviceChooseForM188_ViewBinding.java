/*
 * Fills UIDeviceChooseForM188's view fields by id and routes cb_no_device clicks to its onClick.
 * unbind undoes this after the base class's own unbind: it nulls the fields and removes the
 * listener.
 */
package com.bramelin.mobile.activity.machines;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class UIDeviceChooseForM188_ViewBinding<T extends UIDeviceChooseForM188> extends BaseActivity_ViewBinding<T> {
  /**
   * Kept so unbind can remove the click listener it set.
   */
  private View cbNoDeviceView;

  public UIDeviceChooseForM188_ViewBinding(final T target, Finder finder, Object source) {
    super(target, finder, source);

    // A required lookup, so a missing id or a wrong view type fails when binding.
    target.mTvNoticeInfo = finder.findRequiredViewAsType(source, R.id.tv_notice_info, "field 'mTvNoticeInfo'", TextView.class);
    target.mRcListView = finder.findRequiredViewAsType(source, R.id.rv_list_view, "field 'mRcListView'", RecyclerView.class);
    target.mPtrFrame = finder.findRequiredViewAsType(source, R.id.ptr_list_view, "field 'mPtrFrame'", PtrClassicFrameLayout.class);
    target.mTvNotice = finder.findRequiredViewAsType(source, R.id.tv_device_no_get_notice, "field 'mTvNotice'", TextView.class);
    View view;
    view = finder.findRequiredView(source, R.id.cb_no_device, "method 'onClick'");
    cbNoDeviceView = view;
    // Ignores rapid repeated taps before passing the click on to target.onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Read before super.unbind, which may clear the stored target.
    T target = this.target;

    super.unbind();

    target.mTvNoticeInfo = null;
    target.mRcListView = null;
    target.mPtrFrame = null;
    target.mTvNotice = null;

    cbNoDeviceView.setOnClickListener(null);
    cbNoDeviceView = null;
  }
}
