/*
 * Shows a detail screen for one withdrawal record. initViews reads a CashItemBean passed in the
 * launching intent under "cashBean" and fills in the amount, fee, settled amount and times. It
 * picks which progress-line images and colors are visible depending on whether the status is
 * "COMPLETE", and picks a bank icon from the settle-card flag held in AppContext. The header back
 * button is the only click target: it logs an analytics event and finishes. onResume and onPause
 * pair Umeng page start and end calls so each visit is timed.
 */
package com.bramelin.mobile.ui.uimine;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.okhttp.responseBean.CashItemBean;
import com.umeng.analytics.MobclickAgent;

/*
 * 描述 : 交易详情
 */

public class UINewCashDetail extends BaseActivity {

    @BindView(R.id.iv_header_left_btn)
    ImageView mHeaderLeftBtn;
    @BindView(R.id.tv_header_title)
    TextView mHeaderTitle;

    @BindView(R.id.tv_swipamount_text)
    TextView mCashAmount;
    @BindView(R.id.tv_trade_amount)
    TextView mTradeAmount;
    @BindView(R.id.text_swip_fee)
    TextView mTextSwipFee;
    @BindView(R.id.tv_swipe_fee)
    TextView mTvSwipFee;

    @BindView(R.id.rl_expect_amount)
    RelativeLayout mExpectAmount;
    @BindView(R.id.text_settle_amount)
            TextView mTextSettleAmount;
    @BindView(R.id.tv_settle_amount)
    TextView mTvSettleAmount;

    @BindView(R.id.tv_settle_result)
            TextView mCashResult;
    @BindView(R.id.iv_process_blue)
    ImageView mBlueLine;
    @BindView(R.id.tv_expect_date)
            TextView mExpectDate;
    @BindView(R.id.iv_process_gray)
    ImageView mGrayLine;


    @BindView(R.id.rl_vertical_line1)
    RelativeLayout mLine1;
    @BindView(R.id.rl_waite_payment1)
    RelativeLayout mWaite1;
    @BindView(R.id.iv_waite_payment2)
    ImageView mWaitePayment;
    @BindView(R.id.iv_waite2_payment)
    ImageView mPayMent2;
    @BindView(R.id.iv_waite_payment)
    ImageView mPayMent;

    @BindView(R.id.tv_creat_time)
    TextView mTradeTime;

    @BindView(R.id.text_settle_process)
            TextView mTextSettleProcess;
    @BindView(R.id.rl_settle_process)
    RelativeLayout mSettleprocess;
    @BindView(R.id.iv_swip_succ)
    TextView mSwipSucc;
    @BindView(R.id.tv_settle_process)
    TextView mSettlePocess;

    @BindView(R.id.rl_settle_fee)
    RelativeLayout mRlSellteFee;
    @BindView(R.id.tv_settle_fee)
    TextView mTvSettleFee;

    @BindView(R.id.rl_settle_type)
    RelativeLayout mRlSettleType;
    @BindView(R.id.tv_settle_type)
    TextView mSettleType;
    @BindView(R.id.iv_bank_image)
    ImageView mBankImage;

    @BindView(R.id.rl_settle_card)
    RelativeLayout mRlSettleCard;
    @BindView(R.id.tv_settle_card)
    TextView mSettleCard;
    @BindView(R.id.tv_card_name)
    TextView mCardName;

    /**
     * The launching intent must carry a CashItemBean under "cashBean"; initViews dereferences it
     * without a check.
     */
    private CashItemBean cashBean;
    /**
     * Passed to Tools.dataCount as the page name for click events on this screen.
     */
    private String event_id = "cash_Detail_page";

    @Override
    public int layoutResId() {
        // This is the layout whose ids the @BindView fields above refer to.
        return R.layout.activity_trade_detail;
    }

