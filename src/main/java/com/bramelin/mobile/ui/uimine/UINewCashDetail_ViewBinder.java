/*
 * Implements ButterKnife's ViewBinder for UINewCashDetail by returning a new
 * UINewCashDetail_ViewBinding built from the given target, finder and source.
 */
package com.bramelin.mobile.ui.uimine;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UINewCashDetail_ViewBinder implements ViewBinder<UINewCashDetail> {
  @Override
  public Unbinder bind(Finder finder, UINewCashDetail target, Object source) {
    return new UINewCashDetail_ViewBinding<>(target, finder, source);
  }
}
