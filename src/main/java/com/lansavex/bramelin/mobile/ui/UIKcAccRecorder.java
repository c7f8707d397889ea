/*
 * Lists charge-history records in a pull-to-refresh list that loads 10 rows per page. A refresh or
 * load-more calls loadLvData, which fetches a page on a worker thread through fetchOrdersData and
 * posts the rows or a WSError to the handler from getLvHandler. That handler merges rows into
 * orderList through handleLvData on the main thread and updates the list. isSending allows one
 * request at a time, while pageIndex and page track the requested page and the last page the
 * server reports.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.KcAccountAdapter;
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

public class UIKcAccRecorder extends Activity implements View.OnClickListener,AutoRefreshListView.IAutoListListener{
	private List<CCPBVO> orderList = new ArrayList<CCPBVO>();
	private Handler listDataHandler;
	/**
	 * Set when a request starts and cleared only in the handler, so refresh and load-more are
	 * ignored until the previous reply has been handled.
	 */
	private boolean isSending = false;
	
	private AutoRefreshListView listview;
	private int pageIndex=0;
	private KcAccountAdapter kcAdapter;
	/**
	 * Last page index, as a string, derived from the server's total count; reset to "0" on
	 * refresh.
	 */
	private String page="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kc_recorder);
		this.initViews();
	}
	private void initViews() {
		
		TextView head_title = (TextView) this.findViewById(R.id.main_head_title);
		head_title.setText(getString(R.string.kc_history_title));
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
		this.findViewById(R.id.kc_recroder_ima).setOnClickListener(this);
	    this.findViewById(R.id.kc_recroder_delete).setOnClickListener(this);
	    this.findViewById(R.id.kc_recorder_lay876).setVisibility(View.GONE);
	    
	    kcAdapter = new KcAccountAdapter(UIKcAccRecorder.this,orderList,R.layout.me_ccpb_listitem);
	    listview = (AutoRefreshListView)this.findViewById(R.id.kc_recorder_listview);
	    listview.enablePullLoad(true);
	    listview.setAdapter(kcAdapter);
	    listview.setPageSize(10);
		listview.setAutoListListener(this);
		// The handler is created here on the main thread, so its handleMessage runs there and can
		// touch orderList and the list view.
		listDataHandler = getLvHandler(listview, kcAdapter, 10);
		//默认是下拉刷新
		if(orderList.isEmpty()){
			listview.startRefresh(false);
		}
	}
	
	private void loadLvData(final String indexId,final Handler handler,final int action){
		if(!isSending){
			this.isSending = true;
			// The network call runs off the main thread; results reach the list only through the
			// handler.
			new Thread() {
				@Override
				public void run() {
					// MeA.LISTVIEW_ACTION_REFRESH is refresh and MeA.LISTVIEW_ACTION_SCROLL is load-more.
					if (action == MeA.LISTVIEW_ACTION_REFRESH || action==MeA.LISTVIEW_ACTION_SCROLL||action==MeA.LISTVIEW_ACTION_INIT) {
						try {
							// 1031 成功，HANDLE_ERR 失败
							UIHelper.sendMsgToHandler(handler, 1031, action, fetchOrdersData(indexId));
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
						} catch(Exception ex){
							MeA.e("final err,", ex);
							// Any other failure is wrapped as WSError(FINAL_ERR), so the handler's cast
							// to WSError holds.
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}
	
	private Handler getLvHandler(final AutoRefreshListView lv,final BaseAdapter adapter,final int pageSize){
		return new Handler(){
			 @Override
	            public void handleMessage(Message msg) {
				 // Cleared first so either outcome frees the list for the next request.
				 isSending = false;
	                if(msg.what == 1031){
	                	int newDataSum = handleLvData(msg.obj, msg.arg1);
	                	listview.setResultSize(newDataSum);
	                	lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
	                }else if(msg.what == MeA.HANDLE_ERR){
	                	if(msg.arg1 == MeA.LISTVIEW_ACTION_SCROLL){
	                		// onLoadMore increments pageIndex before the request, so a failed
	                		// load-more steps it back and the next one asks for the same page.
	                		pageIndex = pageIndex - 1;
	                	}
	                	listview.setResultSize(-1);
	                	WSError err = (WSError) msg.obj;
	                	// Error code 786 goes to commErrProcess; for other codes a toast with the
	                	// error's message is shown only when showCommonErr reports it did not
	                	// handle the error.
	                	if(err.getErrCode() == 786){
	            			UIHelper.commErrProcess(UIKcAccRecorder.this, err);
	            		}else if(!MeTools.showCommonErr(UIKcAccRecorder.this, err)){
	                		MeTools.showToast(UIKcAccRecorder.this,err.getMessage());
	                	}
	                }
	                lv.stopRefresh();
	                adapter.notifyDataSetChanged();
			 }
		 };
	}
	/**
	 * Returns the number of rows received, which the handler passes to setResultSize; for example,
	 * a load-more returning 10 rows appends them and returns 10.
	 */
	@SuppressWarnings("unchecked")
	private int handleLvData(Object obj,int actiontype){
		int sum=0;
		List<CCPBVO> newOrderList=(List<CCPBVO>)obj;
		// A refresh clears the old rows even when it returns none; other empty pages leave the
		// list untouched. An empty page reports 0.
		if(!newOrderList.isEmpty()){
			sum = newOrderList.size();
			// MeA.LISTVIEW_ACTION_SCROLL 追加到列表，MeA.LISTVIEW_ACTION_INIT、MeA.LISTVIEW_ACTION_REFRESH 替换列表
			switch(actiontype){
				case MeA.LISTVIEW_ACTION_SCROLL:
					orderList.addAll(newOrderList);
					break;
				case MeA.LISTVIEW_ACTION_INIT:
					orderList.clear();
					orderList.addAll(newOrderList);
					break;
				case MeA.LISTVIEW_ACTION_REFRESH:
					orderList.clear();
					orderList.addAll(newOrderList);
					break;
			}
		}else if(actiontype == MeA.LISTVIEW_ACTION_REFRESH){
			orderList.clear();
		}
		return sum;
	}
	
	private ArrayList<CCPBVO> fetchOrdersData(String pagedex)throws WSError{
		KcRecorderResult result=new KcRecorderResult();
		// With no network the request fails with NET_UNAVAILABLE before any parsing.
		if (!MeTools.isNetAvail(this)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		
		List<CCPBVO> ccpbList=new ArrayList<CCPBVO>();
		// Pages past the last index return an empty list without a network call.
		final double  page1=Double.parseDouble(String.valueOf(page));
		final double pageIndex1=Double.parseDouble(String.valueOf(pagedex));
		// Both strings are compared as numbers. For example, after a response with totalNum 25,
		// page becomes "2", so load-more indices 1 and 2 are fetched and index 3 returns an empty
		// list.
		if(pageIndex1<=page1){
			Map<String,String> param = new HashMap<String, String>();
			param.put("customerNo", AppContext.getCustomerNo());
			param.put("page", pagedex);
			String url="https://merchant.example/customerapp/vas/getmerchantchargehistory";
			// Posts the customer number and the requested page with the login key, then parses the
			// reply into a total count and a list of records.
			final String rev=Caller.doPost1(param,AppContext.getLtLoginKey(),url);
			result= LefuTMsgParser.parseCCPBResultKCA(rev);
			//由总条数算出最后一页的页码
			page=Conversion(result.totalNum);
			ccpbList=result.ccpbList;
		}else{
			ccpbList=new ArrayList<CCPBVO>();
		}
		return (ArrayList<CCPBVO>) ccpbList;

	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onRefresh() {
		if (isSending) {
			return;
		}
		// Both counters go back to zero so the first page is always fetched, since 0 <= 0 passes
		// the check in fetchOrdersData.
		pageIndex=0;
		page="0";
		loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
		
	}

	@Override
	public void onLoadMore() {
		if (isSending) {
			return;
		}
		// The next page index is requested here; whether it lies past the last page is checked in
		// fetchOrdersData.
		pageIndex++;
		loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
		
	}
	
	/**
	 * Turns a total row count into the zero-based last page index at 10 rows per page. For
	 * example, 25 gives 2, 30 gives 2 and 0 gives -1. Empty or non-numeric input gives 0.
	 */
	private String Conversion(String msg){
		String page = "0";
		if (!TextUtils.isEmpty(msg)) {
			try {
				int num=Integer.parseInt(msg);
				if (num%10==0) {
					int cc=(int)Math.floor(num/10);
					page=String.valueOf(cc-1);
				}else{
					int cc=(int)Math.floor(num/10);
					page=String.valueOf(cc);
				}
			} catch (Exception e) {
			}
		}
		return page;
	}

}
