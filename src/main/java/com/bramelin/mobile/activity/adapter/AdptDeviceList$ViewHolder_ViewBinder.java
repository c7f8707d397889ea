/*
 * Factory that ButterKnife calls to bind an AdptDeviceList row holder; it hands the target, finder
 * and source to AdptDeviceList$ViewHolder_ViewBinding.
 */
package com.bramelin.mobile.activity.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class AdptDeviceList$ViewHolder_ViewBinder
  implements ViewBinder<AdptDeviceList.ViewHolder>
{
  @Override
  public Unbinder bind(Finder finder, AdptDeviceList.ViewHolder target, Object source)
  {
    return new AdptDeviceList$ViewHolder_ViewBinding<>(target, finder, source);
  }
}
