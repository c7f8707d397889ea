/*
 * Gives ButterKnife a UIBindList_ViewBinding that wires a UIBindList's views from the given
 * source.
 */
package com.bramelin.mobile.activity.machines;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UIBindList_ViewBinder implements ViewBinder<UIBindList> {
  @Override public Unbinder bind(Finder finder, UIBindList target, Object source) {
    return new UIBindList_ViewBinding<>(target, finder, source);
  }
}
