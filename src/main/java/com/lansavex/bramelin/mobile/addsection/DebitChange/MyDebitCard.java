/*
 * Lists the customer's bound cards as swipeable pages and shows the selected card's account
 * details below them. onCreate registers with AppManager, looks up the views, builds the pager
 * adapter, wires the change button and then requests the cards. The observer stores the response
 * in AppContext.mTraceMyDebitCardRes, inflates one page per card and only then attaches the
 * adapter. Swiping calls onPageSelected, which refills the details for that position, and the
 * change button opens SelecChangeType, which reads the same shared response.
 */
package com.lansavex.bramelin.mobile.addsection.DebitChange;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.lansavex.lefu.mobile.parentActivity.ParentActivity;

import java.util.ArrayList;
import java.util.List;

public class MyDebitCard extends ParentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    //变更银行卡btn
    private Button m_changeCard;
    //viewPage
    private ViewPager vpager;
    //PagerAdapter
    private PagerAdapter me_Adapter;
    private View mViewModel;
    private View mViewModel_other;
    /**
     * One inflated page per card, in the same order as mDebits; the adapter counts and indexes
     * pages from this list.
     */
    private List<View> mBankViews = new ArrayList<>();
    //账户类型
    private TextView cusNO;
    //开户名
    private TextView CardNm;
    //开户行信息
    private TextView openCarInfo;
    //预留电话号码
    private TextView phoneNo;
    //开通卡省市
    private TextView openCarProcity;
    private MobileExtraserverModel mMesModel;
    //列表信息
    private List<DebCars> mDebits;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.me_activity_mydebitcard);
        innitViews();
        initeData();
        addEvents();
        requestMydebit();
    }

    private void addEvents() {
        m_changeCard.setOnClickListener(this);
    }

    private void initeData() {
        me_Adapter = new PagerAdapter() {
            // Stays zero until notifyDataSetChanged runs; while it is zero, instantiateItem
            // returns the page view itself, which isViewFromObject matches by identity.
            private int mChildCount = 0;

            @Override
            public void notifyDataSetChanged() {
                this.mChildCount = getCount();
                super.notifyDataSetChanged();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = mBankViews.get(position);
                Object o = view;
                // A missing tag means the page has not been bound yet; the BakTag set below marks
                // it so later calls skip the binding.
                if (view.getTag() == null) {
                    BakTag tagBk = new BakTag();
                    tagBk.ckNo= (TextView) view.findViewById(R.id.me_bk_no);
                    tagBk.bakNm= (TextView) view.findViewById(R.id.me_bk_nm);
                    tagBk.cType= (TextView) view.findViewById(R.id.me_bk_ytlg);
                    if(mDebits!=null&&mDebits.size()>0){
                        // Masks all but the last four digits, so 1234567890123456 shows as "****
                        // **** ****3456"; the number must have at least four characters.
                        tagBk.ckNo.setText("**** **** ****"+mDebits.get(position).cardNo.substring(mDebits.get(position).cardNo.length()-4));
                        tagBk.bakNm.setText(mDebits.get(position).bankName);
                        // A cardType of "DEBIT" gets the savings-card label; any other value gets
                        // the credit-card label.
                        if(mDebits.get(position).cardType.equals("DEBIT")){
                            tagBk.cType.setText("储蓄卡");
                        }else {
                            tagBk.cType.setText("信用卡");
                        }}
                    view.setTag(tagBk);
                }else {
                    // 已绑定过数据的页面直接复用
                    o = view;
                }
                // destroyItem removes this same view by position, so attaching and detaching stay
                // paired.
                container.addView(view);
                // After notifyDataSetChanged, the next mChildCount calls return POSITION_NONE
                // instead of the view, counting down to zero.
                if (mChildCount > 0) {
                    --mChildCount;
                    o = POSITION_NONE;
                }
                return o;
            }

            @Override
            public int getCount() {
                return mBankViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(mBankViews.get(position));
            }

        };


    }


    private void innitViews() {
        vpager = (ViewPager) findViewById(R.id.id_me_deb_viwepgr);
        m_changeCard = (Button) findViewById(R.id.change_cd);
        // The model is created here so that requestMydebit, called later in onCreate, can use it.
        mMesModel = new MobileExtraserverModel(this);
        cusNO = (TextView) findViewById(R.id.cust_tp_pub);
        CardNm = (TextView) findViewById(R.id.cust_names);
        openCarInfo = (TextView) findViewById(R.id.open_bakinfo);
        phoneNo = (TextView) findViewById(R.id.obligate_phone_no);
        openCarProcity = (TextView) findViewById(R.id.open_probakinfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_cd:
                Intent chagCarTp = new Intent(this, SelecChangeType.class);
                // The button does nothing until the shared card response is set, since
                // SelecChangeType reads it on create; finish removes this screen from the back
                // stack.
                if (AppContext.mTraceMyDebitCardRes != null) {
                    startActivity(chagCarTp);
                    finish();
                }

                break;
        }
    }

    private void requestMydebit() {
        mMesModel.getMyDebits(myDebit, AppContext.getCustomerNo());

    }

    /**
     * 请求我的银行卡
     */
    private SimpleObserver<MyDebitCardRes> myDebit = new SimpleObserver<MyDebitCardRes>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);

        }


        @Override
        public void onNext(MyDebitCardRes myDebitCardRes) {
            // Stored globally so SelecChangeType and AddCard can read the cards without sending a
            // new request.
            AppContext.mTraceMyDebitCardRes = myDebitCardRes;
            mDebits = myDebitCardRes.data;
            // Each branch leaves one page per card: one page, two pages, or a loop over the size,
            // which gives no pages for an empty list.
            if (mDebits.size() == 1) {
                LayoutInflater inflater = getLayoutInflater();
                mViewModel = inflater.inflate(R.layout.me_mydebt_bak_item, null);
                mBankViews.add(mViewModel);
            } else if (mDebits.size() == 2) {
                LayoutInflater inflater = getLayoutInflater();
                mViewModel = inflater.inflate(R.layout.me_mydebt_bak_item, null);
                mBankViews.add(mViewModel);
                mViewModel_other = inflater.inflate(R.layout.me_mydebt_bak_item, null);
                TextView bknm = (TextView) mViewModel_other.findViewById(R.id.me_bk_nm);
                // This label is overwritten when the adapter first binds the page, since
                // instantiateItem sets the bank name from mDebits.
                bknm.setText("农业银行");
                mBankViews.add(mViewModel_other);

            } else {
                LayoutInflater inflater = getLayoutInflater();
                for (int i = 0; i < mDebits.size(); i++) {
                    mViewModel = inflater.inflate(R.layout.me_mydebt_bak_item, null);
                    mBankViews.add(mViewModel);
                }

            }

            // The adapter is attached only after the pages exist, so getCount already matches the
            // number of cards.
            vpager.setAdapter(me_Adapter);
            vpager.setOnPageChangeListener(MyDebitCard.this);

            // valiData reads entry 0, so it runs only when the list has at least one entry.
            if (!mDebits.isEmpty()) {
                valiData(mDebits, 0);
            }
            super.onNext(myDebitCardRes);
        }
    };


    /**
     * Fills the detail panel from the card at pos. An "OPEN" account shows the corporate label and
     * others the personal one, and province and city are joined without a separator.
     */
    private void valiData(List<DebCars> myDebitCardRes, int pos) {
        if (myDebitCardRes.get(pos).accountType.equals("OPEN")) {
            cusNO.setText("对公账户");
        } else {
            cusNO.setText("对私账户");
        }
        CardNm.setText(myDebitCardRes.get(pos).cardholder);
        openCarInfo.setText(myDebitCardRes.get(pos).subbranch);
        phoneNo.setText(myDebitCardRes.get(pos).phone);
        openCarProcity.setText(myDebitCardRes.get(pos).province + myDebitCardRes.get(pos).city);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the detail panel in step with the visible page.
        valiData(mDebits, position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * View holder stored as a page's tag; its presence also marks the page as already bound.
     */
    class BakTag {
        TextView ckNo;
        TextView bakNm;
        TextView cType;
    }


}
