/*
 * Wires a device-choice row's name text and loading icon into its ViewHolder. It also puts a
 * debounced click listener on the row root that forwards to the holder's onClick. unbind can
 * succeed only once: it nulls both fields, removes the listener and drops the target.
 */
package com.bramelin.mobile.activity.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;

public class AdptDeviceChoose$ViewHolder_ViewBinding<T extends AdptDeviceChoose.ViewHolder> implements Unbinder {
  protected T target;

  private View view2131558747;

  public AdptDeviceChoose$ViewHolder_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    target.tvDeviceName = finder.findRequiredViewAsType(source, R.id.tv_device_name, "field 'tvDeviceName'", TextView.class);
    target.ivLoading = finder.findRequiredViewAsType(source, R.id.iv_loading, "field 'ivLoading'", ImageView.class);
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
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvDeviceName = null;
    target.ivLoading = null;

    view2131558747.setOnClickListener(null);
    view2131558747 = null;

    this.target = null;
  }
}
