/*
 * Binds the views of one AdptDeviceList row to its ViewHolder fields and sends clicks on the row
 * root and on the init button to the holder's onClick. The constructor looks up every view once.
 * unbind undoes this by nulling the fields and detaching both listeners, and it may run only once.
 */
package com.bramelin.mobile.activity.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;

public class AdptDeviceList$ViewHolder_ViewBinding<T extends AdptDeviceList.ViewHolder>
  implements Unbinder
{
  /**
   * Kept only so that unbind can detach the click listeners from these two views.
   */
  private View rlRootView;
  private View btnInitView;
  protected T target;

  public AdptDeviceList$ViewHolder_ViewBinding(final T target, Finder finder, Object source)
  {
    this.target = target;
    target.llRight = finder.findRequiredView(source, R.id.ll_device_right, "field 'llRight'");
    // findRequiredView fails when the id is missing from the row layout, and the quoted text names
    // the field and method in that failure message.
    View view = finder.findRequiredView(source, R.id.rl_device_root, "field 'rlRoot' and method 'onClick'");
    target.rlRoot = finder.castView(view, R.id.rl_device_root, "field 'rlRoot'", RelativeLayout.class);
    this.rlRootView = view;
    // The debouncing listener drops a second click that arrives before the first is handled. Both
    // listeners call the same onClick, which tells the views apart by id.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clicked)
      {
        target.onClick(clicked);
      }
    });
    target.ivDevicePic = finder.findRequiredViewAsType(source, R.id.iv_device_pic, "field 'ivDevicePic'", ImageView.class);
    target.rlContainer = finder.findRequiredViewAsType(source, R.id.rl_device_container, "field 'rlContainer'", RelativeLayout.class);
    target.tvDeviceType = finder.findRequiredViewAsType(source, R.id.tv_device_type, "field 'tvDeviceType'", TextView.class);
    target.tvDeviceSupport = finder.findRequiredViewAsType(source, R.id.tv_device_support, "field 'tvDeviceSupport'", TextView.class);
    view = finder.findRequiredView(source, R.id.btn_device_init, "field 'btnInit' and method 'onClick'");
    target.btnInit = finder.castView(view, R.id.btn_device_init, "field 'btnInit'", Button.class);
    this.btnInitView = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clicked)
      {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind()
  {
    T target = this.target;
    // A second call to unbind ends here, because the first call sets target to null as its last
    // step.
    if (target == null)
      throw new IllegalStateException("Bindings already cleared.");
    target.llRight = null;
    target.rlRoot = null;
    target.ivDevicePic = null;
    target.rlContainer = null;
    target.tvDeviceType = null;
    target.tvDeviceSupport = null;
    target.btnInit = null;
    this.rlRootView.setOnClickListener(null);
    this.rlRootView = null;
    this.btnInitView.setOnClickListener(null);
    this.btnInitView = null;
    this.target = null;
  }
}
