/*
 * Creates a UISettleCard_ViewBinding for the target and source; the returned Unbinder clears those
 * bindings again.
 */
package com.bramelin.mobile.ui.uimine;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UISettleCard_ViewBinder implements ViewBinder<UISettleCard> {
  @Override
  public Unbinder bind(Finder finder, UISettleCard target, Object source) {
    return new UISettleCard_ViewBinding<>(target, finder, source);
  }
}
