/*
 * Butter Knife entry point for UIMineActivity: bind returns a new UIMineActivity_ViewBinding for
 * the target and source as its Unbinder.
 */
package com.bramelin.mobile.ui.uimine;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UIMineActivity_ViewBinder implements ViewBinder<UIMineActivity> {
  @Override public Unbinder bind(Finder finder, UIMineActivity target, Object source) {
    return new UIMineActivity_ViewBinding<>(target, finder, source);
  }
}
