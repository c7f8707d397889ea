/*
 * Shows a paged list of transfer-history rows in an AutoRefreshListView. Each page is fetched on a
 * background thread and applied on the UI thread through a Handler. Pull-to-refresh resets to page
 * 0 and replaces the rows, while load-more asks for the next page and appends it. The shared
 * isSending flag lets only one fetch run at a time. The field page holds the last page index the
 * server reported, so a load-more past it returns an empty list without a network call. Both the
 * back button and the back key open UIImportCodeActivity before closing.
 */
package com.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.KKMyAdapter;
import com.bramelin.mobile.client.bean.lefut.HistoryBean;
import com.bramelin.mobile.client.bean.lefut.HistorylistResult;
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

/**
*转账记录
 */
public class UIHistoryActivity extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
    protected static final int IMPOART_SUCCESS = 0;
    protected static final int IMPOART_FAIL = 0;
    private ImageView main_head_back;
    private TextView main_head_title;
    private Handler handler;
    private AutoRefreshListView xListView;
    private KKMyAdapter adapter;
    /**
     * Set when a fetch thread starts and cleared by the handler on any reply. onRefresh,
     * onLoadMore and loadLvData all do nothing while it is true.
     */
    private boolean isSending = false;
    private List<HistoryBean> historylist = new ArrayList<HistoryBean>();
    /**
     * pageindex is the zero-based page last requested, and page is the last page index from the
     * server, kept as a string. Both start at 0, so the first fetch always goes out.
     */
    private int pageindex = 0;
    private String page = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_title.setVisibility(View.VISIBLE);
        main_head_title.setText("转账记录");
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_back.setOnClickListener(this);
        xListView = (AutoRefreshListView) findViewById(R.id.xListView);
        // The adapter holds this same historylist instance, so handleLvData edits the list in
        // place and notifyDataSetChanged shows the change.
        adapter = new KKMyAdapter(this, historylist);
        setListView();

    }

    private void setListView() {
        xListView.setAdapter(adapter);
        xListView.enablePullLoad(true);
        // Ten rows per page matches the divisor in Conversion.
        xListView.setPageSize(10);
        xListView.setAutoListListener(this);
        handler = getLvHandler(xListView, adapter, pageindex);
        // On a fresh screen the list is asked to start a refresh; no fetch is made directly here.
        if (historylist.isEmpty()) {
            xListView.startRefresh(false);
        }

    }

    @Override
    public void onRefresh() {
        if (isSending) {
            return;
        }
        // Resetting page to "0" lets the page-0 request pass the bound check in fetchOrdersData.
        // Without it, a previous total of 0 rows (page "-1") would block the refresh and make it
        // return an empty list.
        pageindex = 0;
        page = "0";
        loadLvData(String.valueOf(pageindex), handler, A.LISTVIEW_ACTION_REFRESH);

    }

    @Override
    public void onLoadMore() {
        if (isSending) {
            return;
        }
        // Incremented before the fetch starts; on failure the handler decrements it, so the next
        // load-more retries the same page.
        pageindex++;
        loadLvData(String.valueOf(pageindex), handler, A.LISTVIEW_ACTION_SCROLL);

    }

    /**
     * The fetch runs on a new thread. The result comes back as message 1033 with the list, or HANDLE_ERR
     * with a WSError. arg1 carries the action code, so handleLvData knows whether to replace or
     * append. Any non-WSError exception is wrapped as WSError(FINAL_ERR), so the handler's cast holds.
     */
    private void loadLvData(final String indexId, final Handler handler, final int action) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    if (action == A.LISTVIEW_ACTION_REFRESH || action == A.LISTVIEW_ACTION_SCROLL
                            || action == A.LISTVIEW_ACTION_INIT) {
                        try {
                            List<HistoryBean> list = fetchOrdersData(indexId);
                            UIHelper.sendMsgToHandler(handler, 1033, action, list);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            A.e("final err,", e);
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action,
                                    new WSError(A.FINAL_ERR));
                        }
                    }
                }
            }.start();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize) {
        return new Handler() {
            public void handleMessage(android.os.Message msg) {
                // After onDestroy this field is null, so replies that arrive late from a running
                // fetch thread are dropped without touching views.
                if (UIHistoryActivity.this.handler == null) {
                    return;
                }
                // Cleared on both success and error, so the next refresh or load-more can start.
                isSending = false;
                if (msg.what == 1033) {
                    int newDataSum = handleLvData(msg.obj, msg.arg1);
                    // newDataSum is 0 both when the server sends no rows and when load-more has
                    // gone past the last page.
                    xListView.setResultSize(newDataSum);
                    lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == A.HANDLE_ERR) {
                    xListView.setResultSize(-1);
                    // Only a failed load-more rolls the page back; a failed refresh leaves
                    // pageindex at 0.
                    if (msg.arg1 == A.LISTVIEW_ACTION_SCROLL) {
                        pageindex--;
                    }
                    WSError err = (WSError) msg.obj;
                    // Error code 786 goes to UIHelper.commErrProcess. Other errors first try
                    // Tools' common messages, then fall back to a toast of the error text.
                    if (err.getErrCode() == 786) {
                        UIHelper.commErrProcess(UIHistoryActivity.this, err);
                    } else {
                        if (!Tools.showCommonErr(UIHistoryActivity.this, err)) {
                            Tools.showToast(UIHistoryActivity.this, err.getMessage());
                        }
                    }
                }
                // Both loading indicators are stopped and the list is redrawn on every reply,
                // success or error.
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }

        };
    }

    /**
     * Returns the number of rows received. Actions A.LISTVIEW_ACTION_INIT and
     * A.LISTVIEW_ACTION_REFRESH replace the list; A.LISTVIEW_ACTION_SCROLL appends. An empty result
     * leaves the existing rows untouched, even on refresh, and returns 0.
     */
    private int handleLvData(Object obj, int actiontype) {
        int sum = 0;
        @SuppressWarnings("unchecked")
        List<HistoryBean> newOrderList = (List<HistoryBean>) obj;
        if (!newOrderList.isEmpty()) {
            sum = newOrderList.size();
            switch (actiontype) {
            case A.LISTVIEW_ACTION_INIT:
                historylist.clear();
                historylist.addAll(newOrderList);
                break;
            case A.LISTVIEW_ACTION_REFRESH:
                historylist.clear();
                historylist.addAll(newOrderList);
                break;
            case A.LISTVIEW_ACTION_SCROLL:
                for (HistoryBean history : newOrderList) {
                    historylist.add(history);
                }
                break;
            default:
                break;
            }
        }
        return sum;
    }

    private List<HistoryBean> fetchOrdersData(String lastOrderId) throws WSError {
        // Checked first, so no request is built while offline; the NET_UNAVAILABLE error reaches
        // the handler through the WSError catch in loadLvData.
        if (!Tools.isNetAvail(this)) {
            throw new WSError(A.NET_UNAVAILABLE);
        }
        double pageNum = Double.parseDouble(String.valueOf(page));
        double pageIndexNum = Double.parseDouble(String.valueOf(pageindex));
        List<HistoryBean> historylist;
        // Example: a total of 25 rows gives page "2". Requests for pageindex 0, 1 and 2 go out,
        // and pageindex 3 returns an empty list here, so load-more stops without a request.
        if (pageIndexNum <= pageNum) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("customerNo", AppContext.getCustomerNo());
            // pageNo is the indexId string from loadLvData, which is the pageindex at the moment
            // the fetch started.
            map.put("pageNo", lastOrderId);

            String rev = Caller.doPost1(map, AppContext.getLtLoginKey(), "https://api.example/mes/transferHistory");
            HistorylistResult result = LefuTMsgParser.historyResponseYHlstype(rev);
            // Each successful response resets the last-page bound used by the next load-more.
            page = Conversion(result.totalNum);
            historylist = result.historylist;
        } else {
            historylist = new ArrayList<HistoryBean>();
        }
        return historylist;
    }

    /**
     * Turns a total row count into the zero-based index of the last page at 10 rows per page.
     * Examples: 25 → 2 (pages 0, 1, 2), 30 → 2, 10 → 0, 0 → -1. Empty input, or an unparseable
     * number (logged), gives the page after the current one.
     */
    private String Conversion(String msg) {
        String page = String.valueOf(pageindex + 1);
        if (!TextUtils.isEmpty(msg)) {
            try {
                int value = Integer.parseInt(msg);
                if (value % 10 == 0) {
                    int quotient = (int) Math.floor(value / 10);
                    page = String.valueOf(quotient - 1);
                } else {
                    int quotient = (int) Math.floor(value / 10);
                    page = String.valueOf(quotient);
                }
            } catch (Exception e) {
                A.e("Conversion :" + e);
            }
        }
        return page;

    }

    @Override
    public void onDestroy() {
        Tools.closeDialog();
        // Pending messages are removed before the field is nulled. A message posted after this
        // still reaches handleMessage, which returns early.
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            // Back goes to UIImportCodeActivity instead of only closing this screen.
            Intent intent = new Intent(this, UIImportCodeActivity.class);
            startActivity(intent);
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press runs the same navigation, and the event still goes on to the
        // default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, UIImportCodeActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
