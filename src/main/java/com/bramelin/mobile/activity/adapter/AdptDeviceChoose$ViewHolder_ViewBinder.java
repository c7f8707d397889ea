/*
 * Connects ButterKnife to AdptDeviceChoose.ViewHolder: bind passes the target, finder and source
 * to a new view-binding object and returns that object as the Unbinder.
 */
package com.bramelin.mobile.activity.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class AdptDeviceChoose$ViewHolder_ViewBinder implements ViewBinder<AdptDeviceChoose.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, AdptDeviceChoose.ViewHolder target, Object source) {
    return new AdptDeviceChoose$ViewHolder_ViewBinding<>(target, finder, source);
  }
}
