/*
 * Lets the user search bank branches by typed text, within the bankCode and areaCode passed by the
 * caller, and returns the chosen branch name and cnapsNo through setResult. Each text change calls
 * MobileExtraserverModel.getBranch, and msearchBranchCall then shows either the result list or the
 * panel with its hint and two buttons. The result goes back on the launching intent, under
 * "branchesBank" and "cnapsNo", from one of three paths: a list item, the recommended-branch
 * button, or the button that uses the typed text.
 */
package com.lansavex.bramelin.mobile.ui;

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

import com.bramelin.mobile.R;
import com.dornenex.mobile.Entity.BankName;
import com.lansavex.lefu.mobile.Entity.ReturnEntity;
import com.bramelin.mobile.adptr.AdptBankInfo;
import com.lansavex.bramelin.mobile.model.MobileExtraserverModel;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.widget.ExpandableEditText;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;

/**
 * 搜索支行
 */
public class UISearchBranch extends Activity implements View.OnClickListener,TextWatcher,AdapterView.OnItemClickListener{
	/**
	 * Holds the hint and both buttons; the callback shows it exactly when mListView is hidden, and
	 * the reverse.
	 */
	private LinearLayout llPartNone;
	/**
	 * 无数据时的提示 
	 */
	private TextView mTvHint;
	/**
	 * 自选支行
	 */
	private Button mBtSure;
	/**
	 * 查询到支行时
	 */
	private Button mBtHint;
	private ExpandableEditText mEtSearch;
	private TextView mTvCancel;
	private ListView mListView;
	
	private MobileExtraserverModel mModel;
	private BankName banklist;
	private BankName mBankname;
	private AdptBankInfo mAdapter;
	/**
	 * Backing list shared with mAdapter; it is cleared and refilled in place, so the adapter sees
	 * the change after notifyDataSetChanged.
	 */
	private ArrayList<BankName> list= new ArrayList<BankName>();
	private String bankCode;
	private String areaCode;
	/**
	 * BankName and CnapsNo hold the recommended branch from a single-item response with a non-null
	 * recBankName; the bt_search_branch_hint button reads them.
	 */
	private String BankName;
	private String CnapsNo;
	
	//talkingdata统计分析代码
		private String talkingDataHomeEvenTId="搜索支行";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_search_branch);
		
		
		initViews();
	}
	
	private void initViews(){
		mEtSearch=(ExpandableEditText) findViewById(R.id.et_search_branch_search);
		findViewById(R.id.tv_search_branch_cancel).setOnClickListener(this);
		mListView=(ListView) findViewById(R.id.ll_search_branch_city_list);
		llPartNone=(LinearLayout) findViewById(R.id.ll_search_branch_part);
		mTvHint=(TextView) findViewById(R.id.tv_search_branch_none_hint);
		mBtSure=(Button) findViewById(R.id.bt_search_branch_sure);
		mBtHint=(Button) findViewById(R.id.bt_search_branch_hint);
		
		mEtSearch.addTextChangedListener(this);
		// Both codes are passed unchanged to every getBranch call to narrow the search.
		bankCode=getIntent().getStringExtra("bankCode");
		areaCode=getIntent().getStringExtra("areaCode");
		mAdapter = new AdptBankInfo(this, list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mModel=new MobileExtraserverModel(this);
		mBtSure.setOnClickListener(this);
		mBtHint.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tv_search_branch_cancel:
			finish();
			break;
		case R.id.bt_search_branch_sure:
			TCAgent.onEvent(this, talkingDataHomeEvenTId,"使用自选分行地址");
			// Reuses the launching intent as the result, so the caller's own extras go back along
			// with the two added ones.
			Intent mintent = getIntent();
			mintent.putExtra("branchesBank",MeTools.s(mEtSearch));
			mintent.putExtra("cnapsNo","123456"); 
			setResult(Activity.RESULT_OK, mintent);
			finish();
			break;
		case R.id.bt_search_branch_hint:
			TCAgent.onEvent(this, talkingDataHomeEvenTId,"使用系统推荐分行地址");
			Intent intent = getIntent();
			// Returns the last recommendation stored by msearchBranchCall.
			intent.putExtra("branchesBank",BankName);
			intent.putExtra("cnapsNo",CnapsNo);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every change, including deleting to empty, starts a new search with the current text;
		// the hint is rebuilt from the same text through the no_count_hint format.
		mModel.getBranch(MeTools.s(mEtSearch), bankCode, areaCode, msearchBranchCall);
		mTvHint.setText(Html.fromHtml(getString(R.string.no_count_hint,MeTools.s(mEtSearch))));
	}
	
	private GenericsCallback2<ReturnEntity<ArrayList<BankName>>> msearchBranchCall =new GenericsCallback2<ReturnEntity<ArrayList<BankName>>>() {

		@Override
		public void onResponse(ReturnEntity<ArrayList<BankName>> response, int id) {
			
				// One item with recBankName shows the panel offering that branch; one item without
				// it, or several items, fill the list; a null or empty list clears it and shows
				// the panel.
				ArrayList<BankName> mList=response.getData();
					if(mList!=null&&!mList.isEmpty()){
						if(mList.size()==1){
							if(mList.get(0).getRecBankName()!=null){
								BankName = mList.get(0).getRecBankName();
								CnapsNo = mList.get(0).getRecCnapsNo();
								mListView.setVisibility(View.GONE);//listview gone
								llPartNone.setVisibility(View.VISIBLE);//搜索部分 view 显示
								mBtHint.setText(getString(R.string.search_on_result_hint,BankName));
							}else{//只有1个 网络无数据返回
								mListView.setVisibility(View.VISIBLE);
								llPartNone.setVisibility(View.GONE);
								list.clear();
								list.addAll(mList);
								mAdapter.notifyDataSetChanged();
								
							}
							
						} else{//返回值大于1
							mListView.setVisibility(View.VISIBLE);
							llPartNone.setVisibility(View.GONE);
							list.clear();
							list.addAll(mList);
							mAdapter.notifyDataSetChanged();
						}
					} else {
						list.clear();
						mAdapter.notifyDataSetChanged();
						mListView.setVisibility(View.GONE);
						llPartNone.setVisibility(View.VISIBLE);
					}
			}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View v,
			int position, long arg3) {
		
		final Intent intent = getIntent();
		// position indexes the shared list, which matches what mAdapter shows after the last
		// notifyDataSetChanged.
		intent.putExtra("branchesBank",list.get(position).getBankName());
		intent.putExtra("cnapsNo",list.get(position).getCnapsNo());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
