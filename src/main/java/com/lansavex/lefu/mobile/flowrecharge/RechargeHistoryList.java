/*
 * Shows a paged history of flow recharges for the current customer, optionally filtered by the
 * phone number typed in the search box. onCreate starts a refresh, and pull-to-refresh, load more
 * and the search button all go through getListrecharge, which posts page, rows and phone to the
 * history endpoint. A successful reply goes to the handler built by getLvHandler. On the main
 * thread, that handler replaces or appends rows in rows_canche, the same list the adapter reads,
 * then notifies the adapter. IS_FLASH and IS_LOARMORE record which indicator started a request, so
 * the callback or abandonLoad can stop it and, on failure, roll the page back.
 */
package com.lansavex.lefu.mobile.flowrecharge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.AutoRefreshListView;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.RechargeHistoryDataBean;
import com.lansavex.bramelin.okhttp.responseBean.RechargehistoryItemBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

public class RechargeHistoryList extends Activity implements View.OnClickListener,AutoRefreshListView.IAutoListListener {
	private AutoRefreshListView rechargelist;
	private ImageView main_head_back;
	private TextView main_head_title;
	private EditText num_phone;
	private Button p_id_ser_nums;
	private RechargeHistoryDataBean databean;
	/**
	 * Changed only in place (clear, add, addAll) because RechargeHsitoryAdapter holds this same
	 * instance, so assigning a new list here would leave the adapter showing the old rows.
	 */
	private List<RechargehistoryItemBean>  rows_canche = new ArrayList<RechargehistoryItemBean>();
	private RechargeHsitoryAdapter historyrecharge;
	
