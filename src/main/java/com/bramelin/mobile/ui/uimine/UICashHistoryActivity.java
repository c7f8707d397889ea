/*
 * Shows the user's withdrawal history as a paged list with pull-to-refresh and pull-up load-more.
 * Each request goes through mModel.loadCashHistoryData with the page number held in pageindex. The
 * shared callback mCashHistoryCall closes the loading dialog, ends any pull gesture, and posts an
 * EventBus Message coded 1500 (replace the list), 1600 (append a page) or -1500 (failure).
 * onMessage receives these only between onStart and onStop, changes orderRecordList in place and
 * refreshes the adapter. The IS_LOARMORE and IS_FLASH flags, set by the gesture handlers, decide
 * which code the callback posts.
 */
package com.bramelin.mobile.ui.uimine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.adapter.CashHistoryListAdapter;
import com.bramelin.mobile.adptr.ishua.TradeReSignElement;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.CashHistoryBean;
import com.bramelin.okhttp.responseBean.CashItemBean;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 提现记录列表
 */

public class UICashHistoryActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        StickyListHeadersListView.OnHeaderClickListener {
    private TextView mHeaderTitle; // app头部标题
    private ImageView mHeaderLeftBtn; // 左边返回按钮
    private TradeReSignElement mTradeReSign; // 重签数据
    private LinearLayout mEmpty;
    private StickyListHeadersListView mListView;
    CashHistoryListAdapter adapter;
    // 一条数据行
    private ArrayList<CashItemBean> orderRecordList = new ArrayList<CashItemBean>();

    PtrClassicFrameLayout mPtrFrame;
    private TextView mCashBtn;
    private TextView mCashMoney;
    private TextView mFailedReason;

    private String orderno;
    private String mProductType;
    private MobileExtraserverModel mModel;

