/*
 * Creates a UIUserInfoActivity_ViewBinding for the target, whose constructor does all view lookups
 * and listener wiring.
 */
package com.bramelin.mobile.ui.uimine;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UIUserInfoActivity_ViewBinder implements ViewBinder<UIUserInfoActivity> {
  @Override public Unbinder bind(Finder finder, UIUserInfoActivity target, Object source) {
    return new UIUserInfoActivity_ViewBinding<>(target, finder, source);
  }
}
