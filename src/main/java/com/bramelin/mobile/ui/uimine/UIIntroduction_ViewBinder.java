/*
 * Butter Knife entry point for UIIntroduction: bind creates a UIIntroduction_ViewBinding, which
 * assigns the views, and returns it as the Unbinder.
 */
package com.bramelin.mobile.ui.uimine;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UIIntroduction_ViewBinder implements ViewBinder<UIIntroduction> {
  @Override public Unbinder bind(Finder finder, UIIntroduction target, Object source) {
    return new UIIntroduction_ViewBinding<>(target, finder, source);
  }
}
