/*
 * Shows the user's settlement cards as a swipeable pager with a dot indicator, plus holder name,
 * area and branch text for the card in view. initViews checks the network and the customer number,
 * shows a progress dialog and starts mModel.loadSettleCard with mLoadSettleCardCall. On return
 * code "0000" the callback stores the response in mCardBean and posts a Message with what 1000
 * through EventBus; any other code posts what -1000 with the server message. onMessage runs on the
 * main thread and either fills the texts and builds the pager or shows the empty view. The
 * activity is registered with EventBus only between onStart and onStop, so a result posted while
 * it is stopped reaches no subscriber here.
 */
package com.bramelin.mobile.ui.uimine;

import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.CardsFMAdapter;
import com.bramelin.mobile.adptr.SettleCardAdapter;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.client.bean.lefut.SettleCardVO;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.MySettleCardBackBean;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UISettleCard extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    @BindView(R.id.tv_header_title)
    TextView mHeaderTitle;
    @BindView(R.id.iv_header_left_btn)
    ImageView mHeaderLeftBtn;
    @BindView(R.id.ll_settle_card)
    LinearLayout mLlSettleCard;
    @BindView(R.id.ll_gray_dot)
    LinearLayout mGrayDot;
    @BindView(R.id.iv_red)
    ImageView mRedDot;
    @BindView(R.id.rl_dot)
    RelativeLayout mRlDot;
    @BindView(R.id.vp_bind_card)
    ViewPager mVpBindCard;
    @BindView(R.id.tv_cardholder_name)
    TextView mHoldername;
    @BindView(R.id.tv_card_address)
    TextView mCardAddress;
    @BindView(R.id.tv_bank_info)
    TextView mBankInfo;
    @BindView(R.id.ll_info_empty)
    LinearLayout mEmptyInfo;
    @BindView(R.id.tv_err_reason)
    TextView mErrorReason;

    private ImageView red_Iv;
    private SettleCardAdapter adapter;
    private CardsFMAdapter mAdapter;
    private List<ImageView> mList;
    /**
     * Null until a successful response arrives; onPageScrolled reads card details from it, so it
     * must be set before the pager starts scrolling.
     */
    private MySettleCardBackBean mCardBean;
    private MobileExtraserverModel mModel;
    /**
     * Pixel distance between the left edges of two neighbouring gray dots; stays 0 until the first
     * layout pass after the second dot is added, and until then the red dot does not move.
     */
    private int mPitch;


    @Override
    public int layoutResId() {
        return R.layout.settle_card_layout;
    }

    private List<SettleCardVO> cardList = new ArrayList<>();
    private boolean isSending = false;
    @Override
    public void initViews() {
        mHeaderTitle.setText(getResources().getString(R.string.sd_settle_title));
        mHeaderLeftBtn.setVisibility(View.VISIBLE);
        mModel = new MobileExtraserverModel(this);
        // With no network only a notice is shown and no request is made, so the screen stays
        // without card data.
        if(!Tools.isNetAvail(this)){
            Tools.showNotify(this,getResources().getString(R.string.no_net));
        }else{

            // A null customer number also stops the request; the dialog is only shown when a
            // request really starts, because onResponse is what closes it.
            if(AppContext.getCustomerNo()!=null){
                Tools.showDialog(this);
                mModel.loadSettleCard(mLoadSettleCardCall);
            }else{
                Tools.showNotify(this,"用户编号为空");
            }
        }
    }

    @Override
    @OnClick({R.id.iv_header_left_btn})
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_header_left_btn:
                // Records the analytics event under event_id before the activity closes.
                Tools.dataCount(UISettleCard.this,event_id,"settle_card","返回");
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Only draws the dots; the page listener is added separately by initListener.
     */
    private void initData(int size) {
        initDot(size);
    }

    /**
     * Called only when more than one card is shown, so with a single card onPageScrolled never
     * runs and neither the red dot nor the texts are updated on scroll.
     */
    private void initListener() {
        mVpBindCard.addOnPageChangeListener(this);
    }

    /**
     * Adds dotsize gray dots, each d8 square, and every dot after the first gets a left margin of
     * d8, so in a horizontal row neighbours start 2 × d8 apart; if d8 were 16px, left edges would
     * be 0, 32 and 64 and mPitch would be 32. A dotsize of 0 adds nothing and leaves mPitch at 0.
     */
    private  void  initDot(int dotsize){
        int size = getResources().getDimensionPixelSize(R.dimen.d8);
        for (int i = 0; i < dotsize; i++) {
            ImageView image = new ImageView(UISettleCard.this);
            image.setImageResource(R.drawable.dot_normal_gray);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (i != 0) {
                params.leftMargin = size;
            }
            image.setLayoutParams(params);
            mGrayDot.addView(image);


            // The pitch can only be measured once two dots exist and have been laid out, so a
            // one-shot layout listener is added exactly when the second child appears.
            if(mGrayDot.getChildCount() == 2 ) {
                mGrayDot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // distance between two neighbouring dots, used to move the red indicator
                        mPitch = mGrayDot.getChildAt(1).getLeft() - mGrayDot.getChildAt(0).getLeft();
                        // Removing itself means the pitch is read once instead of on every later
                        // layout pass.
                        mGrayDot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

            }

        }

    }

    /**
     * The adapter gets the card count and the whole response; the offscreen limit keeps up to five
     * pages on each side of the current one alive, and the page margin is d5.
     */
    private void intiFragments(MySettleCardBackBean response) {
        mAdapter = new CardsFMAdapter(UISettleCard.this,getSupportFragmentManager(),response.getCardList().size(),response);
        mVpBindCard.setAdapter(mAdapter);
        mVpBindCard.setOffscreenPageLimit(5);
        mVpBindCard.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.d5));
    }

    @Override
    public void destroy() {

    }

    /**
     * Registration here is paired with unregister in onStop; registering twice without
     * unregistering would make EventBus throw.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause, so the two calls must stay paired.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(UISettleCard.this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(UISettleCard.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Moves the red dot by whole pitches for the page plus the rounded fraction of the swipe;
        // with mPitch 32, position 1 and offset 0.5 the margin is round(16) + 32 = 48. The cast
        // requires the red dot to sit inside a RelativeLayout.
        int pixel =  Math.round(mPitch * positionOffset) + mPitch * position ;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRedDot.getLayoutParams();
        params.leftMargin = pixel;
        mRedDot.setLayoutParams(params);
        // position is the leftmost page visible during a swipe, so the texts show that card until
        // the swipe settles on the next one.
        if(mCardBean!=null){
            mHoldername.setText(mCardBean.getCardList().get(position).getAccountName());
            mCardAddress.setText(mCardBean.getCardList().get(position).getArea());
            mBankInfo.setText(mCardBean.getCardList().get(position).getBranchBank());
        }

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Only onResponse is handled here; a null response or an empty return code posts nothing, so
     * the dialog closes but the screen is left blank.
     */
    private GenericsCallback2<MySettleCardBackBean> mLoadSettleCardCall = new GenericsCallback2<MySettleCardBackBean>() {

        @Override
        public void onResponse(MySettleCardBackBean response, int id) {
            Tools.closeDialog();
            A.e("请求结算卡信息返回");
            if (response != null && !TextUtils.isEmpty((response.returnCode))) {
                if (TextUtils.equals(response.returnCode, "0000")) {
                    mCardBean = response;
                    A.i(" success");
                    A.e("response-----"+response.toString());
                    // The what values 1000 and -1000 must match the cases in onMessage, which then
                    // handles the result on the main thread.
                    EventBus.getDefault().post(UIHelper.obtainMsg(1000,response));
                } else {
                    A.e("fail");
                    EventBus.getDefault().post(UIHelper.obtainMsg(-1000, response.returnMsg));
                }
            }

        }
    };
    private String event_id = "settle_card_page";
    /**
     * ThreadMode.MAIN makes EventBus deliver on the UI thread, so views can be changed directly
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                A.e("请求数据成功");
                MySettleCardBackBean response = (MySettleCardBackBean) msg.obj;
                A.e("response.getCardsList().size()-----"+response.getCardList().size());
                // A single card needs no indicator, so its texts are set directly; an empty list
                // falls into the else branch and gets no dots.
                if(response.getCardList().size()==1){
                    mHoldername.setText(response.getCardList().get(0).getAccountName());
                    mCardAddress.setText(response.getCardList().get(0).getArea());
                    mBankInfo.setText(response.getCardList().get(0).getBranchBank());
                }else{
                    mRlDot.setVisibility(View.VISIBLE);
                    mRedDot.setVisibility(View.VISIBLE);
                    initData(response.getCardList().size());
                    initListener();
                }
                // The pager is built in both branches, so a single card is still shown as one
                // page.
                intiFragments(response);
                break;
            case -1000:
                // INVISIBLE hides the card area but keeps its space in the layout while the empty
                // view is shown.
                mLlSettleCard.setVisibility(View.INVISIBLE);
                mEmptyInfo.setVisibility(View.VISIBLE);
                A.i("请求数据失败");
                // msg.obj holds the server's returnMsg, which may be null, so the notice adds the
                // reason only when one exists.
                String reason = (String) msg.obj;
                if(reason == null){
                    Tools.showNotify(UISettleCard.this,"网络请求错误，请稍后重试");
                }else {
                    Tools.showNotify(UISettleCard.this,"网络请求错误，请稍后重试:" + reason);
                }
                break;
            default:
                break;
        }
    }
}
