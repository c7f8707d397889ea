/*
 * Binds UITradeDetail's annotated fields to views from the given source and wires the back button
 * to onClick. The constructor looks up every view once, and unbind clears the same fields and the
 * click listener. The field set must match the @BindView and @OnClick annotations in
 * UITradeDetail.
 */
package com.bramelin.mobile.ui.uimine;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

public class UITradeDetail_ViewBinding<T extends UITradeDetail> extends BaseActivity_ViewBinding<T> {
  /**
   * Kept only so unbind can remove the click listener it installs.
   */
  private View headerLeftBtnView;

  public UITradeDetail_ViewBinding(final T target, Finder finder, Object source) {
    super(target, finder, source);

    // Each lookup is required: ButterKnife fails at bind time if the id is missing or the view is
    // not of the stated class, naming the field in the message.
    target.mHeaderTitle = finder.findRequiredViewAsType(source, R.id.tv_header_title, "field 'mHeaderTitle'", TextView.class);
    View view;
    // The back button is found once, then both cast into the field and given the click listener.
    view = finder.findRequiredView(source, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn' and method 'onClick'");
    target.mHeaderLeftBtn = finder.castView(view, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn'", ImageView.class);
    headerLeftBtnView = view;
    // The debounced listener forwards clicks to UITradeDetail.onClick, so a rapid burst of taps
    // reaches it once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mBankImage = finder.findRequiredViewAsType(source, R.id.iv_bank_image, "field 'mBankImage'", ImageView.class);
    target.mCardName = finder.findRequiredViewAsType(source, R.id.tv_card_name, "field 'mCardName'", TextView.class);
    target.mTradeAmount = finder.findRequiredViewAsType(source, R.id.tv_trade_amount, "field 'mTradeAmount'", TextView.class);
    target.mTvSwipFee = finder.findRequiredViewAsType(source, R.id.tv_swipe_fee, "field 'mTvSwipFee'", TextView.class);
    target.mSettleCard = finder.findRequiredViewAsType(source, R.id.tv_settle_card, "field 'mSettleCard'", TextView.class);
    target.mSettleType = finder.findRequiredViewAsType(source, R.id.tv_settle_type, "field 'mSettleType'", TextView.class);
    target.mTvSettleAmount = finder.findRequiredViewAsType(source, R.id.tv_settle_amount, "field 'mTvSettleAmount'", TextView.class);
    target.mTextSettleAmount = finder.findRequiredViewAsType(source, R.id.text_settle_amount, "field 'mTextSettleAmount'", TextView.class);
    target.mTvSettleFee = finder.findRequiredViewAsType(source, R.id.tv_settle_fee, "field 'mTvSettleFee'", TextView.class);
    target.mSettlePocess = finder.findRequiredViewAsType(source, R.id.tv_settle_process, "field 'mSettlePocess'", TextView.class);
    target.mCashResult = finder.findRequiredViewAsType(source, R.id.tv_settle_result, "field 'mCashResult'", TextView.class);
    target.mExpectDate = finder.findRequiredViewAsType(source, R.id.tv_expect_date, "field 'mExpectDate'", TextView.class);
    // The ids bind as they stand: tv_waite_payment2 feeds mSettleStatus and tv_waite_payment feeds
    // mExpectDate2.
    target.mSettleStatus = finder.findRequiredViewAsType(source, R.id.tv_waite_payment2, "field 'mSettleStatus'", TextView.class);
    target.mExpectDate2 = finder.findRequiredViewAsType(source, R.id.tv_waite_payment, "field 'mExpectDate2'", TextView.class);
    // iv_swip_succ is bound as a TextView, so the layout must declare a TextView under that id or
    // binding fails.
    target.mSwipSucc = finder.findRequiredViewAsType(source, R.id.iv_swip_succ, "field 'mSwipSucc'", TextView.class);
    target.mCreatTime = finder.findRequiredViewAsType(source, R.id.tv_creat_time, "field 'mCreatTime'", TextView.class);
    target.mWaite1 = finder.findRequiredViewAsType(source, R.id.rl_waite_payment1, "field 'mWaite1'", RelativeLayout.class);
    target.mSettleprocess = finder.findRequiredViewAsType(source, R.id.rl_settle_process, "field 'mSettleprocess'", RelativeLayout.class);
    target.mLine1 = finder.findRequiredViewAsType(source, R.id.rl_vertical_line1, "field 'mLine1'", RelativeLayout.class);
    target.mLine2 = finder.findRequiredViewAsType(source, R.id.rl_vertical_line2, "field 'mLine2'", RelativeLayout.class);
    target.mRlSellteFee = finder.findRequiredViewAsType(source, R.id.rl_settle_fee, "field 'mRlSellteFee'", RelativeLayout.class);
    target.mExpectAmount = finder.findRequiredViewAsType(source, R.id.rl_expect_amount, "field 'mExpectAmount'", RelativeLayout.class);
    target.mRlWaitPayment = finder.findRequiredViewAsType(source, R.id.rl_waite_payment2, "field 'mRlWaitPayment'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before the superclass unbind runs, and the nulling below
    // uses that copy.
    T target = this.target;

    super.unbind();

    target.mHeaderTitle = null;
    target.mHeaderLeftBtn = null;
    target.mBankImage = null;
    target.mCardName = null;
    target.mTradeAmount = null;
    target.mTvSwipFee = null;
    target.mSettleCard = null;
    target.mSettleType = null;
    target.mTvSettleAmount = null;
    target.mTextSettleAmount = null;
    target.mTvSettleFee = null;
    target.mSettlePocess = null;
    target.mCashResult = null;
    target.mExpectDate = null;
    target.mSettleStatus = null;
    target.mExpectDate2 = null;
    target.mSwipSucc = null;
    target.mCreatTime = null;
    target.mWaite1 = null;
    target.mSettleprocess = null;
    target.mLine1 = null;
    target.mLine2 = null;
    target.mRlSellteFee = null;
    target.mExpectAmount = null;
    target.mRlWaitPayment = null;

    // Clearing the listener stops the view from keeping a reference to the activity after unbind.
    headerLeftBtnView.setOnClickListener(null);
    headerLeftBtnView = null;
  }
}
