/*
 * Shows the quick collection records page by page in an AutoRefreshListView, replacing the rows on
 * refresh and appending them on load-more. onRefresh and onLoadMore set pageIndex and call
 * loadLvData. Its worker thread calls fetchOrdersData and posts the list or a WSError to
 * listDataHandler, which merges rows through handleLvData and stops the list's loading indicators.
 * isSending is shared by all of them: loadLvData sets it, the handler clears it on every message,
 * and the listeners return early while it is set. fetchOrdersData contacts the server only while
 * pageIndex is no greater than page, the page value from the last response.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.KjskTransAdapter;
import com.bramelin.mobile.client.bean.lefut.KjskTransRecorderResult;
import com.bramelin.mobile.client.bean.lefut.KjskTransRecorderVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//快捷收款   记录
public class UIKjskRecorder extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {


    private boolean isSending = false;

    private AutoRefreshListView listview;


    /**
     * Rows shown on screen; the adapter is built on this same list, so changes appear after
     * notifyDataSetChanged.
     */
    private List<KjskTransRecorderVO> orderList = new ArrayList<KjskTransRecorderVO>();
    private KjskTransAdapter adapter;
    private Handler listDataHandler;

    /**
     * Page number requested from the server, starting at 1; onLoadMore raises it and a failed
     * load-more lowers it again.
     */
    private int pageIndex = 1;
    /**
     * Page value parsed from the latest response and reset to 1 on refresh; fetchOrdersData
     * requests nothing once pageIndex exceeds it.
     */
    private int page=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.kjsk_sk_recorder);

        initViews();
    }

    private void initViews() {
        adapter = new KjskTransAdapter(this, orderList, R.layout.kjsk_trans_order_item);
        ((TextView) findViewById(R.id.main_head_title)).setText("收款记录");
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        listview = (AutoRefreshListView) findViewById(R.id.kjsk_sk_recorder_listview);
        listview.enablePullLoad(true);
        listview.setAdapter(adapter);
        listview.setAutoListListener(this);
        listDataHandler = getLvHandler(listview, adapter, pageIndex);
        // A new activity always starts with an empty list, so the first load is started as a
        // refresh.
        if (orderList.isEmpty()) {
            listview.startRefresh(false);
        }
    }


    private void loadLvData(final String indexId, final Handler handler,final int action) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        switch (action) {
                            // A.LISTVIEW_ACTION_REFRESH is a refresh and A.LISTVIEW_ACTION_SCROLL is a
                            // load more. handleLvData appends on A.LISTVIEW_ACTION_SCROLL and replaces
                            // the whole list on A.LISTVIEW_ACTION_INIT and A.LISTVIEW_ACTION_REFRESH.
                            case A.LISTVIEW_ACTION_INIT:
                            case A.LISTVIEW_ACTION_REFRESH:
                            case A.LISTVIEW_ACTION_SCROLL:
                                UIHelper.sendMsgToHandler(handler, A.KJSK_ORDER_LIST_SUCCESS, action, fetchOrdersData(indexId));
                                break;
                        }
                    } catch (WSError err) {
                        // A WSError thrown by the fetch reaches the handler with the action in
                        // arg1.
                        UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, err);
                    } catch (Exception e) {
                        // Any other exception is logged and wrapped as a FINAL_ERR WSError, so the
                        // HANDLE_ERR case can always cast obj to WSError.
                        LefuLogger.e("final err,", e);
                        UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, new WSError(A.FINAL_ERR));
                    }
                }
            }.start();
        }
    }

    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared first for every message, so a failed load does not block later refreshes
                // or loads.
                isSending = false;

                if (msg.what == A.KJSK_ORDER_LIST_SUCCESS) {

                    // The count of new rows goes to setResultSize; 0 means the page was empty or
                    // was not requested.
                    int newDataSum = handleLvData(msg.obj, msg.arg1);
                    listview.setResultSize(newDataSum);
                    lv.stopLoadMore(UIKjskRecorder.this.getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());

                } else if (msg.what == A.HANDLE_ERR) {
                    // A failed load-more undoes its page increment: with pageIndex 3 failing it
                    // drops to 2, and the next load-more asks for 3 again.
                    if (msg.arg1 == A.LISTVIEW_ACTION_SCROLL) {
                        pageIndex--;
                    }
                    listview.setResultSize(-1);
                    WSError err = (WSError) msg.obj;
                    // One specific error code goes to commErrProcess; others try showCommonErr and
                    // fall back to a toast of the message.
                    if (err.getErrCode() == 1094) {
                        UIHelper.commErrProcess(UIKjskRecorder.this, err);
                    } else {
                        if (!Tools.showCommonErr(UIKjskRecorder.this, err)) {
                            Tools.showToast(UIKjskRecorder.this, err.getMessage());
                        }
                    }
                }
                // Runs after both outcomes, so the refresh indicator stops and the rows redraw.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    private int handleLvData(Object obj, int actiontype) {
        @SuppressWarnings("unchecked")
        List<KjskTransRecorderVO> newOrderList = (List<KjskTransRecorderVO>) obj;
        int sum = 0;
        // An empty result leaves orderList unchanged even on refresh, so the old rows stay. A
        // refresh returning 10 rows replaces the list and returns 10, while a load-more returning
        // none adds nothing and returns 0.
        if (!newOrderList.isEmpty()) {
            sum = newOrderList.size();
            switch (actiontype) {
                case A.LISTVIEW_ACTION_SCROLL:
                    for (KjskTransRecorderVO newOrder : newOrderList) {
                        orderList.add(newOrder);
                    }
                    break;
                case A.LISTVIEW_ACTION_INIT:
                case A.LISTVIEW_ACTION_REFRESH:
                    orderList.clear();
                    orderList.addAll(newOrderList);
                    break;
            }
        }

        return sum;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                this.finish();
                break;
        }
    }

    /**
     * Runs on the worker thread. Having no network throws WSError NET_UNAVAILABLE, which is reported through
     * message HANDLE_ERR.
     */
    private List<KjskTransRecorderVO> fetchOrdersData(String lastOrderId) throws WSError {

        if (!Tools.isNetAvail(this)) {
            throw new WSError(A.NET_UNAVAILABLE);
        }
        // Compares pageIndex with page: if the last response gave page 3 and pageIndex is 4, no
        // request is made and an empty list is returned.
        double d1 = Double.parseDouble(String.valueOf(page));
        double d2 = Double.parseDouble(String.valueOf(pageIndex));
        if(d2 <= d1) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("customerNo", AppContext.getCustomerNo());
            // The page parameter is the String form of pageIndex, passed in by onRefresh or
            // onLoadMore.
            params.put("page", lastOrderId);
            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                    "https://v.payapp.example/customerapp/fastPay/fastPayOrderQuery");

            KjskTransRecorderResult result = LefuTMsgParser.parseKjskTransRecorderResult(rev);
            // A page value that is not an integer throws NumberFormatException, which loadLvData
            // reports as FINAL_ERR.
            page=Integer.parseInt(result.page);
            return result.list;
        }
        return new ArrayList<KjskTransRecorderVO>();
    }


    @Override
    public void onRefresh() {
        if (isSending) {
            return;
        }
        // Both counters go back to 1, so the page check in fetchOrdersData passes for the first
        // page.
        pageIndex = 1;
        page =1;
        loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_REFRESH);
    }


    @Override
    public void onLoadMore() {
        if (isSending) {
            return;
        }
        // The increment happens before the request, and the handler's error case rolls it back.
        pageIndex++;
        loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_SCROLL);
    }
}
