package com.bramelin.mobile.ui.uimine;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Generated ButterKnife binder: for each bind request it returns a new UITradeDetail_ViewBinding
 * for the activity and view source.
 */
public final class UITradeDetail_ViewBinder implements ViewBinder<UITradeDetail> {
  @Override public Unbinder bind(Finder finder, UITradeDetail target, Object source) {
    return new UITradeDetail_ViewBinding<>(target, finder, source);
  }
}
