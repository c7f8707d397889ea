/*
 * Binds the views of UISubMain's layout into the activity's fields. Taps on the card-payment,
 * scan-code, withdrawal, trade-manager and read-message views are routed to the activity's onClick
 * through debouncing listeners. The constructor does every lookup at once, and each view id is
 * required. Every clickable view is also kept in a private field so unbind can detach its
 * listener. unbind then clears the activity's view fields and those listeners, and it may run only
 * once, after the constructor has finished.
 */
package com.bramelin.mobile.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

public class UISubMain_ViewBinding<T extends UISubMain> extends BaseActivity_ViewBinding<T> {
    /**
     * These references are held only so unbind can remove the click listeners; the activity's own
     * fields are cleared separately.
     */
    private View payCardView;
    private View scanCodeView;
    private View withdrawalsView;
    private View tradeManagerView;
    private View readMsgView;

    public UISubMain_ViewBinding(final T target, Finder finder, Object source) {
        // The base binding runs first, so its views are bound before the lookups of this class.
        super(target, finder,source);
        // findRequiredView throws when the id is absent from the layout, and the quoted text names
        // the field and method in that error; castView reports a wrong view type the same way.
        View view = finder.findRequiredView(source, R.id.pay_by_card_ll, "field 'payCardLL' and method 'onClick'");
        target.payCardLL = finder.castView(view, R.id.pay_by_card_ll, "field 'payCardLL'", LinearLayout.class);
        payCardView = view;
        // The debouncing listener ignores a tap that follows another too closely. It then passes
        // the tapped view to onClick, so the activity can switch on its id.
        view.setOnClickListener(new DebouncingOnClickListener() {
              @Override
              public void doClick(View view) {
                target.onClick(view);
              }
            });
        view = finder.findRequiredView(source, R.id.scan_code_payment_ll, "field 'scanCodeLL' and method 'onClick'");
        target.scanCodeLL = finder.castView(view, R.id.scan_code_payment_ll, "field 'scanCodeLL'", LinearLayout.class);
        scanCodeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
              @Override
              public void doClick(View view) {
                target.onClick(view);
              }
            });
        // Views that have no click handler are found and cast in one step with
        // findRequiredViewAsType.
        target.stickPayLL = finder.findRequiredViewAsType(source, R.id.stick_pay_ll, "field 'stickPayLL'", LinearLayout.class);
        target.settlementTimeTV = finder.findRequiredViewAsType(source, R.id.settlement_time_tv, "field 'settlementTimeTV'", TextView.class);
        target.todayCreditCardTV = finder.findRequiredViewAsType(source, R.id.today_credit_card_tv, "field 'todayCreditCardTV'", TextView.class);
        target.settlementTodayTV = finder.findRequiredViewAsType(source, R.id.settlement_today_tv, "field 'settlementTodayTV'", TextView.class);
        target.pendingSettlementTV = finder.findRequiredViewAsType(source, R.id.pending_settlement_tv, "field 'pendingSettlementTV'", TextView.class);
        target.mCashableAmount = finder.findRequiredViewAsType(source, R.id.cashable_amount_tv, "field 'mCashableAmount'", TextView.class);
        view = finder.findRequiredView(source, R.id.withdrawals_ll, "field 'withdrawals_ll' and method 'onClick'");
        target.withdrawals_ll = finder.castView(view, R.id.withdrawals_ll, "field 'withdrawals_ll'", LinearLayout.class);
        withdrawalsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View view) {
            target.onClick(view);
          }
        });
        target.pendingSettlementLL = finder.findRequiredViewAsType(source, R.id.pending_settlement_ll, "field 'pendingSettlementLL'", LinearLayout.class);
        target.linearLayout = finder.findRequiredViewAsType(source, R.id.interst_content, "field 'linearLayout'", LinearLayout.class);
        target.t1MD_LL = finder.findRequiredViewAsType(source, R.id.t1_md_ll, "field 't1MD_LL'", LinearLayout.class);
        target.mZztx_LL = finder.findRequiredViewAsType(source, R.id.t1_zztx_ll, "field 'mZztx_LL'", LinearLayout.class);
        view = finder.findRequiredView(source, R.id.rl_submain_trademanage, "field 'mTradeManager' and method 'onClick'");
        target.mTradeManager = finder.castView(view, R.id.rl_submain_trademanage, "field 'mTradeManager'", RelativeLayout.class);
        tradeManagerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View view) {
            target.onClick(view);
          }
        });
        target.mDivide = finder.findRequiredViewAsType(source, R.id.iv_zztx_divide, "field 'mDivide'", ImageView.class);
        // The read-message icon has no field in the activity. It is bound only for its click, and
        // readMsgView is its only reference here.
        view = finder.findRequiredView(source, R.id.iv_read_msg, "method 'onClick'");
        readMsgView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View view) {
            target.onClick(view);
          }
        });
    }

    @Override
    public void unbind() {
        // The activity is held in a local before super.unbind(), so the nulling below still
        // reaches it.
        T target = this.target;
        super.unbind();
        // Clearing these fields drops the activity's hold on the views of its old layout.
        target.payCardLL = null;
        target.scanCodeLL = null;
        target.stickPayLL = null;
        target.settlementTimeTV = null;
        target.todayCreditCardTV = null;
        target.settlementTodayTV = null;
        target.pendingSettlementTV = null;
        target.mCashableAmount = null;
        target.withdrawals_ll = null;
        target.pendingSettlementLL = null;
        target.linearLayout = null;
        target.t1MD_LL = null;
        target.mZztx_LL = null;
        target.mTradeManager = null;
        target.mDivide = null;

        // Each listener is an inner object that refers to target, so removing it cuts the link
        // from the view back to the activity. A second unbind would throw here, because these
        // fields are already null.
        payCardView.setOnClickListener(null);
        payCardView = null;
        scanCodeView.setOnClickListener(null);
        scanCodeView = null;
        withdrawalsView.setOnClickListener(null);
        withdrawalsView = null;
        tradeManagerView.setOnClickListener(null);
        tradeManagerView = null;
        readMsgView.setOnClickListener(null);
        readMsgView = null;
    }
}
