/*
 * Shows the quick-collection records as a paged list with pull-to-refresh and load-more. The list
 * widget calls onRefresh or onLoadMore, which set pageIndex and call loadLvData. That method
 * fetches one page on a worker thread and posts the result to listDataHandler. The handler merges
 * rows through handleLvData, reports the row count to the widget and stops its indicators. page
 * holds the page count reported by the server, so fetchOrdersData can skip requests past the last
 * page. isSending allows one request at a time and is cleared by the handler on any message.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.KjskTransAdapter;
import com.bramelin.mobile.client.bean.lefut.KjskTransRecorderResult;
import com.bramelin.mobile.client.bean.lefut.KjskTransRecorderVO;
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

/**
 * 快捷收款收款记录
 */
public class UIKjskRecorder extends Activity implements View.OnClickListener,
        AutoRefreshListView.IAutoListListener {

    private KjskTransAdapter adapter;
    private AutoRefreshListView listview;
    private List<KjskTransRecorderVO> orderList = new ArrayList<KjskTransRecorderVO>();
    private Handler listDataHandler;
    private boolean isSending = false;
    /**
     * 1-based number of the page to request next; load-more raises it before fetching and the
     * handler lowers it again if that fetch fails.
     */
    private int pageIndex = 1;// 初始页码
    /**
     * Page count from the last response; starting at 1 lets the first request through.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kjsk_sk_recorder);
        initViews();
    }

    private void initViews() {
        adapter = new KjskTransAdapter(this, orderList, R.layout.me_kjsk_trans_order_item);

        ((TextView) findViewById(R.id.main_head_title)).setText("收款记录");
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

        listview = (AutoRefreshListView) findViewById(R.id.kjsk_sk_recorder_listview);

        listview.enablePullLoad(true);

        listview.setAdapter(adapter);
        listview.setAutoListListener(this);
        // Built once and shared by every refresh and load-more, so all results go through the same
        // merge and error handling.
        listDataHandler = getLvHandler(listview, adapter, pageIndex);

        // orderList is empty on first creation, so the widget's refresh is started at once to load
        // the first page.
        if (orderList.isEmpty()) {
            listview.startRefresh(false);
        }

    }

    /**
     * indexId is the page number as text and becomes the "page" request parameter. Results are
     * posted as what 1093 with the action in arg1, so the handler knows whether to replace or
     * append.
     */
    private void loadLvData(final String indexId, final Handler handler, final int action) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    String rev;
                    // MeA.LISTVIEW_ACTION_INIT: 初始化, MeA.LISTVIEW_ACTION_REFRESH: 下拉刷新, MeA.LISTVIEW_ACTION_SCROLL: 上拉加载更多
                    if (action == MeA.LISTVIEW_ACTION_REFRESH
                            || action == MeA.LISTVIEW_ACTION_SCROLL
                            || action == MeA.LISTVIEW_ACTION_INIT) {
                        try {
                            rev = indexId;
                            // 1093 is the success code the handler checks for; both must stay the
                            // same.
                            UIHelper.sendMsgToHandler(handler, 1093,
                                    action, fetchOrdersData(rev));
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            // Non-service failures, including a non-numeric page count, are
                            // reported as WSError FINAL_ERR.
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
                        }
                    }
                }
            }.start();
        }
    }

    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter,
                                 final int pageSize) {
        return new Handler() {
            public void handleMessage(Message msg) {
                // Cleared for success and error alike, so the next refresh or load-more can start.
                isSending = false;
                if (msg.what == 1093) {
                    int newDataSum = handleLvData(msg.obj, msg.arg1);
                    // The widget receives the number of new rows, 0 for an empty or skipped page,
                    // and -1 on error below.
                    listview.setResultSize(newDataSum);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == MeA.HANDLE_ERR) {
                    if (msg.arg1 == MeA.LISTVIEW_ACTION_SCROLL) {
                        // Undoes the increment from onLoadMore so a retry asks for the same page.
                        // Example: at page 2, load-more sets 3; if that fails it returns to 2.
                        pageIndex--;
                    }
                    listview.setResultSize(-1);// -1表示默认加载失败
                    WSError err = (WSError) msg.obj;
                    if (err.getErrCode() == 1094) {
                        UIHelper.commErrProcess(UIKjskRecorder.this, err);
                    } else if (!MeTools.showCommonErr(UIKjskRecorder.this, err)) {
                        MeTools.showToast(UIKjskRecorder.this, err.getMessage());
                    }
                }
                // 告诉它数据已经填充完毕
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * MeA.LISTVIEW_ACTION_INIT and MeA.LISTVIEW_ACTION_REFRESH replace the list, and
     * MeA.LISTVIEW_ACTION_SCROLL appends. An empty result leaves orderList unchanged and returns 0.
     */
    private int handleLvData(Object obj, int actiontype) {
        int sum = 0;
        int objlen = 0;
        @SuppressWarnings("unchecked")
        List<KjskTransRecorderVO> newOrderList = (List<KjskTransRecorderVO>) obj;
        // An empty page returns 0 without touching orderList, so a refresh that yields nothing
        // keeps the old rows.
        if (!newOrderList.isEmpty()) {
            objlen = newOrderList.size();
            switch (actiontype) {
                case MeA.LISTVIEW_ACTION_REFRESH:
                    orderList.clear();
                    orderList.addAll(newOrderList);
                    break;
                case MeA.LISTVIEW_ACTION_INIT:
                    orderList.clear();
                    orderList.addAll(newOrderList);
                    break;
                case MeA.LISTVIEW_ACTION_SCROLL:
                    for (KjskTransRecorderVO order : newOrderList) {
                        orderList.add(order);
                    }
                    break;
                default:
                    break;
            }
            sum += objlen;
        }
        return sum;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    private List<KjskTransRecorderVO> fetchOrdersData(String lastOrderId)
            throws WSError {
        // Thrown on the worker thread and caught in loadLvData, so it reaches the handler as a
        // HANDLE_ERR message.
        if (!MeTools.isNetAvail(this)) {
            // Thrown on the worker thread and delivered to the handler as error HANDLE_ERR.
            throw new WSError(MeA.NET_UNAVAILABLE);
        }
        String rev;
        double pageValue = Double.parseDouble(String.valueOf(page));
        double pageIndexValue = Double.parseDouble(String.valueOf(pageIndex));
        // Requests go out only while pageIndex is at most the last reported page count. Example:
        // with page "3" from the server, load-more after the third page sets pageIndex to 4, and
        // an empty list comes back without a request.
        if (pageIndexValue <= pageValue) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("customerNo", AppContext.getCustomerNo());
            params.put("page", lastOrderId);
            rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                    "https://pay.merchant.example/customerapp/fastPay/fastPayOrderQuery");
            KjskTransRecorderResult result = LefuTMsgParser
                    .parseKjskTransRecorderResult(rev);
            // Each response replaces the page count, so later load-more calls are checked against
            // the newest value.
            page = Integer.parseInt(result.page);
            return result.list;
        } else {
            return new ArrayList<KjskTransRecorderVO>();

        }
    }

    @Override
    public void onRefresh() {
        if (isSending) {
            return;
        }
        // Resetting both values always lets the first page through the page-count check in
        // fetchOrdersData.
        pageIndex = 1;
        page = 1;
        loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
    }

    @Override
    public void onLoadMore() {
        if (isSending) {
            return;
        }
        // Raised before the fetch; if the request fails, the handler lowers it again.
        pageIndex = pageIndex + 1;
        loadLvData(String.valueOf(pageIndex), listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
    }

}
