package com.bramelin.mobile.base;

import butterknife.Unbinder;
import butterknife.internal.Finder;

/**
 * BaseActivity binds no views of its own; the screens' bindings extend this one and clear their
 * fields after super.unbind().
 */
public class BaseActivity_ViewBinding<T extends BaseActivity> implements Unbinder {
  protected T target;

  public BaseActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;
  }

  @Override
  public void unbind() {
    // Unbinding twice throws.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;
  }
}