	/**
	 * This is sent as "page" and starts at 1. Load more raises it before the request, and a failed load
	 * more lowers it again, so it stays on the last page that loaded.
	 */
	private int flash_nm = 1 ;  // current page
	/**
	 * Page size, sent as rows and given to the list as its first result size.
	 */
	private int DEFALUT_ROWS = 10;
	private boolean isSending = false;
	/**
	 * Set by onLoadMore and cleared when its request ends; it is checked before IS_FLASH, so if
	 * both are set the load more indicator is the one stopped.
	 */
	private boolean  IS_LOARMORE; 
	/**
	 * Set by onRefresh and cleared when the refresh indicator is stopped.
	 */
	private boolean  IS_FLASH; 
    private Handler listDataHandler;
    protected static final int RECHARGELIST_SUCCES = 0;
    protected static final int PRECHARGELIST_FAIL = 0x001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_recharge_history_list);
		initView();
		// Stores a key type in the shared AppContext before the first request.
		AppContext.LoginkeyType = "LLCZ";
		// The first page is loaded as a refresh, so IS_FLASH is set and the pull indicator is
		// stopped when the reply arrives.
		onRefresh();
	}
	
	/**
	 * The action is REFRESH to replace the rows or SCROLL to append them. On success the rows reach the
	 * handler as what 785, with arg1 set to the action. With no customer number, no request is
	 * sent.
	 */
	private void getListrecharge(final  int action,final Handler handler ){
		databean = null;
    	// When this branch is taken, abandonLoad still runs so the indicator that was started
    	// stops and a load more's page is rolled back.
    	if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToast(this, "获取数据失败");
			abandonLoad();
		}else {
			MeA.i("历史查询！");
			String url = "https://api.recharge.example/customerapp/vas/getPhoneDataPlanHistory";
			 // page is flash_nm as onRefresh or onLoadMore already set it, so they must change it
			 // before calling here; phone is the raw box text, and an empty box sends an empty
			 // string.
			 OkHttpUtils
 			   .post()
 			   .url(url)
 			   .addParams("customerNo", AppContext.customerNo)
 			   .addParams("page",String.valueOf(flash_nm))
 			   .addParams("rows",String.valueOf(DEFALUT_ROWS))
 			   .addParams("phone",num_phone.getText().toString() == null?"":num_phone.getText().toString())
 			   .build()
 			   .execute(new GenericsCallback<RechargeHistoryDataBean>(new JsonGenericsSerializator()){
			
				@Override
				public void onError(Call call, Exception e, int id) {
					// A failed request is handled like a rejected one: the indicator stops and a
					// load more's page is rolled back.
					abandonLoad();
					MeA.i("历史查询错误！" + e);
					if(!TextUtils.isEmpty(e.toString())){
						MeTools.showToast(RechargeHistoryList.this, "获取数据失败");
					}
					
				}

				@Override
				public void onResponse(RechargeHistoryDataBean response, int id) {
					// Stopped before success is checked, so the footer indicator stops after a
					// reply arrives.
					rechargelist.stopLoadMore();
					MeA.i("aaaa流量充值历史list----" + response.data);
					// success is a string field, so only the exact text "true" counts; anything
					// else, including null, takes the failure branch.
					if("true".equals(response.success)){
							// The handler passes arg1 on to handleLvData to choose between
							// replacing and appending.
							UIHelper.sendMsgToHandler(handler, 785, action, response.data.rows);
							if (IS_LOARMORE) {
								rechargelist.stopLoadMore();
								IS_LOARMORE = false;
							} else if (IS_FLASH) {
								rechargelist.stopRefresh();
								IS_FLASH = false;
							}
							
					} else {
	        				// The toast appears only when success carries some text; a null or
	        				// empty success gets no toast, only abandonLoad.
	        				if(!TextUtils.isEmpty(response.success)){
	        					MeTools.showToast(RechargeHistoryList.this, "获取历史列表失败");
	        				}
	        				abandonLoad();
	        				
					}
					
				}
				
			});
		}
	}

	/**
	 * Ends a request that brought no rows. Rolling back a load more's page means the next load
	 * more asks for the same page again; the indicator that started the request is stopped.
	 */
	private void abandonLoad() {
		// Example: a load more that raised flash_nm from 2 to 3 and then failed sets it back to 2.
		if(IS_LOARMORE){
			--flash_nm;
			rechargelist.stopLoadMore();
			IS_LOARMORE = false;
		} else if(IS_FLASH){
			rechargelist.stopRefresh();
			IS_FLASH = false;
		}
	}

	  //初始化控件
    private void initView(){
    	num_phone = (EditText) findViewById(R.id.et_code_num_phone);
    	main_head_back = (ImageView) findViewById(R.id.main_head_back);
    	main_head_back.setVisibility(View.VISIBLE);
    	main_head_title = (TextView) findViewById(R.id.main_head_title);
    	p_id_ser_nums = (Button) findViewById(R.id.id_ser_nums);
    	p_id_ser_nums.setOnClickListener(this);
    	rechargelist = (AutoRefreshListView) findViewById(R.id.rechargelist);
    	historyrecharge = new RechargeHsitoryAdapter(this, rows_canche);
    	rechargelist.setAdapter(historyrecharge);
    	// Starts at a full page; each later reply overwrites it with the number of rows received.
    	rechargelist.setResultSize(DEFALUT_ROWS);
    	rechargelist.enablePullRefresh(true);
    	rechargelist.enablePullLoad(true);
    	rechargelist.setAutoListListener(this);
    	main_head_back.setOnClickListener(this);
    	main_head_title.setText("充值记录");
    	
    	 // Created on the thread running onCreate, so handleMessage runs on the main thread and
    	 // rows_canche is changed only there.
    	 listDataHandler = getLvHandler(rechargelist, historyrecharge, 10);
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.id_ser_nums:
			// Search needs a non-blank number; the cleared rows are filled again when the refresh
			// reply arrives.
			if(!TextUtils.isEmpty(num_phone.getText().toString().trim())){
				rows_canche.clear();
				onRefresh();
				getListrecharge(MeA.LISTVIEW_ACTION_REFRESH, listDataHandler);
			}else {
				MeTools.showToast(this, "手机号不能为空");
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// A refresh always restarts at page 1, so the next load more asks for page 2.
		flash_nm = 1;
		IS_FLASH = true;
		getListrecharge(MeA.LISTVIEW_ACTION_REFRESH, listDataHandler);
	}
	@Override
	public void onLoadMore() {
		IS_LOARMORE = true;
		// Example: right after the first page, this sends page 2 with rows=10.
		flash_nm ++;
		getListrecharge(MeA.LISTVIEW_ACTION_SCROLL, listDataHandler);
	}
	
	private Handler getLvHandler(final AutoRefreshListView lv,final BaseAdapter adapter,final int pageSize){
    	return new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			isSending = false;
    			// Only what 785 carries rows; any other message just stops the refresh indicator
    			// and notifies the adapter again.
    			if(msg.what == 785){
    				int newDataSum = handleLvData(msg.obj,msg.arg1);
    				MeA.e("newDataSum--->"+newDataSum);
    				// The number of rows just received replaces the earlier result size, e.g. 10
    				// for a full page or 4 for a short last page.
    				rechargelist.setResultSize(newDataSum);
    				// The footer gets a last-update label followed by the current local time.
    				lv.stopLoadMore(RechargeHistoryList.this.getString(R.string.ptr_last_update_time)+new Date().toLocaleString());
    			}
    			lv.stopRefresh();
    			adapter.notifyDataSetChanged();
    		};
		};
	}
	/**
	 * 刷新列表数据
	 * @return 新数据条数
	 */
	private int handleLvData(Object obj,int actiontype){
		List<RechargehistoryItemBean> newOrderList = (List<RechargehistoryItemBean>)obj;
		int newInfoSum = 0;
		// An empty page leaves rows_canche unchanged, even on a refresh, and returns 0.
		if(!newOrderList.isEmpty()){
			newInfoSum = newOrderList.size();
			MeA.i("newOrderList.size()---------->"+newOrderList.size());
			switch (actiontype) {
			// INIT and REFRESH both replace the rows.
			case MeA.LISTVIEW_ACTION_INIT:
				rows_canche.clear();
				rows_canche.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				rows_canche.clear();
				rows_canche.addAll(newOrderList);
				break;
			// SCROLL appends the new page in server order after the existing rows.
			case MeA.LISTVIEW_ACTION_SCROLL:
				if (rows_canche.size() > 0) {
					for (RechargehistoryItemBean newOrder : newOrderList) {
						MeA.e("newOrderList--->"+newOrderList.size());
						rows_canche.add(newOrder);
					}
				} else {
					// keep the list instance shared with the adapter
					rows_canche.addAll(newOrderList);
				}
				break;
			default:
				break;
			}
		}
		return newInfoSum;
	}
	
    /**
     * Hides the soft keyboard for the window that holds v.
     */
    private void close(Context mContext, View v) {
        InputMethodManager imm = (InputMethodManager) mContext.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
