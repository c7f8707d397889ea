/*
 * Shows the customer's orders in a list that refreshes on pull and loads more on scroll, and lets
 * the user cancel an order with a reason. The list view calls onRefresh or onLoadMore, and
 * loadLvData fetches one page of 10 on a background thread. The page comes back to
 * listDataHandler, and handleLvData merges it into orderList. For a cancel, the adapter sends
 * message 1 to handler, which opens Mydialog; confirming calls cancelOrder, and its reply 1029
 * triggers a refresh. Page loads and cancels share one isSending flag, so only one request runs at
 * a time.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.HqbRollinListAdapter;
import com.bramelin.mobile.client.bean.lefut.HqbCancelOrderResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollinVO;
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

public class UIHqbRollinList extends Fragment implements AutoRefreshListView.IAutoListListener {

    /**
     * handler serves the adapter and the cancel flow, and listDataHandler serves page loads. Both
     * are cleared in onDestroy.
     */
    private Handler handler, listDataHandler;
    /**
     * Passed to the adapter when it is built and changed in place by handleLvData.
     */
    private List<HqbRollinVO> orderList = new ArrayList<HqbRollinVO>();
    private AutoRefreshListView lvDepositOrders;
    private HqbRollinListAdapter depositAdapter;
    /**
     * Shared by loadLvData and cancelOrder, so a refresh requested while a cancel is running is
     * dropped, and the other way round.
     */
    private boolean isSending = false;
    private Activity activity;
    /**
     * Starts from the "cancelreason" intent extra and is replaced by the dialog text before each
     * cancel.
     */
    private String cancelreason;
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.me_hqb_fragment_deposit, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        cancelreason = activity.getIntent().getStringExtra("cancelreason");
        initHandler();
        initListViews();
    }

    /**
     * The page size of 10 matches the "length" sent in fetchOrdersData, which lets the list view
     * judge from a returned count whether more pages may exist.
     */
    private void initListViews() {
        depositAdapter = new HqbRollinListAdapter(activity, orderList, R.layout.me_hqb_frg_deposit_listitem, handler);
        lvDepositOrders = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_deposit_listview);
        lvDepositOrders.enablePullLoad(true);
        lvDepositOrders.setAdapter(depositAdapter);
        lvDepositOrders.setAutoListListener(this);
        lvDepositOrders.setPageSize(10);
        listDataHandler = this.getLvHandler(lvDepositOrders, depositAdapter, 10);
        // The first load starts only when no orders are held yet.
        if (orderList.isEmpty()) {
            lvDepositOrders.startRefresh(false);
        }
    }

    /**
     * While another request is running, a new call is dropped rather than queued. The action is
     * sent back in arg1 so the handler knows whether to replace or append.
     */
    private void loadLvData(final String indexId, final Handler handler, final int action) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    // Only the three list actions fetch anything.
                    if (action == MeA.LISTVIEW_ACTION_REFRESH || action == MeA.LISTVIEW_ACTION_SCROLL
                            || action == MeA.LISTVIEW_ACTION_INIT) {
                        try {
                            List<HqbRollinVO> list = fetchOrdersData(indexId);
                            UIHelper.sendMsgToHandler(handler, 1031,
                                    action, list);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, action,
                                    new WSError(MeA.FINAL_ERR));
                        }
                    }
                }
            }.start();
        }
    }

    private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter,
                                 final int pageSize) {
        return new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Every reply clears the flag and ends the refresh animation. A success reports
                // the raw page count to the list view, and an error reports -1.
                isSending = false;
                if (msg.what == 1031) {
                    int newDataSum = handleLvData(msg.obj, msg.arg1);
                    lvDepositOrders.setResultSize(newDataSum);
                    lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == MeA.HANDLE_ERR) {
                    lvDepositOrders.setResultSize(-1);
                    WSError err = (WSError) msg.obj;
                    // Code 786 goes to the shared error routine; any other error shows the common
                    // text or the raw message.
                    if (err.getErrCode() == 786) {
                        UIHelper.commErrProcess(activity, err);
                    } else {
                        if (!MeTools.showCommonErr(activity, err)) {
                            MeTools.showToast(activity, err.getMessage());
                        }
                    }
                }
                lv.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the number of rows fetched, not the number added. INIT and REFRESH replace the list.
     * SCROLL appends rows whose orderCode is not already held. For example, with A, B and C held,
     * a page of C, D and E appends D and E and returns 3. An empty page clears the list on INIT or
     * REFRESH and leaves it unchanged on SCROLL.
     */
    private int handleLvData(Object obj, int actiontype) {
        List<HqbRollinVO> list = (List<HqbRollinVO>) obj;
        boolean exist = false;
        int sum = 0;
        if (!list.isEmpty()) {
            sum = list.size();
            switch (actiontype) {
                case MeA.LISTVIEW_ACTION_INIT:
                    orderList.clear();
                    orderList.addAll(list);
                    break;
                case MeA.LISTVIEW_ACTION_REFRESH:
                    orderList.clear();
                    orderList.addAll(list);
                    break;
                case MeA.LISTVIEW_ACTION_SCROLL:
                    if (orderList.size() > 0) {
                        for (HqbRollinVO notice1 : list) {
                            exist = false;
                            for (HqbRollinVO notice2 : orderList) {
                                // A linear search per incoming row, so each existing row's
                                // orderCode must be non-null.
                                if (notice2.orderCode.equals(notice1.orderCode)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                orderList.add(notice1);
                            }
                        }
                    } else {
                        orderList = list;
                    }
                    break;
            }
        } else if (actiontype == MeA.LISTVIEW_ACTION_REFRESH || actiontype == MeA.LISTVIEW_ACTION_INIT) {
            orderList.clear();
        }
        return sum;
    }

    @Override
    public void onRefresh() {
        // "-1" means no cursor, so fetchOrdersData leaves out orderCode and the first page is
        // fetched.
        loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
    }

    @Override
    public void onLoadMore() {
        // The next page is keyed by the last order's code. With no orders, nothing is requested.
        if (orderList.size() > 0) {
            String lastOrderId = orderList.get(orderList.size() - 1).orderCode;
            loadLvData(lastOrderId, listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
        }
    }

    private List<HqbRollinVO> fetchOrdersData(String lastOrderId) throws WSError {
        // Thrown as a WSError so that loadLvData sends it to the handler like any server error.
        if (!MeTools.isNetAvail(activity)) {
            throw new WSError(MeA.NET_UNAVAILABLE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCustomerNo());
        params.put("length", String.valueOf(10));
        if (!"-1".equals(lastOrderId)) {
            params.put("orderCode", lastOrderId);
        }
        String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                "http://app.example/customerapp/fund/getincomelist");
        return LefuTMsgParser.praseHqbRollinListResult(rev).orderList;
    }
//取消订单---------------------------------
    private String cancelOrderCode;

    private void cancelOrder() {
        getActivity().getIntent().getStringExtra("cancelreason");
        // Without a network no request is sent and isSending is left unchanged.
        if (!MeTools.isNetAvail(activity)) {
            MeTools.showNetUnavailable(activity);
        } else {
            AppContext.isNeedLoad = true;
            if (!isSending) {
                isSending = true;
                MeTools.showDialog(activity);
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        params.put("orderCode", cancelOrderCode);
                        // Mydialog has already stored the reason before it calls this method.
                        params.put("revokeReason", UIHqbRollinList.this.cancelreason);
                        try {
                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                    "http://app.example/customerapp/fund/cancelorder");
                            HqbCancelOrderResult result = LefuTMsgParser.praseHQBCancelOrder(rev);
                            UIHelper.sendMsgToHandler(handler, 1029, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            MeA.e("final err,", e);
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Message 1 comes from the adapter, not from a request, so it neither closes the progress
     * dialog nor clears isSending. Every other message is a reply and does both.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what != 1) {
                    MeTools.closeDialog();
                    isSending = false;
                }
                switch (msg.what) {
                    case 1029:
                        // The flag was just cleared above, so the refresh after a successful
                        // cancel is not dropped.
                        onRefresh();
                        break;
                    case 1:

                        // The adapter puts the tapped order into the message data under the key
                        // "lidata".
                        HqbRollinVO depositVO = (HqbRollinVO) msg.getData().getSerializable("lidata");
                        cancelOrderCode = depositVO.orderCode;
                        // Kept in a field because Mydialog's buttons dismiss it through this
                        // reference.
                        dialog = new Mydialog(activity, R.style.MyDialogs);
                        dialog.show();
                        break;
                    case MeA.HANDLE_ERR:
                        WSError err = (WSError) msg.obj;
                        // Code 1030 reloads the list before the shared error routine runs, so the
                        // list matches the server.
                        if (err.getErrCode() == 1030) {
                            onRefresh();
                            UIHelper.commErrProcess(activity, err);
                        } else {
                            if (!MeTools.showCommonErr(activity, err)) {
                                MeTools.showToast(activity, err.getMessage());
                            }
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listDataHandler = null;
        handler = null;
    }

    /**
     * Dialog that collects a cancel reason. OK stores the text and starts the cancel; the other
     * button only closes it.
     */
    class Mydialog extends Dialog implements View.OnClickListener {
        public Mydialog(Context context) {
            super(context);
        }

        public Mydialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.me_cancelreason);
            findViewById(R.id.cancle_ok).setOnClickListener(this);
            findViewById(R.id.cancle_cancle).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancle_ok:
                    EditText edit = (EditText) findViewById(R.id.cancelreason_editext);
                    String text = edit.getText().toString();
                    boolean isEmpty = "".equals(text);
                    // An empty field falls back to the hqb_cancle_xtreason string.
                    if (text == null | isEmpty) {
                        text = getString(R.string.hqb_cancle_xtreason);
                    }
                    // The field must be set before cancelOrder, because its thread reads
                    // cancelreason when it builds the request.
                    UIHqbRollinList.this.cancelreason = text;
                    cancelOrder();
                    dialog.dismiss();
                    break;
                case R.id.cancle_cancle:
                    dialog.dismiss();
                    break;
            }
        }
    }
}
