/*
 * Shows a paged list of the current customer's withdrawal records, with pull-to-refresh and
 * load-more. onCreate wires the list view to an adapter over cashRecordList. The list callbacks
 * call getCashRecordList, which posts the customer number, login key and page to the server. A
 * successful response goes as a message to the handler built by getLvHandler, which merges the
 * records through handleLvData and resets the list footer. isSending blocks overlapping requests
 * until the handler, an error or a failed response clears it, and IS_FLASH and IS_LOARMORE record
 * which list animation stopListLoading must end.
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
import com.lansavex.bramelin.mobile.adptr.CashDetailAdapter;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.AutoRefreshListView;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.CashRecordDataBean;
import com.lansavex.bramelin.okhttp.responseBean.CashRecordItemBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * @description  自助提现明细
 * 
 */
public class UICashDetail extends Activity implements View.OnClickListener,
        AutoRefreshListView.IAutoListListener {
    private AutoRefreshListView lv_cash;
    private CashDetailAdapter cashDetailAdapter;
    /**
     * Backing list shared with the adapter; handleLvData changes it in place so that
     * notifyDataSetChanged shows the new rows.
     */
    private List<CashRecordItemBean> cashRecordList = new ArrayList<CashRecordItemBean>();
    private String page = "0";
    private Handler listDataHandler;
    /**
     * True while a request is in flight. It is cleared by the handler, by onError, by an
     * unsuccessful response and by the catch block, but not by the success branch of onResponse.
     */
    private boolean isSending = false;
    /**
     * Last page loaded. A refresh sets it to 1, and each non-empty load-more response increments
     * it, so the next load-more asks for pageindex + 1.
     */
    private int pageindex = 0;
    /**
     * Set by onRefresh and onLoadMore so stopListLoading knows which animation to stop; if both
     * are set, load-more is checked first.
     */
    private boolean IS_FLASH,IS_LOARMORE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_cash_detail_layout);
        initListView();
    }

    /*
     * 初始化listView
     */
    private void initListView() {
        ((TextView) findViewById(R.id.main_head_title)).setText("提现明细");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        cashDetailAdapter = new CashDetailAdapter(this, cashRecordList);
        lv_cash =  (AutoRefreshListView) findViewById(R.id.lv_cash);
        lv_cash.setVisibility(View.VISIBLE);
        lv_cash.enablePullLoad(true);
        lv_cash.setAdapter(cashDetailAdapter);
        lv_cash.setAutoListListener(this);

        // The handler returned here applies server data to cashRecordList on the main thread.
        listDataHandler = getLvHandler(lv_cash, cashDetailAdapter, 10);

        // When nothing has been loaded yet, the list's refresh state is started and any load-more
        // state is stopped.
        if (cashRecordList.isEmpty()) {
            lv_cash.startRefresh(false);
            lv_cash.stopLoadMore();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;
        }
    }


    @Override
    public void onRefresh() {
        // Ignores a refresh while a request is running, so the flag and the page index are not
        // reset under it.
        if (isSending) {
            return;
        }
        // A refresh always restarts at page 1. For example, after pages 1 to 3 have loaded,
        // pageindex drops from 3 to 1 and the handler replaces the whole list.
        pageindex = 1;
        IS_FLASH = true;
        getCashRecordList(String.valueOf(pageindex),
                MeA.LISTVIEW_ACTION_REFRESH, listDataHandler);
    }

    @Override
    public void onLoadMore() {
        // pageindex only advances when a non-empty page arrives in handleLvData, so a failed
        // load-more asks for the same page number again.
        IS_LOARMORE = true;
        getCashRecordList(String.valueOf(pageindex + 1),
                MeA.LISTVIEW_ACTION_SCROLL, listDataHandler);
    }

    private void getCashRecordList(String indexId, final int action,
            final Handler handler) {

        if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            stopListLoading();
            return;
        }
        if (isSending) {
            return;
        }

        // Set before the customer-number check, so that early exit has to clear it again.
        isSending = true;
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(this, "用户编号为空");
            isSending = false;
            stopListLoading();
            return;
        }
        MeA.i("CustomerNo" + AppContext.getCustomerNo());
        try {
            MeTools.showDialog(this);
            final String url = "https://api.example/customerapp//zztx/queryWithdrawList";

            // Sends the form fields customerNo, loginKey and page, and parses the reply into
            // CashRecordDataBean.
            OkHttpUtils.post().url(url)
                    .addParams("customerNo", AppContext.getCustomerNo())
                    .addParams("loginKey", AppContext.getLoginKey()).addParams("page", indexId)
                    .build()
                    .execute(new GenericsCallback<CashRecordDataBean>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call call, Exception e, int id) {
							// 关闭对话框
							MeTools.closeDialog();
							// Clears the guard so the next refresh or load-more can proceed.
							isSending = false;
							if (!TextUtils.isEmpty(e.toString())) {
								stopListLoading();
								
								MeA
										.i("历史查询错误！"
												+ e);
								if (!TextUtils.isEmpty(e.toString())) {
									MeTools.showToast(UICashDetail.this, "获取数据失败");
								}
							}
						}

						@Override
						public void onResponse(CashRecordDataBean response, int id) {
							// 关闭对话框
							MeTools.closeDialog();
							// Only the literal string "true" counts as success; an empty or other
							// value shows the same failure toast.
							if (!TextUtils.isEmpty(response.success)) {
								if (response.success.equals("true")) {
									// Passes the data to listDataHandler with what set to 1111 and
									// arg1 set to the action; isSending stays true until the
									// handler clears it.
									UIHelper.sendMsgToHandler(handler,
											1111,
											action, response.data);
									stopListLoading();
								} else {
									isSending = false;
									MeTools.showToast(UICashDetail.this, "获取历史列表失败");
									stopListLoading();
								}

							} else {
								isSending = false;
								MeTools.showToast(UICashDetail.this, "获取历史列表失败");
								stopListLoading();
							}
						}
                    });
        } catch (Exception e) {
			// If building or starting the request throws, the dialog is closed, the guard is
			// cleared and the refresh header is stamped with the current time.
			MeTools.closeDialog();
			isSending = false;
			lv_cash.setRefreshTime(
					getString(R.string.ptr_last_update_time) +
					new Date().toLocaleString());
			lv_cash.stopRefresh();
            MeA.e("msg center group unRead exception" + e);
        }

    }

    /**
     * Builds the main-thread handler that applies a response to the list, using the list view and
     * adapter passed in from initListView.
     */
    private Handler getLvHandler(final AutoRefreshListView lv,
            final BaseAdapter adapter, final int pageSize) {

        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs for any message, so every message ends the in-flight state.
                isSending = false;
                if (msg.what == 1111) {
                    int newDataSum = handleLvData(msg.obj, msg.arg1);
                    MeA.e("newDataSum--->" + newDataSum);
                    // Reports to the list view how many rows this page returned.
                    lv_cash.setResultSize(newDataSum);

                    lv.stopLoadMore(getString(R.string.ptr_last_update_time) +  
                        new Date().toLocaleString());
                }
                // The refresh header is stopped and the adapter redrawn whatever the message code.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }
	/** Ends the list's load-more or pull-to-refresh, whichever is running. */
	private void stopListLoading() {
		if (IS_LOARMORE) {
			lv_cash.stopLoadMore();
			IS_LOARMORE = false;
		} else if (IS_FLASH) {
			lv_cash.stopRefresh();
			IS_FLASH = false;
		}
	}


	/**
	 * Merges one page into cashRecordList and returns its size. Init and refresh replace the list;
	 * scroll appends and advances pageindex. An empty page clears the list for init or refresh,
	 * leaves it unchanged for scroll, and returns 0.
	 */
	@SuppressWarnings("unchecked")
	private int handleLvData(final Object obj, final int actiontype) {
		int newDataSum = 0;
		// obj is response.data as sent by onResponse.
		List<CashRecordItemBean> newOrderList = (List<CashRecordItemBean>) obj;
		if (!newOrderList.isEmpty()) {
			newDataSum = newOrderList.size();
			MeA.i("newOrderList.size()---------->"
					+ newDataSum);
			switch (actiontype) {
			case MeA.LISTVIEW_ACTION_INIT:
				cashRecordList.clear();
				cashRecordList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				cashRecordList.clear();
				cashRecordList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_SCROLL:
				// Example: with pageindex 1, a load-more that returns 10 rows sets pageindex to 2
				// and grows the list by 10.
				pageindex++;
				cashRecordList.addAll(newOrderList);
				break;
			}
		} else if (actiontype == MeA.LISTVIEW_ACTION_INIT || actiontype == MeA.LISTVIEW_ACTION_REFRESH) {
			cashRecordList.clear();
		}
		return newDataSum;
	}

}
