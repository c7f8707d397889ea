/*
 * Shows a paged list of the current customer's withdrawal records, loaded from the server with
 * pull-to-refresh and load-more. A list gesture calls onRefresh or onLoadMore, which post the
 * customer number, login key and page number to the server. A successful reply goes as a message
 * to the list handler, which merges the records into cashRecordList through handleLvData and
 * notifies the adapter. The isSending flag keeps only one request in flight until the handler or a
 * failure path clears it, while IS_FLASH and IS_LOARMORE record which list indicator
 * stopListLoading must end.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.CashDetailAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.AutoRefreshListView;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.CashRecordDataBean;
import com.lansavex.bramelin.okhttp.responseBean.CashRecordItemBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

public class UICashDetail extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
    /**
     * Backing list shared with the adapter; handleLvData edits it in place, so the adapter shows
     * the changes after notifyDataSetChanged.
     */
    private List<CashRecordItemBean> cashRecordList = new ArrayList<>();
    private CashDetailAdapter cashDetailAdapter;
    private AutoRefreshListView lv_cash;
    /**
     * Set when a refresh or a load-more starts and cleared by stopListLoading, so it knows which
     * list indicator to end.
     */
    private boolean IS_FLASH;
    private boolean IS_LOARMORE;
    private Handler listDataHandler;

    private String page = "0";

    /**
     * True from the start of a request until the handler or an error path resets it;
     * getCashRecordList ignores calls while it is set.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_detail_layout);
        initListView();
    }

    private void initListView() {
        ((TextView) findViewById(R.id.main_head_title)).setText("提现明细");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        cashDetailAdapter = new CashDetailAdapter(this, cashRecordList);
        lv_cash = (AutoRefreshListView) findViewById(R.id.lv_cash);
        lv_cash.setVisibility(View.VISIBLE);
        lv_cash.enablePullLoad(true);
        lv_cash.setAdapter(cashDetailAdapter);
        lv_cash.setAutoListListener(this);
        // The handler captures this list and adapter, and every successful reply is routed to it,
        // so it must exist before any request is sent.
        listDataHandler = getLvHandler(lv_cash, cashDetailAdapter, 10);
        // The list is empty right after creation, so this branch runs on first display to show the
        // refresh state and end any load-more indicator.
        if (cashRecordList.isEmpty()) {
            lv_cash.startRefresh(false);
            lv_cash.stopLoadMore();
        }

    }

    /**
     * 触发点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            default:

                break;
        }

    }

    /**
     * Last page merged into the list. Refresh resets it to 1, and load-more asks for pageindex + 1
     * but advances it only when that page comes back non-empty: after a refresh (1), load-more
     * requests "2", and a non-empty reply makes pageindex 2.
     */
    private int pageindex = 0;


    @Override
    public void onRefresh() {
        // A refresh is dropped while a request is running, so the list keeps what it already
        // shows.
        if (isSending) {
            return;
        }
        pageindex = 1;
        IS_FLASH = true;
        getCashRecordList(String.valueOf(pageindex), A.LISTVIEW_ACTION_REFRESH, listDataHandler);
    }

    @Override
    public void onLoadMore() {
        IS_LOARMORE = true;
        // The isSending check happens inside getCashRecordList, which skips the request when one
        // is already in flight.
        getCashRecordList(String.valueOf(pageindex + 1), A.LISTVIEW_ACTION_SCROLL, listDataHandler);
    }


    /**
     * Sends one page request. indexId is the page number as text, and action tells handleLvData
     * whether to replace or append; it travels to the handler as the message's arg1. With no
     * network or no customer number, the list indicators are ended at once and nothing is sent.
     */
    private void getCashRecordList(String indexId, int action, final Handler handler) {
        if (!Tools.isNetAvail(this)) {
            // No network connection
            Tools.toastNoNetWork(this);
            stopListLoading();

        } else if (!isSending) {
            isSending = true;
            // TextUtils.isEmpty covers both null and empty, so either case skips the request and
            // releases isSending immediately.
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                Tools.showToast(UICashDetail.this, "用户编号为空");
                isSending = false;
                stopListLoading();

            } else {
                LefuLogger.i("CustomerNo" + AppContext.getCustomerNo());
                try {
                    Tools.showDialog(UICashDetail.this);

                    String url = "https://v.paycenter.example/customerapp//zztx/queryWithdrawList";
                    // The reply is parsed into CashRecordDataBean by the generic JSON serializer
                    // before onResponse runs.
                    OkHttpUtils.post()
                            .url(url)
                            .addParams("customerNo", AppContext.getCustomerNo())
                            .addParams("loginKey", AppContext.getLoginKey())
                            .addParams("page", indexId)
                            .build()
                            .execute(new GenericsCallback<CashRecordDataBean>(new JsonGenericsSerializator()) {

                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    Tools.closeDialog();
                                    // This path releases isSending itself because no handler
                                    // message is sent.
                                    isSending = false;
                                    if (!TextUtils.isEmpty(e.toString())) {
                                        stopListLoading();
                                        LefuLogger.i("历史查询错误！" + e);
                                        if (!TextUtils.isEmpty(e.toString())) {
                                            Tools.showToast(UICashDetail.this, "获取数据失败");
                                        }


                                    }

                                }

                                @Override
                                public void onResponse(CashRecordDataBean response, int id) {
                                    Tools.closeDialog();
                                    // Only a success field equal to "true" counts as success; a
                                    // missing, empty or other value shows a failure toast and
                                    // releases isSending here.
                                    if (!TextUtils.isEmpty(response.success)) {
                                        if (response.success.equals("true")) {
                                            // On this path isSending stays set until handleMessage
                                            // runs, so no second request can start between the
                                            // reply and the merge.
                                            UIHelper.sendMsgToHandler(handler, A.LOAD_CASH_RECORD_SUCCESS, action, response.data);
                                            stopListLoading();
                                        } else {
                                            isSending = false;
                                            Tools.showToast(UICashDetail.this, "获取历史列表失败");
                                            stopListLoading();
                                        }

                                    } else {
                                        isSending = false;
                                        Tools.showToast(UICashDetail.this, "获取历史列表失败");
                                        stopListLoading();
                                    }
                                }
                            });
                } catch (Exception e) {
                    // Reached only when building or queuing the request throws; the refresh header
                    // gets a new update time and the refresh is ended.
                    Tools.closeDialog();
                    isSending = false;
                    lv_cash.setRefreshTime(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());
                    lv_cash.stopRefresh();
                    LefuLogger.e("msg center group unRead exception" + e);
                }
            }
        }

    }

    /**
     * listView handle获取最新数据
     */
    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter,
                                 final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                // Runs for every message: isSending is released, and the refresh is stopped and
                // the adapter notified even for codes other than success.
                isSending = false;

                if (msg.what == A.LOAD_CASH_RECORD_SUCCESS) {//成功
                    // msg.obj carries response.data, and msg.arg1 carries the action passed to
                    // getCashRecordList.
                    int newDataSum = handleLvData(msg.obj, msg.arg1);
                    LefuLogger.e("newDataSum--->" + newDataSum);
                    // The count of new records is passed to the list; an empty page gives 0.
                    lv_cash.setResultSize(newDataSum);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());
                }

                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }
    /** Ends the list's load-more or pull-to-refresh, whichever is running. */
    private void stopListLoading() {
        // Load-more is checked first, so if both flags are set only load-more ends, and IS_FLASH
        // stays set for a later call.
        if (IS_LOARMORE) {
            lv_cash.stopLoadMore();
            IS_LOARMORE = false;
        } else if (IS_FLASH) {
            lv_cash.stopRefresh();
            IS_FLASH = false;
        }
    }


    /**
     * Merges one page into cashRecordList and returns its size. INIT and REFRESH replace the list,
     * and SCROLL appends and advances pageindex. An empty page clears the list for INIT or REFRESH
     * but leaves it untouched for SCROLL, so the next load-more asks for the same page number
     * again.
     */
    private int handleLvData(Object obj, int actiontype) {

        // Unchecked cast; obj is expected to be a List of CashRecordItemBean.
        List<CashRecordItemBean> newOrderList = (List) obj;
        int sum = 0;
        if (!newOrderList.isEmpty()) {
            sum = newOrderList.size();
            LefuLogger.i("newOrderList.size()---------->" + sum);
            switch (actiontype) {
                case A.LISTVIEW_ACTION_INIT:
                    cashRecordList.clear();
                    cashRecordList.addAll(newOrderList);
                    break;

                case A.LISTVIEW_ACTION_REFRESH:
                    cashRecordList.clear();
                    cashRecordList.addAll(newOrderList);
                    break;

                case A.LISTVIEW_ACTION_SCROLL:
                    pageindex++;
                    cashRecordList.addAll(newOrderList);
                    break;
                default:
                    break;
            }

        } else if (actiontype == A.LISTVIEW_ACTION_INIT || actiontype == A.LISTVIEW_ACTION_REFRESH) {
            cashRecordList.clear();
        }
        return sum;
    }
}
