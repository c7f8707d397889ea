/*
 * Butter Knife binder for UISubMain: bind creates the UISubMain_ViewBinding that looks up views,
 * and returns it as the Unbinder.
 */
package com.bramelin.mobile.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UISubMain_ViewBinder implements ViewBinder<UISubMain> {
    @Override
    public Unbinder bind(Finder finder, UISubMain target, Object source) {
        return new UISubMain_ViewBinding<>(target, finder, source);
    }
}
