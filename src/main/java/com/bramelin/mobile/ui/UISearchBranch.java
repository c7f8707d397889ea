/*
 * Looks up bank branches as the user types and returns the chosen branch to the caller through
 * setResult. Each text change sends the current text, with the bankCode and areaCode extras, to
 * MobileExtraserverModel.getBranch. msearchBranchCall then shows either the result list or a "none
 * found" panel, which may hold one recommended branch. There are three ways to return, each with
 * branchesBank and cnapsNo extras on the launching intent: tap a list row, confirm the typed text,
 * or accept the recommendation.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dornenex.mobile.Entity.BankName;
import com.dornenex.mobile.Entity.ReturnEntity;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.AdptBankInfo;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.widget.ExpandableEditText;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;

/**
 * 搜索所有的支行信息
 */

public class UISearchBranch extends Activity implements View.OnClickListener,TextWatcher,AdapterView.OnItemClickListener {

    private ListView mListView;
    private ExpandableEditText mEtSearch;
    private TextView mTvCancel;
    /**
     * Backs the list adapter, and onItemClick indexes it by row position. It is cleared and
     * refilled in place, so the adapter keeps the same reference.
     */
    private ArrayList<BankName> list = new ArrayList<BankName>();
    private AdptBankInfo mAdapter;
    private MobileExtraserverModel mModel;
    private BankName mBankname;
    /**
     * Read once from the launching intent and sent with every branch query.
     */
    private String bankCode;
    private String areaCode;
    private Button mBtHint;
    /**
     * Filled only when a single result carries a recommended bank name. Until then the hint button
     * returns null for both extras.
     */
    private String BankName;
    private String CnapsNo;
    private TextView mTvHint;
    private Button mBtSure;
    private BankName banklist;
    private LinearLayout llPartNone;
    
    /**
     * Event id under which every button choice is recorded with TCAgent.onEvent.
     */
    private String talkingDataHomeEvenTId = "搜索支行";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_branch);
        initViews();
    }

    private void initViews() {
        
        mEtSearch = (ExpandableEditText) findViewById(R.id.et_search_branch_search);
        mTvCancel = (TextView) findViewById(R.id.tv_search_branch_cancel);
        mTvCancel.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.ll_search_branch_city_list);
        llPartNone = (LinearLayout) findViewById(R.id.ll_search_branch_part);
        mTvHint = (TextView) findViewById(R.id.tv_search_branch_none_hint);
        mBtSure = (Button) findViewById(R.id.bt_search_branch_sure);
        mBtHint = (Button) findViewById(R.id.bt_search_branch_hint);
        mEtSearch.addTextChangedListener(this);
        bankCode = getIntent().getStringExtra("bankCode");
        areaCode = getIntent().getStringExtra("areaCode");
        mAdapter = new AdptBankInfo(this,list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mModel = new MobileExtraserverModel(this);
        mBtSure.setOnClickListener(this);
        mBtHint.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_search_branch_cancel:
                finish();
                break; 
            case R.id.bt_search_branch_sure:
                TCAgent.onEvent(this, talkingDataHomeEvenTId,"使用自选分行地址");
                // Returns whatever text is in the search box as branchesBank.
                Intent intent = getIntent();
                intent.putExtra("branchesBank", Tools.s(mEtSearch));
                intent.putExtra("cnapsNo", "123456");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.bt_search_branch_hint:
                TCAgent.onEvent(this, talkingDataHomeEvenTId,"使用系统推荐分行地址");
                // Returns the recommended branch stored by the last single-result response.
                Intent intentSearch = getIntent();
                intentSearch.putExtra("branchesBank",BankName);
                intentSearch.putExtra("cnapsNo",CnapsNo );
                setResult(RESULT_OK, intentSearch);
                finish();
                break;
        }
        
    }
    
    private GenericsCallback2<ReturnEntity<ArrayList<BankName>>> msearchBranchCall = new GenericsCallback2<ReturnEntity<ArrayList<BankName>>>(){

        @Override
        public void onResponse(ReturnEntity<ArrayList<BankName>> response, int id) {
            ArrayList<BankName> mList = response.getData();
            
            // No results: the list is emptied, and the panel holding the no_count_hint text for
            // the current search is shown.
            if(mList==null||mList.isEmpty()){
                list.clear();
                mAdapter.notifyDataSetChanged();
                mListView.setVisibility(View.GONE);
                llPartNone.setVisibility(View.VISIBLE);
                return;
            }
            if(mList.size()==1){
                // A single result with a recommended name is shown as a suggestion on the hint
                // button, not as a list row. A single result without one is listed like any other.
                if(mList.get(0).getRecBankName()!=null){
                    BankName = mList.get(0).getRecBankName();
                    CnapsNo = mList.get(0).getRecCnapsNo();
                    mListView.setVisibility(View.GONE);
                    llPartNone.setVisibility(View.VISIBLE);
                    mBtHint.setText(getString(R.string.search_on_result_hint,BankName));
                }else{
                    mListView.setVisibility(View.VISIBLE);
                    llPartNone.setVisibility(View.GONE);
                    list.clear();
                    list.addAll(mList);
                    mAdapter.notifyDataSetChanged();
                }
            }else{
                mListView.setVisibility(View.VISIBLE);
                llPartNone.setVisibility(View.GONE);
                list.clear();
                list.addAll(mList);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void afterTextChanged(Editable arg0) {
        
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        // Runs on every character change with the whole current text, so typing "abc" sends three
        // queries. The no-result hint is updated at the same time.
        mModel.getBranch(Tools.s(mEtSearch), bankCode, areaCode, msearchBranchCall);
        mTvHint.setText(Html.fromHtml(getString(R.string.no_count_hint, Tools.s(mEtSearch))));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into list, which matches the adapter's data because both
        // share the same ArrayList.
        Intent intent = getIntent();
        intent.putExtra("branchesBank", list.get(position).getBankName());
        intent.putExtra("cnapsNo", list.get(position).getCnapsNo());
        setResult(RESULT_OK, intent);
        finish();
    }
}
