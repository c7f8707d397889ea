/*
 * Connects a UIDeviceChoose screen to its layout views through ButterKnife. The constructor looks
 * up four required views by id and stores them in the target's fields, then sends clicks on the
 * no-device control to target.onClick. unbind undoes this by clearing those fields and the click
 * listener, so the views stop referring to the activity.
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

public class UIDeviceChoose_ViewBinding<T extends UIDeviceChoose> extends BaseActivity_ViewBinding<T> {
  /**
   * Kept so that unbind can remove the click listener from the same view it was attached to.
   */
  private View viewCbNoDevice;

  public UIDeviceChoose_ViewBinding(final T target, Finder finder, Object source) {
    super(target, finder, source);

    target.mTvNotice = finder.findRequiredViewAsType(source, R.id.tv_device_no_get_notice, "field 'mTvNotice'", TextView.class);
    target.mTvNoticeInfo = finder.findRequiredViewAsType(source, R.id.tv_notice_info, "field 'mTvNoticeInfo'", TextView.class);
    target.mRcListView = finder.findRequiredViewAsType(source, R.id.rv_list_view, "field 'mRcListView'", RecyclerView.class);
    target.mPtrFrame = finder.findRequiredViewAsType(source, R.id.ptr_list_view, "field 'mPtrFrame'", PtrClassicFrameLayout.class);
    View view;
    view = finder.findRequiredView(source, R.id.cb_no_device, "method 'onClick'");
    viewCbNoDevice = view;
    // The debouncing listener ignores repeat clicks that arrive before it re-enables itself on the
    // main thread, so a quick double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();
    target.mTvNotice = null;
    target.mTvNoticeInfo = null;
    target.mRcListView = null;
    target.mPtrFrame = null;

    viewCbNoDevice.setOnClickListener(null);
    viewCbNoDevice = null;
  }
}
