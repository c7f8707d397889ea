/*
 * Wires a bind-list row's views into its ViewHolder and later undoes that wiring. The constructor
 * looks up seven required child views by id and stores them in the holder's fields. It then puts a
 * debounced click listener on the row root that forwards to the holder's onClick. unbind can
 * succeed only once: it nulls every field and removes the listener, so the holder no longer points
 * at the views.
 */
package com.bramelin.mobile.activity.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;

public class AdptBindList$ViewHolder_ViewBinding<T extends AdptBindList.ViewHolder> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the click listener from the same root view it was attached to.
   */
  private View view2131558747;

  public AdptBindList$ViewHolder_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    target.tvDeviceType = finder.findRequiredViewAsType(source, R.id.tv_device_type, "field 'tvDeviceType'", TextView.class);
    target.tvDeviceSn = finder.findRequiredViewAsType(source, R.id.tv_device_sn, "field 'tvDeviceSn'", TextView.class);
    target.ivLinkIcon = finder.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivLinkIcon'", ImageView.class);
    target.ivDevicePic = finder.findRequiredViewAsType(source, R.id.iv_device_pic, "field 'ivDevicePic'", ImageView.class);
    target.llActivityHint = finder.findRequiredViewAsType(source, R.id.ll_activity_hint, "field 'llActivityHint'", LinearLayout.class);
    target.ivActivityFlag = finder.findRequiredViewAsType(source, R.id.activity_flag, "field 'ivActivityFlag'", ImageView.class);
    target.tvVipTip = finder.findRequiredViewAsType(source, R.id.tv_vip_tip, "field 'tvVipTip'", TextView.class);
    view2131558747 = finder.findRequiredView(source, R.id.rl_device_root, "method 'onClick'");
    view2131558747.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws, so a repeated unbind fails loudly
    // instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvDeviceType = null;
    target.tvDeviceSn = null;
    target.ivLinkIcon = null;
    target.ivDevicePic = null;
    target.llActivityHint = null;
    target.ivActivityFlag = null;
    target.tvVipTip = null;

    view2131558747.setOnClickListener(null);
    view2131558747 = null;

    this.target = null;
  }
}