    /**
     * Page number sent to the server. It starts at 0 but is set to 1 before any request, so pages
     * are counted from 1.
     */
    private int pageindex = 0;
    private String event_id = "cash_history_page";
    /**
     * Set by the pull gestures so the callback knows what kind of load is running: IS_LOARMORE
     * means append, IS_FLASH means replace. Both stay false for the first load from onResume, so
     * the callback then leaves mFrame alone, since only a gesture sets it.
     */
    private boolean IS_LOARMORE;
    private boolean IS_FLASH;
    /**
     * Frame of the pull gesture in progress; the callback calls refreshComplete on it to end the
     * pull animation.
     */
    private PtrFrameLayout mFrame;
    ArrayList<CashItemBean> newOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_manage);

        mModel = new MobileExtraserverModel(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
        // Without a network only a notice is shown; no request is sent and the list keeps what it
        // already had.
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else {
            // Only an empty list triggers a load, so coming back from the detail screen keeps the
            // pages already loaded instead of reloading page 1.
            if (orderRecordList.isEmpty()) {
                pageindex=1;
                Tools.showDialog(this);
                mModel.loadCashHistoryData(mCashHistoryCall, String.valueOf(pageindex));
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the activity unregisters in onStop, results posted while it is stopped never
        // reach onMessage.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    public void initViews() {

        mHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
        mHeaderTitle.setText("提现记录");
        mHeaderLeftBtn = (ImageView) findViewById(R.id.iv_header_left_btn);
        mCashMoney = (TextView) findViewById(R.id.tv_cash_money);
        mCashBtn = (TextView) findViewById(R.id.tv_cash_btn);
        mFailedReason = (TextView) findViewById(R.id.tv_tradeerr_reason);
        mEmpty = (LinearLayout) findViewById(R.id.ll_tradeinfo_empty);

        mCashBtn.setOnClickListener(this);

        mHeaderLeftBtn.setVisibility(View.VISIBLE);
        mHeaderLeftBtn.setOnClickListener(this);

        // 对列表的设置
        mListView = (StickyListHeadersListView) findViewById(R.id.trade_manage_list);
        mListView.setVerticalScrollBarEnabled(false);   //滚动时隐藏滑动块
        mListView.setHorizontalScrollBarEnabled(false);
        mListView.setScrollbarFadingEnabled(false);     //滚动时不淡入淡出
        mListView.setFastScrollEnabled(false);
        mListView.setOnItemClickListener(this);
        mListView.setOnHeaderClickListener(this);
        // orderRecordList is handed to the adapter here, and onMessage only ever modifies this
        // same object before it calls notifyDataSetChanged.
        adapter = new CashHistoryListAdapter(this, orderRecordList);
        mListView.setAdapter(adapter);


        // 下拉刷新，上拉加载
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_list_view);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public void onLoadMoreBegin(final PtrFrameLayout frame) {
                // The page number moves on before the request is sent; for example, it goes from 2
                // to 3 when two pages are already shown.
                pageindex++;
                mFrame = frame;
                IS_LOARMORE = true;
                IS_FLASH = false;
                // 网络请求
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs one second after the gesture. Without a customer number only a
                        // notice is shown and no request is made.
                        if (AppContext.getCustomerNo() != null) {
                            Tools.showDialog(UICashHistoryActivity.this);
                            mModel.loadCashHistoryData(mCashHistoryCall, String.valueOf(pageindex));
                        } else {
                            Tools.showNotify(UICashHistoryActivity.this, "用户编号为空");
                        }
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Refresh always starts again from page 1, and the response replaces the whole
                // list.
                pageindex = 1;
                mFrame = frame;
                IS_FLASH = true;
                IS_LOARMORE = false;
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppContext.getCustomerNo() != null) {
                            Tools.showDialog(UICashHistoryActivity.this);

                            mModel.loadCashHistoryData(mCashHistoryCall, String.valueOf(pageindex));
                        } else {
                            Tools.showNotify(UICashHistoryActivity.this, "用户编号为空");
                        }

                    }
                }, 1000);
            }
        });

        mPtrFrame.setLastUpdateTimeRelateObject(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_header_left_btn: // 返回按钮
                Tools.dataCount(this, event_id, "cash_history", "返回");
                finish();
                break;
        }
    }

    /**
     * 此列表点击只是为了查看详情，没有其他功能
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent tradeIntent = new Intent(this, UINewCashDetail.class);
        Bundle bundle = new Bundle();
        // position indexes orderRecordList directly. The whole CashItemBean goes to
        // UINewCashDetail as a Serializable extra under "cashBean".
        bundle.putSerializable("cashBean", orderRecordList.get(position));
        tradeIntent.putExtras(bundle);
        Tools.dataCount(this, event_id, "cash_history", "记录列表");
        startActivity(tradeIntent);
    }

    /**
     * 列表头部点击事件
     */
    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                              boolean currentlySticky) {

    }

    // 获取提现记录的回调方法
    private GenericsCallback2<CashHistoryBean> mCashHistoryCall = new GenericsCallback2<CashHistoryBean>(){
        @Override
        public void onResponse(CashHistoryBean response, int id) {
//                  删除加载对话框
            Tools.closeDialog();
            // Either flag means a pull animation is running on mFrame and must be ended. The first
            // load from onResume sets neither flag.
            if (IS_LOARMORE) {
                mFrame.refreshComplete();
            } else if (IS_FLASH) {
                mFrame.refreshComplete();
            }
            LefuLogger.e("获取信息返回---");
            // A null response or an empty success field posts nothing, so the list stays as it
            // was. A success value of "true" posts the data; any other value posts the server's
            // reason under -1500.
            if (response != null) {
                if (!TextUtils.isEmpty(response.success)) {
                    if (TextUtils.equals(response.success, "true")) {
                        LefuLogger.i(" success");
                        // 成功
                        if (IS_LOARMORE) {
                            LefuLogger.i("IS_LOARMORE");
                            // Load-more results go out as 1600 to be appended. Everything else,
                            // including the first load, goes out as 1500 to replace the list.
                            EventBus.getDefault().post(UIHelper.obtainMsg(1600, response.getData()));
                        } else {
                            LefuLogger.i("IS_REFERSH");
                            EventBus.getDefault().post(UIHelper.obtainMsg(1500, response.getData()));
                        }
                    } else {
                        LefuLogger.e("fail");
                        EventBus.getDefault().post(UIHelper.obtainMsg(-1500, response.reason));
                    }
                }
            }
        }
    };

    /**
     * ThreadMode.MAIN delivers on the main thread whatever thread posted, so the views and the
     * adapter can be changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(android.os.Message msg) {
        switch (msg.what) {
            // 提现记录下拉刷新处理
            case 1500:
                // A non-empty page replaces the list and shows it. An empty page hides the list
                // and shows the empty view with the "no records" text. A null obj changes nothing.
                if (msg.obj != null) {
                    newOrderList = (ArrayList<CashItemBean>) msg.obj;
                    if (newOrderList.size() > 0) {
                        mPtrFrame.setVisibility(View.VISIBLE);
                        mEmpty.setVisibility(View.GONE);
                        orderRecordList.clear();
                        orderRecordList.addAll(newOrderList);
                        adapter.notifyDataSetChanged();
                        LefuLogger.i("下拉刷新adapter刷新成功---orderno---" + orderno);
                    } else {
                        mPtrFrame.setVisibility(View.GONE);
                        mEmpty.setVisibility(View.VISIBLE);
                        mFailedReason.setText("暂无提现记录");
                    }
                }
                break;
            // 提现记录上拉加载处理
            case 1600:
                LefuLogger.i("下拉加载成功");
                if (msg.obj == null) {
                    break;
                }
                newOrderList = (ArrayList<CashItemBean>) msg.obj;
                LefuLogger.e("newOrderList--->" + newOrderList.size());
                // New rows go after the rows already shown.
                orderRecordList.addAll(newOrderList);

                adapter.notifyDataSetChanged();
                // Scrolls to the first new row. With 20 rows shown and 10 arriving, the size
                // becomes 30 and the selection 30 - 10 = 20.
                mListView.setSelection(orderRecordList.size() - newOrderList.size());
                LefuLogger.i("上拉加载adapter刷新成功---orderno---" + orderno);

                break;
            case -1500:
                LefuLogger.i("请求数据失败");
                // obj carries the server's reason string; when it is null the notice shows only
                // the generic text.
                String reason = (String) msg.obj;
                if(reason == null){
                    Tools.showNotify(UICashHistoryActivity.this,"网络请求错误，请稍后重试");
                }else{
                    Tools.showNotify(UICashHistoryActivity.this,"网络请求错误，请稍后重试:"+reason);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the page-tracking span that onPageStart opened in onResume.
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
