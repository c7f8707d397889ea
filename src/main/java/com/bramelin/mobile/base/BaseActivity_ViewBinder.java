/*
 * ButterKnife binder that creates a BaseActivity_ViewBinding from the target, finder and source,
 * returning it as the Unbinder.
 */
package com.bramelin.mobile.base;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class BaseActivity_ViewBinder implements ViewBinder<BaseActivity> {
  @Override public Unbinder bind(Finder finder, BaseActivity target, Object source) {
    return new BaseActivity_ViewBinding<>(target, finder, source);
  }
}
