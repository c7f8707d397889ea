/*
 * Binds the views of the UINewCashDetail screen onto the target's fields and wires the header back
 * button to the target's onClick, and unbind later reverses all of it. The constructor first lets
 * BaseActivity_ViewBinding do its part, then looks up each view by id in the source and casts it
 * to the declared field type. unbind clears every field the constructor set and then detaches the
 * click listener. Each field has to be both assigned here and cleared in unbind, so adding a view
 * means touching both methods.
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

/**
 * The type parameter lets subclasses of UINewCashDetail reuse this binding while target keeps its
 * own type, so the field assignments compile without casts.
 */
public class UINewCashDetail_ViewBinding<T extends UINewCashDetail> extends BaseActivity_ViewBinding<T> {
  /**
   * Keeps the back button as a plain View so unbind can remove its listener after
   * target.mHeaderLeftBtn has already been set to null.
   */
  private View headerLeftBtnView;

  /**
   * Each findRequired call throws if the id is not in the layout or the view has the wrong class,
   * and the quoted string names the field in that error, so a layout change fails here at screen
   * creation rather than later on a null field.
   */
  public UINewCashDetail_ViewBinding(final T target, Finder finder, Object source) {
    super(target, finder, source);

    target.mHeaderTitle = finder.findRequiredViewAsType(source, R.id.tv_header_title, "field 'mHeaderTitle'", TextView.class);
    View view;
    // This view is looked up once and used twice, as a field and as a click source, so it is cast
    // separately instead of with findRequiredViewAsType.
    view = finder.findRequiredView(source, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn' and method 'onClick'");
    target.mHeaderLeftBtn = finder.castView(view, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn'", ImageView.class);
    headerLeftBtnView = view;
    // DebouncingOnClickListener drops further clicks that arrive before it re-enables itself on
    // the next main-loop pass, so a fast double tap calls target.onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mBlueLine = finder.findRequiredViewAsType(source, R.id.iv_process_blue, "field 'mBlueLine'", ImageView.class);
    target.mGrayLine = finder.findRequiredViewAsType(source, R.id.iv_process_gray, "field 'mGrayLine'", ImageView.class);
    target.mPayMent = finder.findRequiredViewAsType(source, R.id.iv_waite_payment, "field 'mPayMent'", ImageView.class);
    target.mPayMent2 = finder.findRequiredViewAsType(source, R.id.iv_waite2_payment, "field 'mPayMent2'", ImageView.class);
    target.mBankImage = finder.findRequiredViewAsType(source, R.id.iv_bank_image, "field 'mBankImage'", ImageView.class);
    target.mWaitePayment = finder.findRequiredViewAsType(source, R.id.iv_waite_payment2, "field 'mWaitePayment'", ImageView.class);
    target.mCardName = finder.findRequiredViewAsType(source, R.id.tv_card_name, "field 'mCardName'", TextView.class);
    target.mTradeAmount = finder.findRequiredViewAsType(source, R.id.tv_trade_amount, "field 'mTradeAmount'", TextView.class);
    target.mCashAmount = finder.findRequiredViewAsType(source, R.id.tv_swipamount_text, "field 'mCashAmount'", TextView.class);
    target.mTextSwipFee = finder.findRequiredViewAsType(source, R.id.text_swip_fee, "field 'mTextSwipFee'", TextView.class);
    target.mTvSwipFee = finder.findRequiredViewAsType(source, R.id.tv_swipe_fee, "field 'mTvSwipFee'", TextView.class);
    target.mSettleCard = finder.findRequiredViewAsType(source, R.id.tv_settle_card, "field 'mSettleCard'", TextView.class);
    target.mSettleType = finder.findRequiredViewAsType(source, R.id.tv_settle_type, "field 'mSettleType'", TextView.class);
    target.mTvSettleAmount = finder.findRequiredViewAsType(source, R.id.tv_settle_amount, "field 'mTvSettleAmount'", TextView.class);
    target.mTextSettleAmount = finder.findRequiredViewAsType(source, R.id.text_settle_amount, "field 'mTextSettleAmount'", TextView.class);
    target.mTvSettleFee = finder.findRequiredViewAsType(source, R.id.tv_settle_fee, "field 'mTvSettleFee'", TextView.class);
    target.mSettlePocess = finder.findRequiredViewAsType(source, R.id.tv_settle_process, "field 'mSettlePocess'", TextView.class);
    target.mCashResult = finder.findRequiredViewAsType(source, R.id.tv_settle_result, "field 'mCashResult'", TextView.class);
    target.mExpectDate = finder.findRequiredViewAsType(source, R.id.tv_expect_date, "field 'mExpectDate'", TextView.class);
    // The field type must match the class in the layout; the cast fails at bind time if that view
    // is changed to another widget class.
    target.mSwipSucc = finder.findRequiredViewAsType(source, R.id.iv_swip_succ, "field 'mSwipSucc'", TextView.class);
    target.mTextSettleProcess = finder.findRequiredViewAsType(source, R.id.text_settle_process, "field 'mTextSettleProcess'", TextView.class);
    target.mTradeTime = finder.findRequiredViewAsType(source, R.id.tv_creat_time, "field 'mTradeTime'", TextView.class);
    target.mWaite1 = finder.findRequiredViewAsType(source, R.id.rl_waite_payment1, "field 'mWaite1'", RelativeLayout.class);
    target.mSettleprocess = finder.findRequiredViewAsType(source, R.id.rl_settle_process, "field 'mSettleprocess'", RelativeLayout.class);
    target.mLine1 = finder.findRequiredViewAsType(source, R.id.rl_vertical_line1, "field 'mLine1'", RelativeLayout.class);
    target.mRlSellteFee = finder.findRequiredViewAsType(source, R.id.rl_settle_fee, "field 'mRlSellteFee'", RelativeLayout.class);
    target.mExpectAmount = finder.findRequiredViewAsType(source, R.id.rl_expect_amount, "field 'mExpectAmount'", RelativeLayout.class);
    target.mRlSettleType = finder.findRequiredViewAsType(source, R.id.rl_settle_type, "field 'mRlSettleType'", RelativeLayout.class);
    target.mRlSettleCard = finder.findRequiredViewAsType(source, R.id.rl_settle_card, "field 'mRlSettleCard'", RelativeLayout.class);
  }

  /**
   * Clears the view references so the target holds no views once unbinding is done.
   */
  @Override
  public void unbind() {
    // target is read into a local before super.unbind() runs, so the clearing below does not
    // depend on what the base class does with its own reference.
    T target = this.target;
    super.unbind();

    target.mHeaderTitle = null;
    target.mHeaderLeftBtn = null;
    target.mBlueLine = null;
    target.mGrayLine = null;
    target.mPayMent = null;
    target.mPayMent2 = null;
    target.mBankImage = null;
    target.mWaitePayment = null;
    target.mCardName = null;
    target.mTradeAmount = null;
    target.mCashAmount = null;
    target.mTextSwipFee = null;
    target.mTvSwipFee = null;
    target.mSettleCard = null;
    target.mSettleType = null;
    target.mTvSettleAmount = null;
    target.mTextSettleAmount = null;
    target.mTvSettleFee = null;
    target.mSettlePocess = null;
    target.mCashResult = null;
    target.mExpectDate = null;
    target.mSwipSucc = null;
    target.mTextSettleProcess = null;
    target.mTradeTime = null;
    target.mWaite1 = null;
    target.mSettleprocess = null;
    target.mLine1 = null;
    target.mRlSellteFee = null;
    target.mExpectAmount = null;
    target.mRlSettleType = null;
    target.mRlSettleCard = null;

    // Removing the listener breaks the link from the view back to target through the anonymous
    // listener, which otherwise could still call onClick.
    headerLeftBtnView.setOnClickListener(null);
    headerLeftBtnView = null;
  }
}
