/*
 * Shows the details of one trade. initViews reads a TradeItemBean from the launch intent, fills
 * the header, issuer logo, card name, amount and creation time straight away, then asks
 * MobileExtraserverModel for the full trade detail. The observer stores a successful response in
 * detailBean and posts an EventBus Message: 1400 on success, -1400 on failure. onMessage runs on
 * the main thread and fills the fee and settlement-progress rows from detailBean. The result
 * travels through EventBus, so onMessage only sees it while the activity is registered, between
 * onStart and onStop.
 */
package com.bramelin.mobile.ui.uimine;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.responseBean.TradeBean;
import com.bramelin.okhttp.responseBean.TradeDetailBean;
import com.bramelin.okhttp.responseBean.TradeItemBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UITradeDetail extends BaseActivity {

    @BindView(R.id.tv_header_title)
    TextView mHeaderTitle;
    @BindView(R.id.iv_header_left_btn)
    ImageView mHeaderLeftBtn;
    @BindView(R.id.iv_bank_image)
    ImageView mBankImage;
    @BindView(R.id.tv_card_name)
    TextView mCardName;
    @BindView(R.id.tv_trade_amount)
    TextView mTradeAmount;
    @BindView(R.id.tv_swipe_fee)
    TextView mTvSwipFee;
    @BindView(R.id.tv_settle_card)
    TextView mSettleCard;
    @BindView(R.id.tv_settle_type)
    TextView mSettleType;
    @BindView(R.id.tv_settle_amount)
    TextView mTvSettleAmount;
    @BindView(R.id.text_settle_amount)
    TextView mTextSettleAmount;
    @BindView(R.id.tv_settle_fee)
    TextView mTvSettleFee;
    @BindView(R.id.tv_settle_process)
    TextView mSettlePocess;
    @BindView(R.id.tv_settle_result)
    TextView mCashResult;
    @BindView(R.id.tv_expect_date)
    TextView mExpectDate;
    @BindView(R.id.tv_waite_payment2)
    TextView mSettleStatus;
    @BindView(R.id.tv_waite_payment)
    TextView mExpectDate2;
    @BindView(R.id.iv_swip_succ)
    TextView mSwipSucc;
    @BindView(R.id.tv_creat_time)
    TextView mCreatTime;
    @BindView(R.id.rl_waite_payment1)
    RelativeLayout mWaite1;
    @BindView(R.id.rl_settle_process)
    RelativeLayout mSettleprocess;
    @BindView(R.id.rl_vertical_line1)
    RelativeLayout mLine1;
    @BindView(R.id.rl_vertical_line2)
    RelativeLayout mLine2;
    @BindView(R.id.rl_settle_fee)
    RelativeLayout mRlSellteFee;
    @BindView(R.id.rl_expect_amount)
    RelativeLayout mExpectAmount;
    @BindView(R.id.rl_waite_payment2)
    RelativeLayout mRlWaitPayment;

    /**
     * Created in initViews and used only to start the trade detail request there.
     */
    private MobileExtraserverModel mModel;
    /**
     * The caller must put a TradeItemBean under the extra "tradeBean". initViews casts it and
     * dereferences it with no null check.
     */
    private TradeItemBean tradeBean;
    /**
     * Analytics event id passed to Tools.dataCount when the back button is tapped.
     */
    private String event_id = "trade_detail";
    /**
     * onNext assigns this before it posts 1400, and the 1400 branch of onMessage reads it. That
     * message must therefore only follow a successful response.
     */
    private TradeDetailBean detailBean;
    /**
     * The three entries of the first progress item. Each non-empty one is a "label&detail" string
     * split at its first '&'.
     */
    private String first, second, third;

    @Override
    public int layoutResId() {
        return R.layout.activity_trade_detail;
    }

    @Override
    public void initViews() {
        mModel = new MobileExtraserverModel(this);
        mHeaderTitle.setText("交易详情");
        mHeaderLeftBtn.setVisibility(View.VISIBLE);

        tradeBean = (TradeItemBean) getIntent().getSerializableExtra("tradeBean");
        // The issuer code picks the logo drawable. equals is called on the literal, so a null
        // issuer or an unlisted code falls through to the generic image.
        if ("ABC".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.abc_trade);
        } else if ("BCM".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.bcom_trade);
        } else if ("BOB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.bob_trade);
        } else if ("BOC".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.boc_trade);
        } else if ("CCB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.ccb_trade);
        } else if ("CEB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.cebb_trade);
        } else if ("CIB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.cib_trade);
        } else if ("CMB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.cmb_trade);
        } else if ("CMBC".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.cmbc_trade);
        } else if ("CNCB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.ecitic_trade);
        } else if ("CITIB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.citib_trade);
        } else if ("SCBL".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.scbl_trade);
        } else if ("CGB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.gdb_trade);
        } else if ("BGZ".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.gzbk_trade);
        } else if ("HXB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.hxb_trade);
        } else if ("ICBC".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.icbc_trade);
        } else if ("LZCB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.lzbank_trade);
        } else if ("PAB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.pab_trade);
        } else if ("PSBC".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.psbc_trade);
        } else if ("BOS".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.shbank_trade);
        } else if ("SPDB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.spdb_trade);
        } else if ("WX".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.img_weixin_trade);
        } else if ("ZFB".equals(tradeBean.getIssuer())) {
            mBankImage.setImageResource(R.drawable.img_zhifubao_trade);
        } else {
            mBankImage.setImageResource(R.drawable.img_tongyong_trade);
        }

        // A card number of "0000" shows only the agency name. Any other number adds the card kind
        // and number, e.g. agency "X", CREDIT, number "1234" gives "X信用卡(1234)".
        if (!"0000".equals(tradeBean.getCardNo())) {
            if ("CREDIT".equals(tradeBean.getCardType())) {
                mCardName.setText(tradeBean.getAgencyName() + "信用卡(" + tradeBean.getCardNo() + ")");
                mSettleCard.setText(AppContext.getSettleCareName());
            } else if ("DEBIT".equals(tradeBean.getCardType())) {
                mCardName.setText(tradeBean.getAgencyName() + "借记卡(" + tradeBean.getCardNo() + ")");
                mSettleCard.setText(AppContext.getSettleCareName());
            }
        } else {
            mCardName.setText(tradeBean.getAgencyName());
            mSettleCard.setText(AppContext.getSettleCareName());
        }

        mTradeAmount.setText(tradeBean.getAmount ());
        mCreatTime.setText(tradeBean.getCreateTime());
        // Without a network the user is notified and no request is made, so onMessage never runs
        // and the detail rows keep their layout state.
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else {
            A.e("productType--"+tradeBean.getOrderType()+"--"+"orderNo--"+tradeBean.getOrderNo());
            // The request is only made when a customer number is present. The dialog opened here
            // is closed by whichever observer callback fires.
            if (AppContext.getCustomerNo() != null) {
                Tools.showDialog(this);
                mModel.getTradeDetail(mTradeDetailObserver, tradeBean.getOrderType(), tradeBean.getOrderNo());
            } else {
                Tools.showNotify(this, "用户编号为空");
            }
        }
    }

    /**
     * Nothing to release here: the EventBus registration is undone in onStop.
     */
    @Override
    public void destroy() {

    }

    @OnClick({R.id.iv_header_left_btn})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back button logs an analytics event before closing the screen.
            case R.id.iv_header_left_btn:
                Tools.dataCount(this, event_id, "trade_detail", "返回");
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Network result handler. It does not touch views. It stores the data and posts a Message that
     * onMessage handles on the main thread.
     */
    private SimpleObserver<TradeBean> mTradeDetailObserver = new SimpleObserver<TradeBean>() {
        @Override
        public void onError(Throwable e) {
            Tools.closeDialog();
            // The failure is posted only when e.toString() is non-empty. It carries no returnMsg,
            // so onMessage takes its generic branch.
            if (!TextUtils.isEmpty(e.toString())) {
                A.e("交易详情出错----" + e.toString());
                EventBus.getDefault().post(UIHelper.obtainMsg(-1400));
            }

        }

        @Override
        public void onNext(TradeBean MobileBean) {
            Tools.closeDialog();
            if (MobileBean.getObject() != null) {
                A.e(MobileBean.getObject().toString());
            }

            // Any returnCode other than "0000", empty or not, posts -1400 with returnMsg.
            if (MobileBean != null && TextUtils.equals(MobileBean.returnCode, "0000")) {
                // Assigned before the post, because the main-thread subscriber reads detailBean as
                // soon as it handles 1400.
                detailBean = MobileBean.getObject();
                A.e(" success--处理结算进度");

                // These logs index progress item 0. A success response with an empty progress list
                // throws here, before 1400 is posted.
                A.e("first--" + (detailBean.getProgress().get(0)).first);
                A.e("second--" + (detailBean.getProgress().get(0)).second);
                A.e("third--" + (detailBean.getProgress().get(0)).third);
                EventBus.getDefault().post(UIHelper.obtainMsg(1400));
            } else {
                A.e("fail");
                EventBus.getDefault().post(UIHelper.obtainMsg(-1400, MobileBean.returnMsg));
            }
        }
    };

    /**
     * Receives every Message posted on the default EventBus while registered. Only the codes 1400
     * and -1400 are acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case -1400:
                A.i("请求数据失败");
                // A failure from onNext carries returnMsg as the message object, and it is
                // appended after a colon. A missing object shows the plain retry text.
                String obj = (String) msg.obj;
                if (obj == null) {
                    Tools.showNotify(UITradeDetail.this, "网络请求错误，请稍后重试");
                } else {
                    Tools.showNotify(UITradeDetail.this, "网络请求错误，请稍后重试:" + obj);
                }
                break;
            case 1400:

                A.i("detailBean---" + detailBean.toString());
                // The card fee is shown for every successful response, whatever the order type or
                // status.
                mTvSwipFee.setText(detailBean.getCardFee() + "元");
                if ("MD".equals(detailBean.getOrderType())) {//秒级结算
                    mSettleType.setText("秒到");
                    // Only SUCCESS reaches the progress parsing below. HISTORY and every other
                    // status return early.
                    if ("SUCCESS".equals(detailBean.getStatus())) {
                        mSettleprocess.setVisibility(View.VISIBLE);
                        mRlSellteFee.setVisibility(View.VISIBLE);
                        mExpectAmount.setVisibility(View.VISIBLE);
                        mTvSettleFee.setText(detailBean.getSettledFee() + "元");
                        mTvSettleAmount.setText(detailBean.getSettledAmount() + "元");
                        mTvSettleAmount.setTextColor(getResources().getColor(R.color.mine_unbind));
                    } else if ("HISTORY".equals(detailBean.getStatus())) {
                        // HISTORY shows the settled fee and amount under a changed label, hides
                        // the process section, and stops without reading progress.
                        mSettleprocess.setVisibility(View.GONE);
                        mRlSellteFee.setVisibility(View.VISIBLE);
                        mExpectAmount.setVisibility(View.VISIBLE);
                        mTextSettleAmount.setText("结算金额");
                        mTvSettleFee.setText(detailBean.getSettledFee() + "元");
                        mTvSettleAmount.setText(detailBean.getSettledAmount() + "元");
                        mTvSettleAmount.setTextColor(getResources().getColor(R.color.mine_unbind));
                        return;
                    } else {
                        // Any other MD status stops after setting the settlement type, so fee and
                        // amount rows are left as they were.
                        return;
                    }
                    // Each entry is split at its first '&': "A&B" puts "A" in the label view and
                    // "B" in the detail view. A non-empty entry without '&' gives indexOf -1, and
                    // substring(0, -1) throws.
                    ArrayList<TradeDetailBean.probean> progresslist = detailBean.getProgress();
                    first = progresslist.get(0).first;
                    second = progresslist.get(0).second;
                    third = progresslist.get(0).third;
                    if (!TextUtils.isEmpty(first)) {
                        mLine1.setVisibility(View.VISIBLE);
                        mWaite1.setVisibility(View.VISIBLE);
                        mCashResult.setText(first.substring(0, first.indexOf("&")));
                        mSettlePocess.setText(first.substring(first.indexOf("&") + 1, first.length()));
                    }
                    if (!TextUtils.isEmpty(second)) {
                        // This overwrites the label written from the first entry, so when both
                        // entries are present mCashResult shows the second entry's label.
                        mCashResult.setText(second.substring(0, second.indexOf("&")));
                        mExpectDate.setText(second.substring(second.indexOf("&") + 1, second.length()));
                        // An entry containing "已" or "成功" is coloured with settle_process.
                        // Otherwise the views keep their current colour.
                        if (second.contains("已") || second.contains("成功")) {
                            mCashResult.setTextColor(getResources().getColor(R.color.settle_process));
                            mExpectDate.setTextColor(getResources().getColor(R.color.settle_process));
                        }
                    }
                    if (!TextUtils.isEmpty(third)) {
                        // The third entry reveals the second waiting row and its connecting line,
                        // which stay hidden otherwise.
                        mRlWaitPayment.setVisibility(View.VISIBLE);
                        mLine2.setVisibility(View.VISIBLE);
                        mSettleStatus.setText(third.substring(0, third.indexOf("&")));
                        mExpectDate2.setText(third.substring(third.indexOf("&") + 1, third.length()));
                        if (third.contains("已") || third.contains("成功")) {
                            mSettleStatus.setTextColor(getResources().getColor(R.color.settle_process));
                            mExpectDate2.setTextColor(getResources().getColor(R.color.settle_process));
                        }

                    }

                } else if ("T1".equals(detailBean.getOrderType())) {// T+1
                    mSettleType.setText("T+1");
                    mRlSellteFee.setVisibility(View.VISIBLE);
                    mExpectAmount.setVisibility(View.VISIBLE);
                    mTvSettleFee.setText(detailBean.getSettledFee() + "元");
                    mTvSettleAmount.setText(detailBean.getSettledAmount() + "元");
                    mTvSettleAmount.setTextColor(getResources().getColor(R.color.mine_unbind));
                }
                // Any order type other than MD or T1 gets only the card fee and no settlement
                // type.
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so a result posted while the activity is
        // stopped is not received by this screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page statistics are opened here and closed in onPause, so every visible period is
        // counted once.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the register call in onStart. Removing either one would cause duplicate or
        // missing deliveries.
        EventBus.getDefault().unregister(this);
    }
}
