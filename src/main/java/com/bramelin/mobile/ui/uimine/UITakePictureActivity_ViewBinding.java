package com.bramelin.mobile.ui.uimine;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;

/**
 * Routes the take, choose and cancel buttons to UITakePictureActivity.onClick; the screen binds
 * no fields.
 */
public class UITakePictureActivity_ViewBinding<T extends UITakePictureActivity> implements Unbinder {
  protected T target;

  private View takePictureBtnView;

  private View choicePictureBtnView;

  private View cancelBtnView;

  public UITakePictureActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    DebouncingOnClickListener listener = new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    };
    takePictureBtnView = finder.findRequiredView(source, R.id.take_picture_btn, "method 'onClick'");
    takePictureBtnView.setOnClickListener(listener);
    choicePictureBtnView = finder.findRequiredView(source, R.id.choice_picture_btn, "method 'onClick'");
    choicePictureBtnView.setOnClickListener(listener);
    cancelBtnView = finder.findRequiredView(source, R.id.cancel_btn, "method 'onClick'");
    cancelBtnView.setOnClickListener(listener);
  }

  @Override
  public void unbind() {
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");

    takePictureBtnView.setOnClickListener(null);
    takePictureBtnView = null;
    choicePictureBtnView.setOnClickListener(null);
    choicePictureBtnView = null;
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;

    this.target = null;
  }
}
