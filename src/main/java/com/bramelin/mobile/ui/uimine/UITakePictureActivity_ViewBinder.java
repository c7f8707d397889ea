/*
 * Generated ButterKnife binder: for each bind request it builds a
 * UITakePictureActivity_ViewBinding, which does the view lookups for the activity.
 */
package com.bramelin.mobile.ui.uimine;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UITakePictureActivity_ViewBinder implements ViewBinder<UITakePictureActivity> {
  @Override public Unbinder bind(Finder finder, UITakePictureActivity target, Object source) {
    return new UITakePictureActivity_ViewBinding<>(target, finder, source);
  }
}
