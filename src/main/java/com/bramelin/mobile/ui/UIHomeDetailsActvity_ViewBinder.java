/*
 * Gives ButterKnife the binder for UIHomeDetailsActvity: each bind call returns a new
 * UIHomeDetailsActvity_ViewBinding built from the target, finder and source.
 */
package com.bramelin.mobile.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UIHomeDetailsActvity_ViewBinder implements ViewBinder<UIHomeDetailsActvity> {
  @Override
  public Unbinder bind(Finder finder, UIHomeDetailsActvity target, Object source) {
    return new UIHomeDetailsActvity_ViewBinding<>(target, finder, source);
  }
}
