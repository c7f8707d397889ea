/*
 * Shows the first one or two cards from the shared card response as rows the user can pick to
 * change. initView hides the second row, and initData fills the rows from
 * AppContext.mTraceMyDebitCardRes, showing the second row only when there are exactly two cards.
 * Each edit view opens AddCard with its row's zero-based index as a string extra and then finishes
 * this screen.
 */
package com.lansavex.bramelin.mobile.addsection.DebitChange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.lansavex.lefu.mobile.parentActivity.ParentActivity;

public class SelecChangeType extends ParentActivity  implements View.OnClickListener{
    private TextView mCusTp;
    private TextView mCardNm;
    private TextView mCarNo;
    private RelativeLayout mTwo;
    private TextView mCusTpT;
    private TextView mCardNmT;
    private TextView mCarNoT;
    /**
     * Local copy of the shared reference set by MyDebitCard; it must be non-null before onCreate
     * runs, which MyDebitCard checks before starting this screen.
     */
    private MyDebitCardRes mTraceMyDebitCardRes;
    private TextView mEditone;
    private TextView mEdittwo;
    private int mSlectWhich;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.me_sle_chatype);
        initView();
        initData();
        addEvents();
    }

    private void addEvents() {
        mEditone.setOnClickListener(this);
        mEdittwo.setOnClickListener(this);

    }

    private void initData() {
        mTraceMyDebitCardRes=AppContext.mTraceMyDebitCardRes;
        int len=mTraceMyDebitCardRes.data.size();
        // Only sizes 1 and 2 fill rows; an empty list or three or more cards fall to default and
        // leave the rows unfilled.
        switch (len){
            case 1:
                if(mTraceMyDebitCardRes.data.get(0).accountType.equals("OPEN")){
                    mCusTp.setText("对公账户");
                }else {
                    mCusTp.setText("对私账户");
                }
                mCardNm.setText(mTraceMyDebitCardRes.data.get(0).bankName);
                // Shows a short mask plus the last four characters, so 1234567890123456 becomes
                // "**** ***3456".
                mCarNo.setText("**** ***"+mTraceMyDebitCardRes.data.get(0).cardNo.substring(mTraceMyDebitCardRes.data.get(0).cardNo.length()-4));
                break;
            case 2:
                if(mTraceMyDebitCardRes.data.get(0).accountType.equals("OPEN")){
                    mCusTp.setText("对公账户");
                }else {
                    mCusTp.setText("对私账户");
                }
                mCardNm.setText(mTraceMyDebitCardRes.data.get(0).bankName);
                mCarNo.setText("**** ***"+mTraceMyDebitCardRes.data.get(0).cardNo.substring(mTraceMyDebitCardRes.data.get(0).cardNo.length()-4));
                // The second row, hidden in initView, is shown only here.
                mTwo.setVisibility(View.VISIBLE);
                if(mTraceMyDebitCardRes.data.get(1).accountType.equals("OPEN")){
                    mCusTpT.setText("对公账户");
                }else {
                    mCusTpT.setText("对私账户");
                }

                mCardNmT.setText(mTraceMyDebitCardRes.data.get(1).bankName);
                mCarNoT.setText("**** ***"+mTraceMyDebitCardRes.data.get(1).cardNo.substring(mTraceMyDebitCardRes.data.get(1).cardNo.length()-4));

                break;
            default:
                break;
        }

    }

    private void initView() {
        mTwo= (RelativeLayout) findViewById(R.id.id_bse2);
        // Hidden by default so that a single card shows only one row.
        mTwo.setVisibility(View.GONE);
        mCusTp= (TextView) findViewById(R.id.me_cus_pu);
        mCardNm= (TextView) findViewById(R.id.chag_bk);
        mCarNo= (TextView) findViewById(R.id.me_changk_no);
        mCusTpT= (TextView) findViewById(R.id.me_pri_cus_pu);
        mCardNmT= (TextView) findViewById(R.id.chag_pri_bk);
        mCarNoT= (TextView) findViewById(R.id.me_pri_changk_no);
        mEditone= (TextView) findViewById(R.id.id_de_txt);
        mEdittwo= (TextView) findViewById(R.id.id_pri_de_txt);
    }

    @Override
    public void onClick(View v) {
        Intent inone;
        Intent inTwo;
        switch (v.getId()){
            case R.id.id_de_txt:
                // mSlectWhich is one-based and the extra sends it minus one, so this row sends "0"
                // and the second row sends "1", matching AddCard's list index.
                mSlectWhich=1;
                inone=new Intent(this,AddCard.class);
                inone.putExtra("wich",""+(mSlectWhich-1));
                startActivity(inone);
                // finish drops this screen, so going back from AddCard skips it.
                finish();
                break;
            case R.id.id_pri_de_txt:
                mSlectWhich=2;
                inTwo=new Intent(this,AddCard.class);
                inTwo.putExtra("wich",""+(mSlectWhich-1));
                startActivity(inTwo);
                finish();
                break;
        }
    }
}
