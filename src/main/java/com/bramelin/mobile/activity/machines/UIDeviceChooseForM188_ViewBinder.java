/*
 * Creates the UIDeviceChooseForM188_ViewBinding that looks up views and attaches the click handler
 * for UIDeviceChooseForM188.
 */
package com.bramelin.mobile.activity.machines;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UIDeviceChooseForM188_ViewBinder implements ViewBinder<UIDeviceChooseForM188> {
  @Override
  public Unbinder bind(Finder finder, UIDeviceChooseForM188 target, Object source) {
    return new UIDeviceChooseForM188_ViewBinding<>(target, finder, source);
  }
}
