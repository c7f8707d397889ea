/*
 * Binds the UISettleCard views onto the target's fields and routes back button clicks to
 * target.onClick, and unbind undoes both. The constructor looks up each view by id in the source
 * and casts it to its field type, failing at bind time if an id or class does not match. unbind
 * sets every bound field back to null and detaches the click listener, so each field added here
 * must also be cleared there.
 */
package com.bramelin.mobile.ui.uimine;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

public class UISettleCard_ViewBinding<T extends UISettleCard> extends BaseActivity_ViewBinding<T> {
  /**
   * Kept as a plain View so unbind can still reach the back button after target.mHeaderLeftBtn is
   * cleared.
   */
  private View headerLeftBtnView;

  public UISettleCard_ViewBinding(final T target, Finder finder, Object source) {
    super(target, finder, source);

    target.mHeaderTitle = finder.findRequiredViewAsType(source, R.id.tv_header_title, "field 'mHeaderTitle'", TextView.class);
    View view;
    view = finder.findRequiredView(source, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn' and method 'onClick'");
    target.mHeaderLeftBtn = finder.castView(view, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn'", ImageView.class);
    headerLeftBtnView = view;
    // The debouncing listener drops further clicks until it re-enables itself on the next
    // main-loop pass, so a double tap finishes the activity only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mLlSettleCard = finder.findRequiredViewAsType(source, R.id.ll_settle_card, "field 'mLlSettleCard'", LinearLayout.class);
    target.mGrayDot = finder.findRequiredViewAsType(source, R.id.ll_gray_dot, "field 'mGrayDot'", LinearLayout.class);
    // mRedDot must really be a child of a RelativeLayout, because onPageScrolled casts its layout
    // params to that type.
    target.mRedDot = finder.findRequiredViewAsType(source, R.id.iv_red, "field 'mRedDot'", ImageView.class);
    target.mRlDot = finder.findRequiredViewAsType(source, R.id.rl_dot, "field 'mRlDot'", RelativeLayout.class);
    target.mVpBindCard = finder.findRequiredViewAsType(source, R.id.vp_bind_card, "field 'mVpBindCard'", ViewPager.class);
    target.mHoldername = finder.findRequiredViewAsType(source, R.id.tv_cardholder_name, "field 'mHoldername'", TextView.class);
    target.mCardAddress = finder.findRequiredViewAsType(source, R.id.tv_card_address, "field 'mCardAddress'", TextView.class);
    target.mBankInfo = finder.findRequiredViewAsType(source, R.id.tv_bank_info, "field 'mBankInfo'", TextView.class);
    target.mEmptyInfo = finder.findRequiredViewAsType(source, R.id.ll_info_empty, "field 'mEmptyInfo'", LinearLayout.class);
    target.mErrorReason = finder.findRequiredViewAsType(source, R.id.tv_err_reason, "field 'mErrorReason'", TextView.class);
  }

  @Override
  public void unbind() {
    // target is read into a local before the base class unbinds, so the clearing below still has
    // the reference.
    T target = this.target;
    super.unbind();

    target.mHeaderTitle = null;
    target.mHeaderLeftBtn = null;
    target.mLlSettleCard = null;
    target.mGrayDot = null;
    target.mRedDot = null;
    target.mRlDot = null;
    target.mVpBindCard = null;
    target.mHoldername = null;
    target.mCardAddress = null;
    target.mBankInfo = null;
    target.mEmptyInfo = null;
    target.mErrorReason = null;

    // Detaching the listener drops the view's reference back to target through the anonymous
    // listener.
    headerLeftBtnView.setOnClickListener(null);
    headerLeftBtnView = null;
  }
}
