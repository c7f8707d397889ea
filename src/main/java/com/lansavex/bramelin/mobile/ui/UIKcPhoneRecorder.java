/*
 * Shows a paged history of phone top-up records for one number the user enters, and loads them
 * into a pull-to-refresh list. Each load runs on a background thread in loadLvData, which calls
 * fetchOrdersData. The thread posts either the new rows (what 1093) or a WSError (HANDLE_ERR) to
 * the handler built by getLvHandler, which merges the rows through handleLvData and ends the
 * list's loading state. pageIndex is the page being asked for, and page is the last page index
 * worked out from the server's total. A load past that last page returns an empty list without a
 * request. isSending is set before each request and cleared only in the handler, so loads cannot
 * overlap.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.KcPhoneAdapter;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;
import com.bramelin.mobile.client.bean.lefut.KcRecorderResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 话费记录页 */
public class UIKcPhoneRecorder extends Activity implements View.OnClickListener,AutoRefreshListView.IAutoListListener
{
	private EditText phoneNum;
	private Handler listDataHandler;
	/** 存放经过筛选后的订单数据List */
	private List<CCPBVO> orderList = new ArrayList<CCPBVO>();
	/** 用于显示订单的ListView控件 */
	private AutoRefreshListView listview;
	/** 订单数据集合与ListView之间的适配器 */
	private KcPhoneAdapter kcAdapter;
	/** 为防止在请求未完成时连续发送请求，故定义此变量 */
	private boolean isSending = false;
	/**
	 * Zero-based page sent as the "page" parameter. onLoadMore increments it, and the handler's
	 * error branch rolls it back if that load fails.
	 */
	private int pageIndex = 0;
	/**
	 * Number the records are filtered by. It is set only when the search icon passes validation,
	 * and cleared when the field becomes empty or the delete icon is pressed.
	 */
	private String phoneNumS;
	/**
	 * Last page index as a string, produced by Conversion from the server total. It is reset to
	 * "0" before each fresh query so that page 0 always passes the check in fetchOrdersData.
	 */
	private String page="0";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kc_recorder);
	
		initViews();
	}

	

	/** 初始化界面 */
	private void initViews()
	{
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_history_ph_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_recroder_ima).setOnClickListener(this);
		findViewById(R.id.kc_recroder_delete).setOnClickListener(this);
		phoneNum=(EditText) findViewById(R.id.kc_recorder_edi);
		phoneNum.addTextChangedListener(new ContentTextWatcher(phoneNum));

		kcAdapter = new KcPhoneAdapter(UIKcPhoneRecorder.this, orderList, R.layout.me_ccpb_listitem);

		listview = (AutoRefreshListView) findViewById(R.id.kc_recorder_listview);
		listview.enablePullLoad(true);
		listview.setAdapter(kcAdapter);
		// Ten rows per page matches the divisor that Conversion uses to turn a total into a last
		// page index.
		listview.setPageSize(10);
		listview.setAutoListListener(this);

		// Created here in onCreate on the UI thread, so every posted result is handled on that
		// thread.
		listDataHandler = getLvHandler(listview, kcAdapter, pageIndex);
		if (orderList.isEmpty())
		{ // 如果现在没有数据,则第一次进入界面时进行刷新加载
			listview.startRefresh(false);
		}
	}

	/** list数据加载 */
	private void loadLvData(final String indexId, final Handler handler, final int action)
	{
		if (!isSending)
		{
			isSending = true;
			new Thread()
			{
				@Override
				public void run()
				{
					// 支持刷新(257)/滑到底部加载更多(259)/更新(258)
					if (action == MeA.LISTVIEW_ACTION_INIT || action == MeA.LISTVIEW_ACTION_SCROLL || action == MeA.LISTVIEW_ACTION_REFRESH)
					{
						// The fetched list is posted with the action in arg1 so the handler knows
						// whether to replace the rows or append to them.
						try
						{
							// 此处只是实现订单数据的加载
							UIHelper.sendMsgToHandler(handler, 1093, action, fetchOrdersData(indexId));
						}
						catch (WSError e)
						{
							// 正常请求发送失败Err处理
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
						}
						catch (Exception e)
						{
							// 此处防止Error,抛出的异常是作为程序BUG存在
							MeA.e("final err,", e);
							// Unexpected failures are wrapped as a FINAL_ERR WSError so the
							// handler's cast to WSError still holds.
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}
	

	/** 通过线程发送请求后进行刷新数据操作 */
	private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize)
	{
		return new Handler()
		{
			@Override
			public void handleMessage(Message msg) // 查看发送个消息类型且实现类别的处理
			{
				int newDataSum = 0;
				// Cleared for both success and error replies; this is what lets onRefresh,
				// onLoadMore and loadLvData send again.
				isSending = false; // 消息传递完成,代表请求已完成
				if (msg.what == 1093) // 订单数据加载
				{
					newDataSum = handleLvData(msg.obj, msg.arg1);
					listview.setResultSize(newDataSum);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				}
				else if (msg.what == MeA.HANDLE_ERR)
				{ // Exception异常消息类型处理
					listview.setResultSize(-1); // 正常请求发送失败Err处理
					if (msg.arg1 == MeA.LISTVIEW_ACTION_SCROLL)
					{
						// A failed load-more undoes the increment from onLoadMore, so the next
						// attempt asks for the same page.
						pageIndex--;
					}
					WSError err = (WSError) msg.obj;
					// Error code 1094 goes to UIHelper.commErrProcess. Other errors try
					// MeTools.showCommonErr first and fall back to a toast of the message.
					if (err.getErrCode() == 1094)
					{
						UIHelper.commErrProcess(UIKcPhoneRecorder.this, err);
					}
					else if (!MeTools.showCommonErr(UIKcPhoneRecorder.this, err))
					{
						MeTools.showToast(UIKcPhoneRecorder.this, err.getMessage());
					}
				}
				lv.stopRefresh(); // 确保lv可接受下一次请求
				adapter.notifyDataSetChanged(); // 列表刷新
			}
		};
	}

	/** 处理加载完数据后的结果显示(以满足下拉刷新/滑动到底部加载更多的逻辑) */
	@SuppressWarnings("unchecked")
	private int handleLvData(Object obj, int actiontype)
	{
		List<CCPBVO> newOrderList = (List<CCPBVO>) obj;
		int sum = 0;
		// Example: a load-more that returns nothing leaves the list untouched and returns 0. A
		// refresh that returns nothing clears the list, so a number with no records shows an empty
		// list.
		if (!newOrderList.isEmpty() || actiontype != MeA.LISTVIEW_ACTION_SCROLL) // 刷新/新查询无数据时也清空旧数据
		{
			sum = newOrderList.size();
			switch (actiontype)
			{
			case MeA.LISTVIEW_ACTION_INIT: // 刷新:用新获得的数据替换列表数据
			case MeA.LISTVIEW_ACTION_REFRESH: // 更新:用新获得的数据替换列表数据
			{
				orderList.clear();
				orderList.addAll(newOrderList);
			}
				break;
			case MeA.LISTVIEW_ACTION_SCROLL: // 滑动到底部加载更多：将新获得的数据追加到列表数据
				for (CCPBVO newOrder : newOrderList)
				{
					orderList.add(newOrder);
				}
				break;
			}
		}
		return sum; // 返回加载到的数据条数
	}	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kc_recroder_ima:
			if(TextUtils.isEmpty(phoneNum.getText().toString())){
				MeTools.showToast(this, getString(R.string.kc_toos1));
			}else{
				if(!MeTools.isMobileNo(phoneNum.getText().toString())){
					MeTools.showToast(this, getString(R.string.regist_phone_num_rules));
				}else{
					// Resetting both counters makes the check in fetchOrdersData pass (0 <= 0), so
					// the first page for the new number is requested.
					pageIndex = 0;
					page="0";
					phoneNumS = phoneNum.getText().toString();
					loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
				    findViewById(R.id.kc_recroder_delete).setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.kc_recroder_delete:
			// Clears the query number as well as the field, and hides the delete icon again; the
			// rows already shown are not reloaded.
			phoneNum.setText("");
			phoneNumS="";
			findViewById(R.id.kc_recroder_delete).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	/** 从服务器获取订单数据 */
	private List<CCPBVO> fetchOrdersData(String lastOrderId) throws WSError
	{
		if (!MeTools.isNetAvail(this))
		{
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		List<CCPBVO> ordersData = null;
		// Example: after a total of 25, page is "2", so pageIndex 0 to 2 are fetched and pageIndex
		// 3 yields an empty list without a request.
		double pageLimit=Double.parseDouble(String.valueOf(page));
		double currentIndex=Double.parseDouble(String.valueOf(pageIndex));
		if(currentIndex<=pageLimit){
			Map<String,String> params=new HashMap<String,String>();
			params.put("customerNo", AppContext.getCustomerNo());
			params.put("page", lastOrderId);
			params.put("phone", phoneNumS);
			String rev=Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.merchant.example/customerapp/vas/getphonechargehistory");
			KcRecorderResult result=LefuTMsgParser.parseCCPBResultKCP(rev);
			// Each response overwrites the limit, so later load-mores are bounded by the newest
			// total.
			page = Conversion(result.totalNum);
			MeA.i("PAGE----totalnum--"+page);
			ordersData=result.ccpbList;
		}else{
			ordersData=new ArrayList<CCPBVO>();
		}
		
		return ordersData;
	}
	private class ContentTextWatcher implements TextWatcher {
		private EditText et;
		public ContentTextWatcher(EditText edi){
			et=edi;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {				
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Emptying the field drops the stored query number and hides the delete icon.
			if (TextUtils.isEmpty(s.toString())) {
				phoneNumS="";
				findViewById(R.id.kc_recroder_delete).setVisibility(View.GONE);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	public void onRefresh() {
		// Ignored while a load is in flight, so pageIndex and page are not reset under a running
		// request.
		if (isSending) {
			return;
		}
		pageIndex = 0;
		page="0";
		loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onLoadMore() {
		if (isSending) {
			return;
		}
		// Incremented before the request is sent; the handler's error branch decrements it again.
		pageIndex++;
		loadLvData(String.valueOf(pageIndex), listDataHandler,	MeA.LISTVIEW_ACTION_SCROLL);
	}

	/**
	 * 根据接口返回的总条数，转换page，用于判断是否有更多数据
	 */
    private String Conversion(String msg){
    	// Turns a total record count into the zero-based index of the last 10-row page. For
    	// example, 25 gives 2 (pages 0 to 2), 30 gives 2, and 0 gives -1. An empty or unparseable
    	// value stays "0".
    	String page="0";
    	   if(!TextUtils.isEmpty(msg)){
    		try{
    		int value=Integer.parseInt(msg);
    		if(value%10==0){
    	    int tens=(int) Math.floor(value/10);
    	    page = String.valueOf(tens-1);
    		}else{
    	    int tens=(int) Math.floor(value/10);
    	    page = String.valueOf(tens);
    	
    		}
    		}catch (Exception e){
                MeA.e("Conversion :"+e);
    		   
    		}
    		
    	}
    	return page;
    }
	
}
