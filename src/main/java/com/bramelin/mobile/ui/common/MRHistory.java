/*
 * Fetches and lists the device's recharge history. onCreate builds the views and then starts a
 * query, and further queries start on a pull-down refresh or a touch on an empty list. startQuery
 * checks the network, device binding and initialization, then historyQuiry posts the terminal
 * code. The request callbacks send a result code to the Handler, which closes the progress dialog,
 * clears isLoading, and then either refreshes the adapter or shows a toast. The data field is set
 * in onResponse before GET_DATA_SUCCESS is sent, and the handler passes it to the adapter.
 */
package com.bramelin.mobile.ui.common;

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
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.MRHistoryAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.MRHistoryBean;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.widget.PullToRefreshView;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.RechargeInfoHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

public class MRHistory
        extends Activity implements
        PullToRefreshView.OnHeaderRefreshListener,View.OnClickListener {
    private PullToRefreshView mPullToRefreshView;
    private ListView listView;
    private MRHistoryAdapter adapter;
    private List<MRHistoryBean> dataList;

    private static final int GET_DATA_SUCCESS = 1;
    /**
     * REQUEST_FAILED has no case in the handler, so that message only gets the shared reset of the
     * dialog and isLoading.
     */
    private static final int REQUEST_FAILED = -1;
    private static final int GET_HISTORY_FAILED = -2;
    private static final int TIME_OUT = -200;
    private boolean isLoading = false;
    /**
     * Holds the records from the latest successful response. It stays null until a success
     * arrives, and it is what the adapter receives on GET_DATA_SUCCESS.
     */
    private ArrayList<RechargeInfoHistory.Model> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_recharge_history_layout);

        setupViews();
        startQuery();
    }

    private void setupViews() {

        ((TextView) findViewById(R.id.main_head_title)).setText(this.getString(R.string.recharge_history));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.mr_history_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setAllowFooter(false);

        listView = (ListView) findViewById(R.id.mr_history_list);
        // Because setupViews runs before startQuery, data is still null when the adapter is built.
        // Rows appear only after setHistroyList is called from the handler.
        adapter = new MRHistoryAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching a list with no rows retries the query, and the isLoading guard in
                // startQuery stops repeated touches from stacking requests. Returning false leaves
                // the touch for the ListView to handle as usual.
                if (adapter.getCount() == 0) {
                    startQuery();
                }
                return false;
            }
        });
    }


    private void startQuery() {
        // isLoading keeps onCreate, touch and pull-to-refresh from starting overlapping requests.
        // The handler clears it, as do the init, bind and network checks below.
        if (false == isLoading) {
            isLoading = true;
            if (Tools.isNetAvail(this)) {
                if (AppContext.isDeviceIsBind()) {
                    if (AppContext.isInitSuccess()) {
                        // The dialog opened here is closed either by the handler or by the
                        // empty-code branch in historyQuiry.
                        Tools.showDialog(this);
                        historyQuiry(AppContext.getTerminalCode());
                    } else {
                        isLoading = false;
                        Tools.showToast(this, getString(R.string.init_device_tips));
                    }

                } else {
                    isLoading = false;
                    Tools.showToast(this, getString(R.string.bind_one_device_tip));
                }

            } else {
                isLoading = false;
                Tools.toastNoNetWork(this);
            }
        }


    }


    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each message closes the dialog and clears isLoading before the switch, so any
            // outcome lets startQuery run again, including codes with no case.
            Tools.closeDialog();
            isLoading = false;
            switch (msg.what) {

                case TIME_OUT:
                    // The timeout message is formatted with the network error string as its
                    // argument.
                    Tools.showToast(MRHistory.this,MRHistory.this.getString(R.string.error_operator_timeout, MRHistory.this.getString(R.string.error_net)));
                    break;

                case GET_DATA_SUCCESS:
                    adapter.setHistroyList(data);
                    adapter.notifyDataSetChanged();
                    break;

                case GET_HISTORY_FAILED:
                    Tools.showToast(MRHistory.this, getString(R.string.error_final_server));
                    mPullToRefreshView.onFooterRefreshComplete();
                    break;
            }
        }

    };



    /**
     * 查询
     */
    public void historyQuiry(String posCati) {
        String url= "https://api.example/mes/recharge/order";

        // With an empty terminal code no request is sent and no handler message follows. This
        // branch must therefore undo what startQuery set up itself: close the dialog and clear
        // isLoading.
        if(TextUtils.isEmpty(posCati)){
            Tools.closeDialog();
            isLoading = false;
            Tools.showToast(this,"获取数据失败");
            return;
        }
        AppLog.i("posCati======>"+posCati);
        OkHttpUtils
                .post()
                .url(url)
                .addParams("posCati", posCati)
                .build()
                .execute(new GenericsCallback<RechargeInfoHistory>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A timeout and other errors get different toasts, but a MacCheckException
                        // posts a message that shows no toast.
                        if (e instanceof TimeOutException) {
                            handler.sendEmptyMessage(TIME_OUT);
                        } else if (!(e instanceof MacCheckException)) {
                            handler.sendEmptyMessage(GET_HISTORY_FAILED);
                        } else {
                            handler.sendEmptyMessage(REQUEST_FAILED);
                        }
                        System.out.println(e.toString());
                    }
                    @Override
                    public void onResponse(RechargeInfoHistory response, int id) {
                        // A response counts as success only when errCode and errMsg are both empty
                        // and success, once trimmed, equals "true". For example, " true " passes,
                        // but "TRUE" fails because equals is case-sensitive. Such a failure sends
                        // GET_HISTORY_FAILED.
                        if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                            if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
                                data = response.data;
                                handler.sendEmptyMessage(GET_DATA_SUCCESS);

                            } else {
                                AppLog.e("StateInfo,failed:");
                                handler.sendEmptyMessage(GET_HISTORY_FAILED);
                            }
                        } else {
                            // When the server reports an error, its errMsg is shown if present,
                            // and otherwise a generic text is used.
                            String msg = "系统异常!";
                            if (!TextUtils.isEmpty(response.errMsg)) {
                                msg = response.errMsg;
                            }
                            Toast.makeText(MRHistory.this, msg, Toast.LENGTH_LONG).show();
                            // The toast has already been shown directly, so REQUEST_FAILED here
                            // only triggers the handler's reset.
                            handler.sendEmptyMessage(REQUEST_FAILED);
                        }
                    }
                });
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        startQuery();
        // The header is completed after a fixed 1000 ms, whether or not the query has finished.
        // The refresh indicator does not wait for the request.
        mPullToRefreshView.postDelayed(new Runnable() {
            public void run() {
                // The first call passes a label built from refresh_at and the current local time.
                // The no-argument call follows it.
                mPullToRefreshView.onHeaderRefreshComplete(String.format(MRHistory.this.getString(R.string.refresh_at), new Date().toLocaleString()));
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button in the header closes this screen. Any other click falls to the
            // default case and is ignored.
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }
}