    @Override
    public void initViews() {
        cashBean = (CashItemBean) getIntent().getSerializableExtra("cashBean");
        // The header and amount labels are set to "transaction details" and "withdrawal amount",
        // so the shared trade-detail layout reads as a withdrawal.
        mHeaderTitle.setText("交易详情");
        mCashAmount.setText("提现金额");
        mHeaderLeftBtn.setVisibility(View.VISIBLE);
        // The settle type and settle card rows are hidden, although mCardName and mBankImage are
        // still filled below.
        mRlSettleType.setVisibility(View.GONE);
        mRlSettleCard.setVisibility(View.GONE);
        mCardName.setText(AppContext.getSettleCareName());
        mTradeAmount.setText(cashBean.getTrans_amount());
        mTextSwipFee.setText("提现手续费");
        // Fee and settled amount get the yuan suffix "元"; the trade amount is shown as the bean
        // returns it.
        mTvSwipFee.setText(cashBean.getProduct_fee()+"元");
        mExpectAmount.setVisibility(View.VISIBLE);
        mTvSettleAmount.setText(cashBean.getSettled_amount()+"元");
        mSettleprocess.setVisibility(View.VISIBLE);
        mSwipSucc.setText("申请提现");
        mSettlePocess.setText(cashBean.getCreate_time());
        mLine1.setVisibility(View.VISIBLE);
        mWaite1.setVisibility(View.VISIBLE);
        // The comparison is null-safe: any other status, including null, falls into the pending
        // branch. For example, a status of "PENDING" shows "待出款" (awaiting payout), the gray line
        // and the expected date.
        if("COMPLETE".equals(cashBean.getStatus())){
            // For a completed payout, "已出款" (paid out) is shown with the blue line, and the date
            // row shows the complete time in the settle_process color.
            mCashResult.setText("已出款");
            mPayMent.setVisibility(View.VISIBLE);
            mBlueLine.setVisibility(View.VISIBLE);
            mPayMent2.setVisibility(View.GONE);
            mGrayLine.setVisibility(View.GONE);
            mCashResult.setTextColor(getResources().getColor(R.color.settle_process));
            mExpectDate.setText(cashBean.getComplete_time());
            mExpectDate.setTextColor(getResources().getColor(R.color.settle_process));
        }else {
            mCashResult.setText("待出款");
            mBlueLine.setVisibility(View.GONE);
            mPayMent.setVisibility(View.GONE);
            mPayMent2.setVisibility(View.VISIBLE);
            mGrayLine.setVisibility(View.VISIBLE);
            mExpectDate.setText(cashBean.getExpect_date());
            mCashResult.setTextColor(getResources().getColor(R.color._CCCCCC));
            mExpectDate.setTextColor(getResources().getColor(R.color._CCCCCC));
        }
        // Both mTradeTime and mSettlePocess show the creation time.
        mTradeTime.setText(cashBean.getCreate_time());
        /***
         * 设置bank参数
         */
        String bankflag = AppContext.getSettleCareFlag();
        if ("ABC".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.abc_trade);
        } else if ("BCM".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.bcom_trade);
        } else if ("BOB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.bob_trade);
        } else if ("BOC".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.boc_trade);
        } else if ("CCB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.ccb_trade);
        } else if ("CEB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.cebb_trade);
        } else if ("CIB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.cib_trade);
        } else if ("CMB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.cmb_trade);
        } else if ("CMBC".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.cmbc_trade);
        } else if ("CNCB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.ecitic_trade);
        } else if ("CITIB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.citib_trade);
        } else if ("SCBL".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.scbl_trade);
        } else if ("CGB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.gdb_trade);
        } else if ("BGZ".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.gzbk_trade);
        } else if ("HXB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.hxb_trade);
        } else if ("ICBC".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.icbc_trade);
        } else if ("LZCB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.lzbank_trade);
        } else if ("PAB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.pab_trade);
        } else if ("PSBC".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.psbc_trade);
        } else if ("BOS".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.shbank_trade);
        } else if ("SPDB".equals(bankflag)) {
            mBankImage.setImageResource(R.drawable.spdb_trade);
        } else {
            mBankImage.setImageResource(R.drawable.img_tongyong_trade);
        }
    }

    @Override
    @OnClick({R.id.iv_header_left_btn})
    public void onClick(View view) {
        // Only the header back button is registered through @OnClick, so this is the only case.
        switch (view.getId()) {
            case R.id.iv_header_left_btn:
                // The click is logged with event_id, "cash_detial" and the label "返回" (back)
                // before the activity closes.
                Tools.dataCount(this,event_id,"cash_detial","返回");
                finish();
                break;
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name passed here must match the one passed to onPageEnd in onPause for the
        // visit to be timed.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is ended before the session pause, the reverse of the order used in onResume.
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
