/*
 * Displays one message-center group as a list paged 20 rows at a time. Each query asks the server
 * for messages from the highest id already stored locally, sorts the returned batch by id, adds it
 * to the local database under the "licai" key, and then reloads the whole table for display.
 * Resume and pull-to-refresh both run queryLiCaiData, while load-more only slices further pages
 * out of the cached licaiData without a network call. The header's right button opens a
 * confirmation dialog; on server success it empties the list, the cache and the table together. A
 * readGroup request for the same group is sent on creation and again on every stop.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.MsgCenterLiCaiAdapter;
import com.lansavex.bramelin.mobile.db.DBManager;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.U;
import com.lansavex.bramelin.mobile.widget.AutoRefreshListView;
import com.lansavex.bramelin.mobile.widget.MsgCenterDialog;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterLCXMSBean;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * 消息中心-理财消示
 */
public class UIMsgCenterLiCai extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
    private AutoRefreshListView lv_licai; //listview
    /**
     * Reusable buffer that processSort clears and refills on every call and then returns, so every
     * list processSort hands back is this same object.
     */
    private List<MsgCenterListVO> msgCenterListVO; //接口返回的数据
    /**
     * The rows the adapter actually shows: a prefix of licaiData that processFirstPage rebuilds
     * and onLoadMore extends.
     */
    private List<MsgCenterListVO> msgCenterListPage; //分页显示的数据
    private MsgCenterLiCaiAdapter msgCenterLiCaiAdapter; //adapter
    /**
     * Count of 20-row pages already copied into msgCenterListPage. processFirstPage sets it to 1
     * when rows exist, each load-more that adds rows raises it by 1, and clearing resets it to 0.
     */
    private int page; //当前page数
    /**
     * Read again from the launching intent on every resume; both the header back button and the
     * back key branch on it.
     */
    private boolean isNotification; //通知
    /**
     * Full table contents as last read by processFirstPage. It stays null until that first read
     * and becomes an empty list after a successful clear.
     */
    private List<MsgCenterListVO> licaiData; //理财数据
    private DBManager db; //数据库操作类
    /**
     * A new instance is created on each clear tap; the button listeners reach it through this
     * field when they are clicked.
     */
    private MsgCenterDialog dialog; //dialog
    private LinearLayout ll_msg_empty; //空消息页面
    private TextView tv_empty_text; //空消息提示

    public UIMsgCenterLiCai() {
        msgCenterListVO = new ArrayList<MsgCenterListVO>();
        msgCenterListPage = new ArrayList<MsgCenterListVO>();
        page = 0;
        dialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_msg_center_li_cai);
        // The database helper must exist before any query or insert below runs; it is closed in
        // onDestroy.
        db = new DBManager(this);
        initView();
        readLiCai(); // 置理财消息已读
        deleteOneMouthAgoData(); // 删除一个月前的数据
    }

    @Override
    protected void onResume() {
        //判断是否是推送跳转
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        // Runs on every resume, not only the first, so coming back to the screen fetches anything
        // newer and rebuilds the list. The 0 passed here is replaced inside by the stored maximum
        // id, and refresh=false sends the answer through processLiCaiData.
        queryLiCaiData(false, 0); // 查询理财数据
        super.onResume();
    }

    /**
     * 初始化view
     */
    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_lcxms); //标题
        findViewById(R.id.main_head_back).setOnClickListener(this); //返回按钮
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE); //显示返回按钮
        ((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear)); //设置右侧菜单功能
        ((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE); //显示右侧菜单
        ((TextView) findViewById(R.id.main_head_right_text)).setOnClickListener(this); //点击事件
        ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty); //空消息页面
        tv_empty_text = (TextView) findViewById(R.id.tv_empty_text); //空消息提示
        lv_licai = (AutoRefreshListView) findViewById(R.id.lv_licai); //下拉listview
        lv_licai.enablePullLoad(true); //开启上拉加载功能
        lv_licai.setAutoListListener(UIMsgCenterLiCai.this); //上拉加载监听器
        // The hard-coded 20 in onLoadMore and processFirstPage has to match this page size;
        // changing one without the others misaligns the slices.
        lv_licai.setPageSize(20); //设置分页大小
        lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString()); //刷新时间
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_head_back: //返回按钮
                if (isNotification) {
                    // 代表从通知栏进入此界面，需跳转至主界面
                    Intent i = new Intent(UIMsgCenterLiCai.this, MeUINavi.class);
                    startActivity(i);
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.main_head_right_text: //清空数据
                processClear();
                break;
            default:
                break;
        }
    }

    /**
     * 清空数据
     */
    private void processClear() {
        // The callback is handed to MsgCenterDialog before the dialog is built. Its button
        // listeners read the dialog field only at click time, by which point the field holds the
        // instance created below.
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView tv_content, TextView tv_left,
                                          final TextView tv_right) {
                tv_content.setText(getString(R.string.msg_center_tip_clear_content));
                tv_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                tv_right.setText(getString(R.string.msg_center_clear));
                tv_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The confirmation dialog is dismissed first; clearGroupData then opens
                        // its own progress dialog.
                        dialog.dismiss();
                        clearGroupData();
                    }
                });
            }
        });
        dialog = new MsgCenterDialog(UIMsgCenterLiCai.this, R.style.my_dialog);
        dialog.show();
    }

    @Override
    public void onRefresh() {
        // With refresh=true, a non-empty successful batch is stored and page one is rebuilt, and
        // every path stops the refresh indicator.
        queryLiCaiData(true, 0); //当前为0
    }

    @Override
    public void onLoadMore() {
        // Example with 45 cached rows after the first page (page 1). The first load adds indices
        // 20–39, calls dataComplete(20) and sets page to 2. The next adds 40–44, calls
        // dataComplete(5) and sets page to 3. After that 45 > 60 fails, so dataComplete(45) runs
        // and nothing is added. A null cache counts as size 0.
        int size = licaiData == null ? 0 : licaiData.size();
        if (size > page * 20) {
            if (size > (page + 1) * 20) {
                for (int i = page * 20; i < page * 20 + 20; i++) {
                    MeA.i("page licai index" + i);
                    msgCenterListPage.add(licaiData.get(i));
                }
                dataComplete(20);
            } else {
                for (int j = page * 20; j < size; j++) {
                    MeA.i("page licai index" + j);
                    msgCenterListPage.add(licaiData.get(j));
                }
                dataComplete(size - page * 20);
            }
            // The adapter wraps msgCenterListPage itself, so it has to be told after rows are
            // appended to that list.
            msgCenterLiCaiAdapter.notifyDataSetChanged();
            page++;
        } else {
            dataComplete(size);
        }
        lv_licai.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        // The toast and the stop call run on every path, including the one that added no rows.
        MeTools.showToast(UIMsgCenterLiCai.this, "加载成功");
    }

    /**
     * 上下拉加载加载完成
     *
     * @param msgCenterPageSize
     */
    public void dataComplete(int msgCenterPageSize) {
        // Hands the list view the count of rows just added. When that count equals the whole cache
        // size, 5 is passed instead. Examples: 12 cached rows on the first page gives 12 == 12, so
        // 5; 25 rows gives 20 != 25, so 20. Nothing happens while licaiData is still null.
        if (msgCenterListPage != null && licaiData != null) {
            if (msgCenterPageSize == licaiData.size()) {
                lv_licai.setResultSize(5); //表示数据已加载完成
            } else {
                lv_licai.setResultSize(msgCenterPageSize);
            }
        }
    }

    /**
     * 获取消息中心理财详情数据
     */
    private void queryLiCaiData(final boolean refresh, int maxId) {
        if (!MeTools.isNetAvail(UIMsgCenterLiCai.this)) {
            MeTools.toastNoNetWork(UIMsgCenterLiCai.this);
            if (refresh) {
                lv_licai.stopRefresh();
            }
        } else {
            try {
                // The server is asked only for messages from the largest locally stored id. An
                // empty table gives 0; if the lookup throws, maxId keeps the caller's argument.
                List<MsgCenterListVO> queryMaxId = db.queryMaxOrMinById("licai");
                if (queryMaxId != null && queryMaxId.size() > 0) {
                    MeA.i("query max id" + queryMaxId.get(0).id);
                    maxId = queryMaxId.get(0).id;
                } else {
                    maxId = 0;
                }
            } catch (Exception e) {
                MeA.e("query licai data exception" + e);
            }

            // On every early exit of a refresh-triggered query the pull indicator is stopped, just
            // as in the network callbacks.
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                MeTools.showToast(UIMsgCenterLiCai.this, "用户编号为空");
                if (refresh) {
                    lv_licai.stopRefresh();
                }
            } else {
                MeA.i("CustomerNo" + AppContext.getCustomerNo());
                try {
                    // The progress dialog opened here is closed in onError, in onResponse and in
                    // the catch below.
                    MeTools.showDialog(UIMsgCenterLiCai.this);
                    String url = "https://v.paysvc.example/customerapp/mc/queryMsgs";
                    OkHttpUtils
                            .get()
                            .url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LC_XMS"
                                    + "&begin_msg_id=" + String.valueOf(maxId) + "&loginKey=" + AppContext.getLoginKey()).build().execute(new GenericsCallback<MsgCenterLCXMSBean>(new JsonGenericsSerializator()) {

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeTools.closeDialog(); //关闭进度条
                            if (refresh) {
                                lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                                lv_licai.stopRefresh();
                            }
                            MeTools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeA.e("msg center query licai data fail:", e);
                            }
                        }

                        @Override
                        public void onResponse(MsgCenterLCXMSBean response, int id) {
                            MeTools.closeDialog(); //关闭进度条
                            // Refresh path: only a "0000" code with a non-empty batch changes the
                            // list. An empty successful batch leaves the shown rows untouched but
                            // still toasts success. A null or code-less response shows no toast,
                            // though the indicator is still stopped.
                            if (refresh) {
                                if (response != null && !TextUtils.isEmpty(response.code)) {
                                    if (TextUtils.equals(response.code, "0000")) {
                                        if (response.content != null && response.content.size() > 0) {
                                            // This local shadows the field, but it holds the very
                                            // same list object, because processSort fills and
                                            // returns the field.
                                            List<MsgCenterListVO> msgCenterListVO = processSort(response); //排序
                                            try {
                                                // The insert and the rebuild share one try block, so
                                                // if the insert throws the list is not rebuilt here.
                                                // processLiCaiData keeps them in separate blocks.
                                                db.add(msgCenterListVO, "licai"); //添加到数据库
                                                processFirstPage(); //分页显示处理
                                            } catch (Exception e) {
                                                MeA.e("refresh data add db fail" + e);
                                            }
                                        }
                                        MeTools.showToast(UIMsgCenterLiCai.this, "刷新成功");
                                    } else {
                                        if (!TextUtils.isEmpty(response.msg)) {
                                            MeTools.showToast(UIMsgCenterLiCai.this, response.msg);
                                        } else {
                                            MeTools.showToast(UIMsgCenterLiCai.this, "系统异常");
                                        }
                                    }
                                }
                                lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                                lv_licai.stopRefresh();
                            } else {
                                // Resume path: a success code goes to processLiCaiData, which
                                // rebuilds the list even when the batch is empty. Any other code
                                // toasts the server message or a generic error.
                                if (response != null && !TextUtils.isEmpty(response.code)) {
                                    if (TextUtils.equals(response.code, "0000")) {
                                        MeA.i("msg center query licai data success");
                                        processLiCaiData(response); //数据处理
                                    } else {
                                        if (!TextUtils.isEmpty(response.msg)) {
                                            MeTools.showToast(UIMsgCenterLiCai.this, response.msg);
                                        } else {
                                            MeTools.showToast(UIMsgCenterLiCai.this, "系统异常");
                                        }
                                        MeA.e("msg center query licai data fail");
                                    }
                                } else {
                                    // Reached when the response is null or carries an empty code.
                                    MeTools.showToast(UIMsgCenterLiCai.this, "查询数据失败");
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    MeTools.closeDialog(); //关闭进度条
                    if (refresh) {
                        lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                        lv_licai.stopRefresh();
                        MeTools.showToast(UIMsgCenterLiCai.this, "系统异常");
                    }
                    MeA.e("msg center query licai data exception" + e);
                }
            }
        }
    }

    /**
     * 处理理财消息中心详情的数据
     *
     * @param response
     */
    protected void processLiCaiData(MsgCenterLCXMSBean response) {
        // The list is rebuilt from the table even when the server sent nothing new, so rows stored
        // earlier still appear on resume. A failed insert is logged and the rebuild still runs.
        List<MsgCenterListVO> msgCenterListVO = null;
        if (response.content != null && response.content.size() > 0) {
            msgCenterListVO = processSort(response); //排序
            try {
                db.add(msgCenterListVO, "licai"); //添加到数据库
            } catch (Exception e) {
                MeA.e("store licai data to db fail");
            }
            try {
                processFirstPage(); //分页显示处理
            } catch (Exception e) {
                MeA.e("query licai data fail");
            }
        } else {
            try {
                processFirstPage(); //分页显示处理
            } catch (Exception e) {
                MeA.e("query licai db fail" + e);
            }
        }
    }

    /**
     * 分页处理理财消息中心详情
     */
    private void processFirstPage() {
        // Reloads the entire table rather than appending the new batch, so the shown list reflects
        // everything stored. Example: 45 rows shows indices 0–19 and calls dataComplete(20); 12
        // rows shows all 12 and calls dataComplete(12). In both cases page becomes 1.
        licaiData = db.query("licai"); //查询理财详情数据
        msgCenterListPage.clear(); //清除
        if (licaiData != null && licaiData.size() > 0) {
            MeA.i("li cai data size" + licaiData.size());
            ll_msg_empty.setVisibility(View.GONE);
            // Shows the clear button again if showEmptyData hid it earlier.
            findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
            page = 1;
            if (licaiData.size() <= 20) {
                msgCenterListPage.addAll(licaiData);
                dataComplete(licaiData.size()); //表示数据已加载完成
            } else {
                for (int i = 0; i < 20; i++) {
                    msgCenterListPage.add(licaiData.get(i));
                }
                dataComplete(20);
            }
        } else {
            showEmptyData();
        }
        // A fresh adapter replaces the previous one on each call, even for an empty table.
        // onLoadMore then notifies whichever adapter this call created.
        msgCenterLiCaiAdapter = new MsgCenterLiCaiAdapter(UIMsgCenterLiCai.this, msgCenterListPage);
        lv_licai.setAdapter(msgCenterLiCaiAdapter);
    }

    /**
     * 排序
     *
     * @param response
     * @return
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
        // Clearing first drops the previous result. If content is null, or the sort throws, the
        // catch logs it and the returned list is left empty, because addAll is never reached.
        msgCenterListVO.clear();
        try {
            // A single element is copied without sorting. The sort itself reorders
            // response.content in place before the copy.
            if (response.content.size() > 1) {
                List<MsgCenterListVO> msgCenterGroupResponseData = response.content;
                Collections.sort(msgCenterGroupResponseData, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO o1, MsgCenterListVO o2) {
                        // Ascending by id, for example ids 7, 3, 5 become 3, 5, 7. A null id on
                        // the left-hand element throws, and the catch below handles it.
                        return o1.id.compareTo(o2.id);
                    }
                });
                msgCenterListVO.addAll(msgCenterGroupResponseData);
            } else {
                msgCenterListVO.add(response.content.get(0));
            }
        } catch (Exception e) {
            MeA.e("licai sort error" + e);
        }
        return msgCenterListVO;
    }

    /**
     * 进入 理财信息 页面后调一次置所有理财信息已读接口
     */
    private void readLiCai() {
        // Fire-and-forget request: it shows no progress dialog and never touches the list or the
        // database. Failures only toast or log.
        if (!MeTools.isNetAvail(UIMsgCenterLiCai.this)) {
            MeTools.toastNoNetWork(UIMsgCenterLiCai.this);
        } else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(UIMsgCenterLiCai.this, "用户编号为空");
        } else {
            MeA.i("CustomerNo" + AppContext.getCustomerNo());
            try {
                String url = "https://v.paysvc.example/customerapp/mc/readGroup";
                OkHttpUtils
                        .get()
                        .url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LC_XMS"
                                + "&loginKey=" + AppContext.getLoginKey()).build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MeTools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeA.e("msg center read licai failed:", e);
                        }
                    }

                    @Override
                    public void onResponse(MsgCenterGroupUnreadBean response, int id) {
                        if (response != null && !TextUtils.isEmpty(response.code)) {
                            if (TextUtils.equals(response.code, "0000")) {
                                MeA.i("msg center read licai success"); //理财消息置已读成功
                            } else {
                                if (!TextUtils.isEmpty(response.msg)) {
                                    MeA.e("msg center read licai fail" + response.msg);
                                } else {
                                    MeA.e("msg center read licai fail");
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                MeA.e("msg center read licai exception" + e);
            }
        }
    }

    /**
     * 删除一个月前的数据
     */
    private void deleteOneMouthAgoData() {
        // A failure is only logged, so onCreate goes on regardless.
        try {
            U.deleteOneMouthAgoData(db, "licai");
        } catch (Exception e) {
            MeA.e("delete licai one mouth ago data fail" + e);
        }
    }

    /**
     * 清除消息中心理财详情数据--接口
     */
    private void clearGroupData() {
        //判断客户端网络
        if (!MeTools.isNetAvail(UIMsgCenterLiCai.this)) {
            MeTools.toastNoNetWork(UIMsgCenterLiCai.this);
        } else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(UIMsgCenterLiCai.this, "用户编号为空");
        } else {
            MeA.i("CustomerNo" + AppContext.getCustomerNo());
            try {
                // Paired with closeDialog in both callbacks and in the catch below.
                MeTools.showDialog(UIMsgCenterLiCai.this);
                String url = "https://v.paysvc.example/customerapp/mc/emptyMsgs";
                OkHttpUtils
                        .get()
                        .url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LC_XMS"
                                + "&loginKey=" + AppContext.getLoginKey()).build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MeTools.closeDialog(); //关闭进度条
                        MeTools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeA.e("clear licai data fail:", e);
                        }
                    }

                    @Override
                    public void onResponse(MsgCenterGroupUnreadBean response, int id) {
                        MeTools.closeDialog(); //关闭进度条
                        if (response != null && !TextUtils.isEmpty(response.code)) {
                            // Local state is reset only after the server reports success.
                            // Otherwise the shown rows and the table stay as they were.
                            if (TextUtils.equals(response.code, "0000")) {
                                MeA.i("clear licai data success"); //清除理财消息中心成功
                                MeTools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.msg_center_clear_data_success));
                                // The adapter is still null if processFirstPage has never run, for
                                // example when this screen's first query has not answered yet.
                                if (msgCenterListPage != null && msgCenterLiCaiAdapter != null) {
                                    msgCenterListPage.clear();
                                    msgCenterLiCaiAdapter.notifyDataSetChanged();
                                }
                                // With an empty cache and page 0, a later load-more sees size 0,
                                // adds nothing and calls dataComplete(0), which equals the size.
                                licaiData = new ArrayList<MsgCenterListVO>();
                                page = 0;
                                try {
                                    clearDBDataByTable();
                                } catch (Exception e) {
                                    MeA.e("clear licai db data fail" + e);
                                }
                                // Hides the clear button until processFirstPage finds rows again.
                                showEmptyData();
                            } else {
                                if (!TextUtils.isEmpty(response.msg)) {
                                    MeTools.showToast(UIMsgCenterLiCai.this, response.msg);
                                } else {
                                    MeTools.showToast(UIMsgCenterLiCai.this, "系统异常");
                                }
                                MeA.e("clear licai data fail");
                            }
                        }
                    }
                });
            } catch (Exception e) {
                MeTools.closeDialog(); //关闭进度条
                MeA.e("clear licai data fail" + e);
            }
        }
    }

    /**
     * 清除数据库对应表的数据
     */
    protected void clearDBDataByTable() {
        try {
            // Exceptions are swallowed here, so the caller's own catch around this call gets
            // nothing to catch.
            db.clearDataByTable("licai");
        } catch (Exception e) {
            MeA.e("clear licai db data fail" + e);
        }
    }

    /**
     * 通知已删除所有数据，显示空消息提示；隐藏清除按钮
     */
    private void showEmptyData() {
        // The list view stays attached, and with it any adapter, so the empty panel is shown
        // alongside it.
        ll_msg_empty.setVisibility(View.VISIBLE);
        tv_empty_text.setText(getString(R.string.msg_center_empty));
        ((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.GONE); //隐藏右侧菜单
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys skip super and return true, which reports them as handled by this screen.
        boolean isKey = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (isNotification) { //从通知栏进入时后退，需跳转至主界面
                    Intent i = new Intent(UIMsgCenterLiCai.this, MeUINavi.class);
                    startActivity(i);
                    finish();
                } else {
                    finish();
                }
                break;
            default:
                isKey = super.onKeyDown(keyCode, event);
                break;
        }
        return isKey;
    }

    @Override
    protected void onStop() {
        // Sent on every stop, including when the screen is left via back, so the group is reported
        // read again on leaving.
        readLiCai(); // 置理财消息已读
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is closed once the activity is destroyed; db is null only if onCreate never
        // reached its creation.
        if (db != null) {
            db.closeDB();
        }
    }
}
