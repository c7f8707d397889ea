/*
 * Binds the details screen's header views, web view and share button to the activity's fields, and
 * routes share-button clicks through a debouncing listener to the activity's onClick. Each
 * required lookup fails if its view id is absent from the inflated layout, so the constructor runs
 * only after the content view exists. unbind reverses every assignment.
 */
package com.bramelin.mobile.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;
import com.bramelin.mobile.widget.ObservableWebView;

public class UIHomeDetailsActvity_ViewBinding<T extends UIHomeDetailsActvity> extends BaseActivity_ViewBinding<T> {
  private View shareBtnView;

  public UIHomeDetailsActvity_ViewBinding(final T target, Finder finder, Object source) {
    super(target, finder, source);

    target.mTvLeft = finder.findRequiredViewAsType(source, R.id.tv_header_left_btn, "field 'mTvLeft'", TextView.class);
    target.mRlHeaderRoot = finder.findRequiredView(source, R.id.rl_header_root, "field 'mRlHeaderRoot'");
    target.webView = finder.findRequiredViewAsType(source, R.id.home_details, "field 'webView'", ObservableWebView.class);
    View view;
    view = finder.findRequiredView(source, R.id.iv_header_right_btn, "field 'shareBtn' and method 'onClick'");
    target.shareBtn = finder.castView(view, R.id.iv_header_right_btn, "field 'shareBtn'", ImageView.class);
    // Kept so unbind can detach the click listener from the same view it was set on.
    shareBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read into a local before super.unbind() runs, so these subclass fields can
    // still be nulled afterward.
    T target = this.target;

    super.unbind();

    target.mTvLeft = null;
    target.mRlHeaderRoot = null;
    target.webView = null;
    target.shareBtn = null;

    shareBtnView.setOnClickListener(null);
    shareBtnView = null;
  }
}
