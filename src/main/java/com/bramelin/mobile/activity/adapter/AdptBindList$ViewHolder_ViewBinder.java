/*
 * Connects ButterKnife to AdptBindList.ViewHolder: bind passes the target, finder and source to a
 * new view-binding object and returns that object as the Unbinder.
 */
package com.bramelin.mobile.activity.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class AdptBindList$ViewHolder_ViewBinder implements ViewBinder<AdptBindList.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, AdptBindList.ViewHolder target, Object source) {
    return new AdptBindList$ViewHolder_ViewBinding<>(target, finder, source);
  }
}
