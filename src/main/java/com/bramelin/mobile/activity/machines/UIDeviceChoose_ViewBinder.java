/*
 * Creates the UIDeviceChoose_ViewBinding that binds views for UIDeviceChoose and returns it as the
 * Unbinder.
 */
package com.bramelin.mobile.activity.machines;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UIDeviceChoose_ViewBinder implements ViewBinder<UIDeviceChoose> {
  @Override
  public Unbinder bind(Finder finder, UIDeviceChoose target, Object source) {
    return new UIDeviceChoose_ViewBinding<>(target, finder, source);
  }
}
