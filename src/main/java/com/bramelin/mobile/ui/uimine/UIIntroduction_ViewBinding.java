/*
 * Assigns UIIntroduction's annotated fields from views found in source and routes the back
 * button's clicks to target.onClick; unbind clears both.
 */
package com.bramelin.mobile.ui.uimine;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

public class UIIntroduction_ViewBinding<T extends UIIntroduction> extends BaseActivity_ViewBinding<T> {
  /**
   * Kept so that unbind can remove the click listener from the back button.
   */
  private View view2131559256;

  public UIIntroduction_ViewBinding(final T target, Finder finder, Object source) {
    super(target, finder, source);

    View view;
    // findRequiredView fails with this description if the layout lacks the id, so a missing header
    // button is reported when binding.
    view = finder.findRequiredView(source, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn' and method 'onClick'");
    target.mHeaderLeftBtn = finder.castView(view, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn'", ImageView.class);
    view2131559256 = view;
    // The debouncing listener drops clicks that follow too soon after an accepted one, so a quick
    // double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mHeaderTitle = finder.findRequiredViewAsType(source, R.id.tv_header_title, "field 'mHeaderTitle'", TextView.class);
    target.mWebView = finder.findRequiredViewAsType(source, R.id.ui_wv_instruction, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    // target is read into a local first, so the clearing below does not go through this.target
    // after super.unbind() has run.
    T target = this.target;

    super.unbind();

    target.mHeaderLeftBtn = null;
    target.mHeaderTitle = null;
    target.mWebView = null;

    view2131559256.setOnClickListener(null);
    view2131559256 = null;
  }
}
