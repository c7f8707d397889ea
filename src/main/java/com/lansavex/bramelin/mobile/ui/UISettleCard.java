/*
 * Shows the current customer's settlement cards in a pull-to-refresh list. onCreate builds the
 * views and then calls loadData, which pull-to-refresh also calls. loadData posts the customer
 * number with the login key on a worker thread, parses the reply and hands either the result or a
 * WSError to the handler. The handler clears the in-flight flag, closes the dialog, stops the
 * spinner, and then either refills the list or reports the error. cardList is shared with the
 * adapter, so it is only ever changed in place.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.SettleCardAdapter;
import com.bramelin.mobile.client.bean.lefut.SettleCardResult;
import com.bramelin.mobile.client.bean.lefut.SettleCardVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结算卡列表
 */
public class UISettleCard extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The adapter holds this same list object, so refreshes must clear and refill it rather than
     * assign a new list, or the adapter would keep showing the old data.
     */
    private List<SettleCardVO> cardList = new ArrayList<SettleCardVO>();
    private SwipeRefreshLayout mSwipeLayout;
    private SettleCardAdapter adapter;
    private ListView lvNotice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_settle_card_main);
        // initViews must run first, because loadData's no-network branch already calls
        // mSwipeLayout.setRefreshing.
        initViews();
        loadData();
    }

    /**
     * Set just before the worker starts and cleared only in handleMessage, so at most one request
     * runs at a time.
     */
    private boolean isSending = false;

    private void loadData() {
        // With no network, no request is made and isSending is untouched; the spinner is stopped
        // because a pull-to-refresh may have started it.
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.no_net_conn));
            mSwipeLayout.setRefreshing(false);
        } else if (!isSending) {
            MeTools.showDialog(UISettleCard.this);
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        String response = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                "http://merchant.example/customerapp/settle/getsettleaccountinfolist");
                        // A WSError thrown while posting or parsing skips the 804 message and
                        // lands in the first catch.
                        SettleCardResult result = LefuTMsgParser.parseSettleCardData(response);
                        // 804 carries the parsed result. HANDLE_ERR carries a WSError, which the handler
                        // reads as the failure case.
                        UIHelper.sendMsgToHandler(handler, 804, result);
                    } catch (WSError e) {
                        UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                    } catch (Exception e) {
                        MeA.e("final err,", e);
                        // Any other exception is wrapped as WSError FINAL_ERR, so the HANDLE_ERR branch always
                        // receives a WSError to cast.
                        UIHelper.sendMsgToHandler(handler,
                                MeA.HANDLE_ERR,
                                new WSError(MeA.FINAL_ERR));
                    }
                }
            }.start();
        }
    }

    private void initViews() {
        TextView head_title = (TextView) findViewById(R.id.main_head_title);
        head_title.setText(R.string.sd_settle_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_004);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,
                R.color.gray_bg, R.color.white);
        adapter = new SettleCardAdapter(this, cardList, R.layout.me_settle_card_listitem);
        lvNotice = (ListView) findViewById(R.id.settle_card_list_listview);
        lvNotice.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there and
     * may touch views that the worker thread must not.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // These three resets run for every message, success or error, so a failed load never
            // leaves the dialog or spinner showing.
            isSending = false;
            MeTools.closeDialog();
            mSwipeLayout.setRefreshing(false);
            switch (msg.what) {
                case 804:
                    SettleCardResult result = (SettleCardResult) msg.obj;
                    // The whole list is replaced, so a result with no cards empties the view.
                    cardList.clear();
                    cardList.addAll(result.cardList);
                    adapter.notifyDataSetChanged();
                    break;
                case MeA.HANDLE_ERR:
                    WSError serr = (WSError) msg.obj;
                    // Code 805 goes to the shared error routine. For any other code, showCommonErr
                    // is tried first, and only if it returns false is the raw message shown as a
                    // toast.
                    if (serr.getErrCode() == 805) {
                        UIHelper.commErrProcess(UISettleCard.this, serr);
                    } else if (!MeTools.showCommonErr(UISettleCard.this, serr)) {
                        MeTools.showToast(UISettleCard.this, serr.getMessage());
                    }
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // Refresh goes through the same isSending guard, so pulling again during a load starts no
        // second request.
        loadData();
    }
}
