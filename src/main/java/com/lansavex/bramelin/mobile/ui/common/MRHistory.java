/*
 * Shows the recharge history list with pull-to-refresh. onCreate builds the views and starts a
 * query. startQuery checks that no query is running, then checks the network, device binding and
 * init state before posting the terminal code to the server. The network callback stores the
 * returned list in data and sends a message code to the handler. The handler closes the progress
 * dialog, clears isLoading, and either refreshes the adapter or shows a toast.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.MRHistoryAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.MRHistoryBean;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.widget.PullToRefreshView;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.RechargeInfoHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * 充值记录
 */
public class MRHistory extends Activity implements PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener {
    private PullToRefreshView mPullToRefreshView;
    private ListView listView;
    private MRHistoryAdapter adapter;
    /**
     * Stops requests from overlapping. startQuery sets it before any checks; its failed checks
     * reset it at once, and otherwise the handler clears it when the request ends.
     */
    private boolean isLoading = false;
    private List<MRHistoryBean> dataList;
    /**
     * Message codes that the network callbacks send to the handler; each outcome maps to one code.
     */
    private static final int GET_DATA_SUCCESS = 0X01;
    private static final int REQUEST_FAILED = -1;
    private static final int TIME_OUT = -200;
    private static final int GET_HISTORY_FAILED = -2;
    /**
     * Stays null until the first successful response, so the adapter is built around a null list
     * at setup.
     */
    private ArrayList<RechargeInfoHistory.Model> data;

    /**
     * A no-argument Handler uses the looper of the thread that creates the activity, so list and
     * toast updates run on that thread whichever thread sends the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every code, including unknown ones, closes the dialog and allows a new query, so no
            // outcome leaves the screen locked in loading.
            MeTools.closeDialog();
            isLoading = false;
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    // Hands the adapter the list that onResponse saved just before it sent this
                    // message.
                    adapter.setHistroyList(data);
                    adapter.notifyDataSetChanged();
                    break;
                case REQUEST_FAILED:
                    // Shows nothing here; the sender shows its own toast, or none in the MAC-check
                    // case.
                    break;
                case TIME_OUT:
                    MeTools.showToast(MRHistory.this, getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case GET_HISTORY_FAILED:
                    MeTools.showToast(MRHistory.this, getString(R.string.error_final_server));
                    mPullToRefreshView.onFooterRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_mobile_recharge_history_layout);
        setupViews();
        startQuery();
    }

    private void setupViews() {
        TextView headerTv = (TextView) findViewById(R.id.main_head_title);
        headerTv.setText(getString(R.string.recharge_history));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.mr_history_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        // Footer loading is turned off, so only a header pull or an empty-list touch starts a
        // query.
        mPullToRefreshView.setAllowFooter(false);
        listView = (ListView) findViewById(R.id.mr_history_list);
        adapter = new MRHistoryAdapter(this, data);
        listView.setAdapter(adapter);
        // Touching the list while it is empty retries the query, and isLoading keeps repeated
        // touches from stacking requests. Returning false lets the list still handle the touch as
        // usual.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (adapter.getCount() == 0) {
                    startQuery();
                }
                return false;
            }
        });
    }

    /**
     * The checks run in order: network, binding, init. Only when all pass does it show the dialog
     * and send the request; each failed check resets isLoading and explains the failure with a
     * toast.
     */
    private void startQuery() {
        if (!isLoading) {
            isLoading = true;
            if (MeTools.isNetAvail(this)) {
                if (!AppContext.isDeviceIsBind()) {
                    isLoading = false;
                    MeTools.showToast(this, getString(R.string.bind_one_device_tip));
                } else {
                    if (AppContext.isInitSuccess()) {
                        MeTools.showDialog(this);
                        historyQuiry(AppContext.getTerminalCode());
                    } else {
                        isLoading = false;
                        MeTools.showToast(this, getString(R.string.init_device_tips));
                    }
                }
            } else {
                isLoading = false;
                MeTools.toastNoNetWork(this);
            }
        }
    }

    public void historyQuiry(String posCati) {
        String url = "https://api.payment.example/mes/recharge/order";
        // An empty terminal code skips the network call. The REQUEST_FAILED message still closes
        // the dialog and clears isLoading.
        if (TextUtils.isEmpty(posCati)) {
            handler.sendEmptyMessage(REQUEST_FAILED);
            MeTools.showToast(this, "获取数据失败");
        } else {

            MeA.i("posCati======>" + posCati);
            OkHttpUtils.post().url(url)
                    .addParams("posCati", posCati)
                    .build()
                    .execute(new GenericsCallback<RechargeInfoHistory>(new
                            JsonGenericsSerializator()) {

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A timeout gets its own network message. Any error other than a
                            // MAC-check failure becomes the generic server-failure toast.
                            if (e instanceof TimeOutException) {
                                handler.sendEmptyMessage(TIME_OUT);
                            } else if (e instanceof MacCheckException) {
                                // MAC check failures are not reported to the user
                                handler.sendEmptyMessage(REQUEST_FAILED);
                            } else {
                                handler.sendEmptyMessage(GET_HISTORY_FAILED);
                            }
                            System.out.println(e.toString());
                        }

                        @Override
                        public void onResponse(RechargeInfoHistory response, int id) {
                            // Success needs both errCode and errMsg empty and a success value that
                            // equals "true" after trimming. For example, " true " passes, but
                            // "TRUE" fails because equals is case-sensitive.
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty
                                    (response.errMsg)) {
                                if (!TextUtils.isEmpty(response.success) && response.success.trim()
                                        .equals(
                                                "true")) {
                                    data = response.data;
                                    handler.sendEmptyMessage(GET_DATA_SUCCESS);
                                } else {
                                    MeA.e("StateInfo,failed:");
                                    handler.sendEmptyMessage(GET_HISTORY_FAILED);
                                }
                            } else { // 返回错误的提示信息.
                                // Covers an error that has an errCode but no errMsg.
                                String errMsg = "系统异常!";
                                if (!TextUtils.isEmpty(response.errMsg)) {
                                    errMsg = response.errMsg;
                                }
                                // The server's error is shown here directly. The following
                                // REQUEST_FAILED message only closes the dialog and clears
                                // isLoading.
                                Toast.makeText(MRHistory.this, errMsg, Toast.LENGTH_LONG).show();
                                handler.sendEmptyMessage(REQUEST_FAILED);
                            }
                        }
                    });
        }

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        startQuery();
        // The header is marked done after a fixed 1000 ms, whether or not the query has finished.
        // The first call sets the "refreshed at" label from the current local time; the second,
        // with no argument, completes the header.
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshView.onHeaderRefreshComplete(String.format(getString(R.string.refresh_at), new Date().toLocaleString()));
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header back button simply closes this screen.
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }
}
