/*
 * Shows a customer's recharge history in a paged pull-to-refresh list, optionally filtered by a
 * phone number typed into the search field. Pull-down, creation and the search button reset to
 * page 1, and pull-up advances the page; each goes through getListrecharge, which posts customer
 * number, page, page size and phone to the history endpoint. A successful response is handed as
 * message 785 to the handler built by getLvHandler, which merges the rows into rows_canche through
 * handleLvData and redraws the adapter, while failures go to abandonLoad. IS_FLASH and IS_LOARMORE
 * record which indicator started the pending request so whichever path ends it stops the right
 * one.
 */
package com.dornenex.mobile.flowrecharge;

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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.AutoRefreshListView;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.RechargeHistoryDataBean;
import com.bramelin.okhttp.responseBean.RechargehistoryItemBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * 流量充值历史记录
 *
 */
public class RechargeHistoryList extends Activity implements
                    View.OnClickListener, AutoRefreshListView.IAutoListListener {
    protected static final int RECHARGELIST_SUCCES = 0;
    protected static final int PRECHARGELIST_FAIL = 1;
    private Button p_id_ser_nums;
    private ImageView main_head_back;
    private TextView main_head_title;
    private EditText num_phone;
    /**
     * The same list instance is handed to the adapter, so every change made here is what the list
     * shows after notifyDataSetChanged.
     */
    private List<RechargehistoryItemBean> rows_canche = new ArrayList<>();
    private AutoRefreshListView rechargelist;
    private RechargeHsitoryAdapter historyrecharge;
    private RechargeHistoryDataBean databean;
    /**
     * Page number sent as "page", starting at 1. onRefresh resets it to 1 and onLoadMore raises it
     * before the request. A failed load-more lowers it again, so the next load-more asks for the same
     * page.
     */
    private int flash_nm = 1;//设置页数
    /**
     * Rows per page, sent as "rows" and also given to the list as its initial result size.
     */
    private int DEFALUT_ROWS = 10;
    /**
     * Set by onLoadMore, and IS_FLASH below by onRefresh; a success or abandonLoad clears them
     * after stopping the matching indicator, and since IS_LOARMORE is tested first, when both are
     * set only load-more is ended and its page undone.
     */
    private boolean IS_LOARMORE ;
    private boolean IS_FLASH;

    //调用接口数据是否发送或者防止连续调用
    private boolean isSending = false;
    private Handler listDataHandler;//加载列表数据的handler

    /**
	 * 初始化控件
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_history_list);
		initView();
		AppContext.LoginkeyType="LLCZ";
	    // The first load is a page-1 refresh sent with whatever the phone field holds, which is
	    // empty at creation.
	    onRefresh();
	}

	/**
	 * 请求充值历史列表
	 * @param actionType 列表操作类型（A.LISTVIEW_ACTION_REFRESH刷新，A.LISTVIEW_ACTION_SCROLL加载更多）
	 * @param handler	接收并显示数据的handler
	 */
	 private void getListrecharge(final int actionType, final Handler handler) {

		 databean = null;

         // Without a customer number nothing is sent; the load-more page advance is undone and the
         // indicator that started the request is stopped.
         if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
        	 Tools.showToast(this, "获取数据失败");
        	 abandonLoad();
         } else {
             A.i("历史查询！");
		    String url = "https://api.flowrecharge.example/customerapp/vas/getPhoneDataPlanHistory";

		    // The page comes from flash_nm, so callers must set it before calling; the phone
		    // filter is the raw field text, not trimmed.
		    OkHttpUtils.post().url(url)
		            .addParams("customerNo", AppContext.customerNo)
		            .addParams("page", String.valueOf(flash_nm))
		            .addParams("rows", String.valueOf(DEFALUT_ROWS))
		            .addParams("phone", num_phone.getText().toString()==null?"":num_phone.getText().toString())

		            .build()
		            .execute(new GenericsCallback<RechargeHistoryDataBean>(new JsonGenericsSerializator()) {
		                @Override
		                public void onError(Call call, Exception e, int id) {
		                    abandonLoad();
		                    A.i("历史查询错误！"+e);
		                    if(!TextUtils.isEmpty(e.toString())) {
	                        	Tools.showToast(RechargeHistoryList.this,  "获取数据失败");
	                        }
		                }

		                @Override
		                public void onResponse(RechargeHistoryDataBean response, int id) {
		                    // This runs on every response.
		                    rechargelist.stopLoadMore();
		                    A.i("aaaa" + "流量充值历史list----" + response.data);
		                    // Success is the string "true" only; null or any other value goes to
		                    // the failure branch, and the toast is skipped when the value is empty
		                    // or null.
		                    if ("true".equals(response.success)) {
		                        	// 785：列表数据已返回
		                        	UIHelper.sendMsgToHandler(handler, 785, actionType, response.data.rows);
		                        	// Clearing the flag here keeps a later abandonLoad, for
		                        	// example after a failed refresh, from undoing this page's
		                        	// advance.
		                        	if(IS_LOARMORE) {
		                    			rechargelist.stopLoadMore();
		                    			IS_LOARMORE=false;
				                        } else if(IS_FLASH) {
				                        	rechargelist.stopRefresh();
				                            IS_FLASH = false;
				                        }
		                    } else {
		                        	if (!TextUtils.isEmpty(response.success)) {
		                        		Tools.showToast(RechargeHistoryList.this,  "获取历史列表失败");
		                        	}
				                	abandonLoad();
		                    }
		                }
		            });
	         }
	    }

	/**
	 * Ends a request that brought no rows: a load-more gets its page advance undone, so a retry
	 * requests the same page, and the indicator that started the request is stopped.
	 */
	private void abandonLoad() {
		if(IS_LOARMORE) {
			// Example: a load-more from page 2 asked for page 3; a failure brings flash_nm back to
			// 2, so the next pull-up requests page 3 again.
			flash_nm-- ;
			rechargelist.stopLoadMore();
			IS_LOARMORE=false;
		} else if(IS_FLASH) {
			rechargelist.stopRefresh();
			IS_FLASH = false;
		}
	}

	private void initView() {
		num_phone =(EditText)findViewById(R.id.et_code_num_phone);
		main_head_back = (ImageView) this.findViewById(R.id.main_head_back);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_title = (TextView)findViewById(R.id.main_head_title);
        p_id_ser_nums = (Button)findViewById(R.id.id_ser_nums);
        
        p_id_ser_nums.setOnClickListener(this);
		rechargelist = (AutoRefreshListView)findViewById(R.id.rechargelist);
		historyrecharge = new RechargeHsitoryAdapter(this, rows_canche);
		rechargelist.setAdapter(historyrecharge);
		// Before any data arrives the list is given the full page size; the handler later replaces
		// it with the count of each page received.
		rechargelist.setResultSize(DEFALUT_ROWS);
		// 设置支持下拉和上拉
		rechargelist.enablePullRefresh(true);
		rechargelist.enablePullLoad(true);
		rechargelist.setAutoListListener(this);

         /*返回*/
        main_head_back.setOnClickListener(this);
        main_head_title.setText("充值记录");
        // Built after the adapter exists, because the handler keeps the list view and adapter it
        // is given.
        listDataHandler = getLvHandler(rechargelist, historyrecharge, DEFALUT_ROWS);
	}

	/**
     * 创建处理列表数据的Handler
     **/
    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isSending = false;
                // Only message 785 carries rows; any other message just stops the refresh and
                // redraws.
                if (msg.what == 785) {
                    int newDataSum = 0;
                    newDataSum = handleLvData(msg.obj, msg.arg1);
                    A.e("newDataSum--->" + newDataSum);
                    // The count of the page just received, for example 7 when a load-more returns
                    // 7 rows appended to 10 cached ones, or 0 for an empty page.
                    rechargelist.setResultSize(newDataSum);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                }
                // Runs for every message, so a successful load also ends any pull-down refresh.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * For INIT and REFRESH the cached rows are replaced, and for SCROLL the new page is appended.
     * Returns the page's row count.
     */
    private int handleLvData(Object obj, int actiontype) {
        // obj must be the rows list sent with message 785; arg1 carries the action type.
        List<RechargehistoryItemBean> newOrderList = (List<RechargehistoryItemBean>) obj;
        int sum = 0;
        // An empty page changes nothing and returns 0, so a refresh that finds no rows keeps the
        // rows already shown.
        if (!newOrderList.isEmpty()) {
            sum = newOrderList.size();
            A.i("newOrderList.size()---------->" + sum);
            // An action type other than these three leaves the cache as it is but still returns
            // the row count.
            switch (actiontype) {
                case A.LISTVIEW_ACTION_INIT:
                    rows_canche.clear();
                    rows_canche.addAll(newOrderList);
                    break;
                case A.LISTVIEW_ACTION_REFRESH:
                    rows_canche.clear();
                    rows_canche.addAll(newOrderList);
                    break;
                case A.LISTVIEW_ACTION_SCROLL:
                    rows_canche.addAll(newOrderList);
                    break;
            }
        }
        return sum;
    }

	@Override
	public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.main_head_back:
                        finish();
                        break;
                    case R.id.id_ser_nums:
                        // A phone field holding only spaces counts as empty and gets the toast
                        // instead of a search.
                        if(!TextUtils.isEmpty(num_phone.getText().toString().trim())) {
                            // Cleared first because handleLvData keeps old rows when a page is
                            // empty, so results of an earlier search would otherwise stay after a
                            // search that finds nothing.
                            rows_canche.clear();
                            onRefresh();
                            getListrecharge(A.LISTVIEW_ACTION_REFRESH, listDataHandler);
                        } else {
                        	Tools.showToast(this,  "手机号不能为空");
                        }
                        break;
                    }
	}

	  // 刷新时候调用
    @Override
    public void onRefresh() {
        flash_nm = 1;
    	IS_FLASH = true;
        getListrecharge(A.LISTVIEW_ACTION_REFRESH, listDataHandler);
    }

    @Override
    public void onLoadMore() {
    	IS_LOARMORE = true;
        // Raised before the request is sent; abandonLoad lowers it again if no rows come back.
        flash_nm++;
        getListrecharge(A.LISTVIEW_ACTION_SCROLL, listDataHandler);
    }
    
    /**
	 * 隐藏软键盘
	 */
	private void close(Context context,View v){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
}
