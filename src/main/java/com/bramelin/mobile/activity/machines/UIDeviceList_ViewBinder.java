/*
 * Gives ButterKnife a UIDeviceList_ViewBinding for the target activity and view source; the
 * returned Unbinder undoes that binding.
 */
package com.bramelin.mobile.activity.machines;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UIDeviceList_ViewBinder implements ViewBinder<UIDeviceList> {
  @Override
  public Unbinder bind(Finder finder, UIDeviceList target, Object source) {
    return new UIDeviceList_ViewBinding<>(target, finder, source);
  }
}
