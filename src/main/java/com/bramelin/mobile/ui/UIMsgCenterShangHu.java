/*
 * An Activity that lists the messages of the TRADE_CALL group from a message-center HTTP service.
 * It keeps them in a local "shanghu" table through DBManager and shows them 20 at a time in an
 * AutoRefreshListView. On each resume, queryShangHuData asks the server only for messages after
 * the highest stored id, then sorts and stores what comes back. processFirstPage then reloads the
 * whole table into shanghuData and builds the first page; onLoadMore appends later pages from that
 * in-memory snapshot, and pull-to-refresh repeats the server query. The header clear action
 * confirms in a MsgCenterDialog, then empties the group on the server and in the local table; the
 * group is also reported read on create and on stop.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.MsgCenterShangHuAdapter;
import com.bramelin.mobile.db.DBManager;
import com.bramelin.mobile.utils.DataCleaner;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.widget.AutoRefreshListView;
import com.bramelin.mobile.widget.MsgCenterDialog;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.bramelin.okhttp.responseBean.MsgCenterLCXMSBean;
import com.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * Acts as its own header click listener and as the list's refresh and load-more listener, so all
 * list callbacks land in onRefresh and onLoadMore below.
 */
public class UIMsgCenterShangHu extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

    private AutoRefreshListView lv_shanghu;
    private MsgCenterShangHuAdapter msgCenterShangHuAdapter;
    /**
     * Reusable buffer filled by processSort and returned to its callers; each call clears it, so a
     * returned list is only valid until the next sort.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
    /**
     * The list handed to the adapter; it holds pages 1..page of shanghuData in order and grows as
     * onLoadMore appends up to 20 rows at a time.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();
    private DBManager db;
    /**
     * Number of 20-row pages already copied into msgCenterListPage; 0 before any data, set to 1 by
     * processFirstPage and back to 0 after a clear.
     */
    private int page = 0;
    private LinearLayout ll_msg_empty;
    private TextView tv_empty_text;
    /**
     * Read from the launching Intent on every resume; when true, leaving the screen starts UINavi
     * before finishing.
     */
    private boolean isNotification;
    /**
     * Full snapshot of the local table taken by processFirstPage; paging reads only from it, so
     * rows stored later are not seen until the next processFirstPage.
     */
    private List<MsgCenterListVO> shanghuData;
    private MsgCenterDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_center_shang_hu);
        // Opened here and closed in onDestroy; every query and write in this Activity goes through
        // this one instance.
        db = new DBManager(this);

        initView();
        // Tells the server the group has been read; the result is only logged, so a failure does
        // not block the list from loading.
        readShangHu();
        deleteOneMouthAgoData();
    }

    @Override
    protected void onResume() {
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        // Runs the non-refresh query, whose success path ends in processFirstPage, so the list is
        // rebuilt from the table each time the screen returns to the foreground.
        queryShangHuData(false, 0);
        super.onResume();
    }

    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_shjytx);// 设置头部标题

        findViewById(R.id.main_head_back).setOnClickListener(this);// 头部返回按钮
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
        ((TextView) findViewById(R.id.main_head_right_text)).setTextColor(this.getResources().getColor(
                R.color._333333));
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);

        lv_shanghu = (AutoRefreshListView) findViewById(R.id.lv_shanghu);

        ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
        tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);

        // The page size of 20 here matches the literal 20 used by onLoadMore and processFirstPage;
        // they have to change together.
        lv_shanghu.enablePullLoad(true);
        lv_shanghu.setPageSize(20);
        lv_shanghu.setAutoListListener(this);
        // The time is taken from the local clock in toLocaleString form, and is set the same way
        // after each refresh or load-more.
        lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // When opened from a notification, the navigation screen is started first instead
                // of only finishing.
                if (isNotification) {
                    Intent i = new Intent(UIMsgCenterShangHu.this, UINavi.class);
                    startActivity(i);
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.main_head_right_text:
                processClear();
                break;
            default:
                break;
        }
    }

    private void processClear() {
        // The callback is registered before the dialog is constructed; its click handlers read the
        // dialog field, which is assigned right after, so by the time a button is tapped the field
        // points at this dialog.
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView tv_content, TextView tv_left, TextView tv_right) {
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
                        // Confirm closes the dialog and starts the server-side clear; the local
                        // list and table are only emptied once the server answers with code 0000.
                        dialog.dismiss();
                        clearGroupData();
                    }
                });
            }
        });
        dialog = new MsgCenterDialog(this, R.style.my_dialog);
        dialog.show();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh runs the same query with refresh set, so the list's refresh header gets
        // stopped in each answer path.
        queryShangHuData(true, 0);
    }

    @Override
    public void onLoadMore() {
        // Pages are cut from the snapshot in memory; no server or database call happens on
        // load-more.
        int size = shanghuData != null ? shanghuData.size() : 0;
        // Example with 45 stored rows: after processFirstPage page is 1. The first load-more sees
        // 45 > 40, copies indices 20..39 and reports 20. The next copies 40..44 and reports 5.
        // After that 45 > 60 fails and dataComplete(45) is called, which reports 5 because it
        // equals the total.
        if (size > page * 20) {
            if (size > (page + 1) * 20) {
                for (int i = page * 20; i < page * 20 + 20; i++) {
                    LefuLogger.info("page shanghu index" + i);
                    msgCenterListPage.add(shanghuData.get(i));
                }
                dataComplete(20);
            } else {
                for (int j = page * 20; j < size; j++) {
                    LefuLogger.info("page shanghu index" + j);
                    msgCenterListPage.add(shanghuData.get(j));
                }
                dataComplete(size - page * 20);
            }
            if (msgCenterShangHuAdapter != null) {
                msgCenterShangHuAdapter.notifyDataSetChanged();
            }
            // Only advanced when rows were added, so repeated load-more at the end keeps page
            // where it is.
            page++;// 页码递增
        } else {
            dataComplete(size);
        }
        // 结束加载更多
        lv_shanghu.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        // Shown after every load-more, including when no rows were left to add.
        Tools.showToast(this, "加载成功");
    }

    /**
     * Passes the number of rows just added as the list's result size. When that number equals the
     * total row count, the list is told 5 instead, which is below the page size of 20. That
     * happens for a first page of up to 20 rows and for every call once all rows are shown.
     * Nothing is reported while shanghuData is still null.
     */
    public void dataComplete(int msgCenterPageSize) {
        if (msgCenterListPage != null && shanghuData != null) {
            if (msgCenterPageSize == shanghuData.size()) {
                lv_shanghu.setResultSize(5);
            } else {
                // 设置加载结果数量
                lv_shanghu.setResultSize(msgCenterPageSize);
            }
        }
    }

    /**
     * Fetches messages newer than what the table holds and stores them. The beginMsgId argument is
     * replaced by the id read from the table before use, and is only sent as passed if that lookup
     * throws. Returns early, stopping the refresh header when refreshing, if there is no network
     * or no customer number.
     */
    private void queryShangHuData(final boolean refresh, int beginMsgId) {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            if (refresh) {
                lv_shanghu.stopRefresh();
            }
            return;
        }
        // 查询数据库中最大id
        try {
            List<MsgCenterListVO> queryMaxId = db.queryMaxOrMinById("shanghu");
            // The first returned row's id becomes the starting point; with an empty table 0 is
            // sent.
            if (queryMaxId != null && queryMaxId.size() > 0) {
                LefuLogger.info("query max id" + queryMaxId.get(0).id);
                beginMsgId = queryMaxId.get(0).id;
            } else {
                beginMsgId = 0;
            }
        } catch (Exception e) {
            LefuLogger.error("query shanghu data exception" + e);
        }

        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showToast(this, "用户编号为空");
            if (refresh) {
                lv_shanghu.stopRefresh();
            }
            return;
        } else {
            LefuLogger.info("CustomerNo" + AppContext.getCustomerNo());
        }
        try {
            Tools.showDialog(this);
            String url = "https://v.msgcenter.example/customerapp/mc/queryMsgs";
            OkHttpUtils.get()
                    .url(url + "?user_no=" + AppContext.getCustomerNo()
                            + "&app=LFT&msg_group=TRADE_CALL&begin_msg_id=" + beginMsgId + "&loginKey="
                            + AppContext.getLoginKey())
                    .build()
                    .execute(new GenericsCallback<MsgCenterLCXMSBean>(new JsonGenericsSerializator()) {
                        // Closes the loading dialog and, when refreshing, stops the header; stored
                        // rows and the current list are left unchanged.
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Tools.closeDialog();
                            if (refresh) {
                                lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                                lv_shanghu.stopRefresh();
                            }
                            Tools.showToast(UIMsgCenterShangHu.this,
                                    UIMsgCenterShangHu.this.getResources().getString(R.string.error_final_server));
                            if (!TextUtils.isEmpty(e.toString()))
                                LefuLogger.error("msg center query shanghu data failed:", e);
                        }

                        @Override
                        public void onResponse(MsgCenterLCXMSBean response, int id) {
                            Tools.closeDialog();
                            // Refresh path: new rows are stored and the page rebuilt only when the
                            // server returned some; with none, the current list stays as it is and
                            // only the success toast is shown. A null response or empty code shows
                            // no message and just stops the header.
                            if (refresh) {// 刷新
                                if (response != null && !TextUtils.isEmpty(response.code)) {
                                    if (TextUtils.equals(response.code, "0000")) {// 查询成功
                                        if (response.content != null && response.content.size() > 0) {
                                            List<MsgCenterListVO> msgCenterListVO = processSort(response);
                                            // 增量数据放入数据库
                                            try {
                                                // The rows arrive here in ascending id order from
                                                // processSort, but processFirstPage re-reads the
                                                // table, so display order comes from db.query, not
                                                // from this list.
                                                db.add(msgCenterListVO, "shanghu");
                                                processFirstPage();
                                            } catch (Exception e) {
                                                LefuLogger.error("refresh data add db fail" + e);
                                            }
                                        }
                                        Tools.showToast(UIMsgCenterShangHu.this, "刷新成功");
                                    } else {// 查询失败
                                        if (!TextUtils.isEmpty(response.msg)) {
                                            Tools.showToast(UIMsgCenterShangHu.this, response.msg);
                                        } else {
                                            Tools.showToast(UIMsgCenterShangHu.this, "系统异常");
                                        }
                                    }
                                }
                                lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time)
                                        + new Date().toLocaleString());
                                lv_shanghu.stopRefresh();
                            } else {
                                // Initial path: on success processShangHuData runs even when
                                // content is null, so the list is still built from the table; a
                                // null response or empty code shows a generic failure toast
                                // instead.
                                if (response != null && !TextUtils.isEmpty(response.code)) {
                                    if (TextUtils.equals(response.code, "0000")) {// 查询成功
                                        LefuLogger.info("msg center query shanghu data success");
                                        if (response.content != null) {
                                            LefuLogger.info("shanghu response content" + response.content);
                                        } else {
                                            LefuLogger.info("shanghu data from server null");
                                        }
                                        // 服务器数据处理,首页展示数据处理
                                        processShangHuData(response);
                                    } else {
                                        if (!TextUtils.isEmpty(response.msg)) {
                                            Tools.showToast(UIMsgCenterShangHu.this, response.msg);
                                        } else {
                                            Tools.showToast(UIMsgCenterShangHu.this, "系统异常");
                                        }
                                        LefuLogger.error("msg center query shanghu data fail");
                                    }
                                } else {
                                    Tools.showToast(UIMsgCenterShangHu.this, "查询数据失败");
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // Reached when building or sending the request throws; the loading dialog shown above
            // is closed, and when refreshing the header is stopped and a toast shown.
            Tools.closeDialog();
            if (refresh) {
                lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                lv_shanghu.stopRefresh();
                Tools.showToast(this, "系统异常");
            }
            LefuLogger.error("msg center query shanghu data exception" + e);
        }
    }

    private void deleteOneMouthAgoData() {
        try {
            // Failures are only logged, so a cleanup problem does not stop the Activity from
            // opening.
            DataCleaner.deleteOneMouthAgoData(db, "shanghu");
        } catch (Exception e) {
            LefuLogger.error("delete shanghu one mouth ago data fail" + e);
        }
    }

    // 数据排序
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
        try {
            // Clearing first matters because the same list object is returned on every call and
            // may still be held by callers of an earlier call.
            msgCenterListVO.clear();
            // Callers only pass a response with at least one item; with exactly one the sort is
            // skipped and that item is copied as is.
            if (response.content.size() > 1) {
                // 消息按id排序
                List<MsgCenterListVO> msgCenterGroupResponseData = response.content;
                // Sorts response.content in place by id ascending, e.g. ids 7, 3, 5 become 3, 5,
                // 7. If comparing ids throws, the error is caught below and the cleared, empty
                // buffer is returned.
                Collections.sort(msgCenterGroupResponseData, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO lhs, MsgCenterListVO rhs) {
                        return lhs.id.compareTo(rhs.id);
                    }
                });
                msgCenterListVO.addAll(msgCenterGroupResponseData);
            } else {
                msgCenterListVO.add(response.content.get(0));
            }
        } catch (Exception e) {
            LefuLogger.error("shanghu sort error" + e);
        }
        return msgCenterListVO;
    }

    private void processFirstPage() {
        // Rebuilds from the whole table rather than from the server response, so both new and
        // earlier stored rows are shown and paging restarts from the first page.
        shanghuData = db.query("shanghu");
        msgCenterListPage.clear();
        if (shanghuData != null && shanghuData.size() > 0) {
            LefuLogger.info("shang hu data size" + shanghuData.size());
            // One page is now in msgCenterListPage, so the next onLoadMore starts at index 20.
            page = 1;
            ll_msg_empty.setVisibility(View.GONE);
            // Restores the clear action that showEmptyData hides.
            findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
            // Example: 12 rows are all copied and dataComplete(12) reports 5; 35 rows give indices
            // 0..19 and dataComplete(20).
            if (shanghuData.size() <= 20) {
                msgCenterListPage.addAll(shanghuData);
                dataComplete(shanghuData.size());
            } else {
                for (int i = 0; i < 20; i++) {
                    msgCenterListPage.add(shanghuData.get(i));
                }
                dataComplete(20);
            }
        } else {
            showEmptyData();
        }
        // A new adapter is built on every rebuild around the same msgCenterListPage object, which
        // onLoadMore later grows and notifies through this adapter.
        msgCenterShangHuAdapter = new MsgCenterShangHuAdapter(this, msgCenterListPage);
        lv_shanghu.setAdapter(msgCenterShangHuAdapter);// 添加适配器
    }

    /*************************** 服务器数据展示 ***********************************************/
    protected void processShangHuData(MsgCenterLCXMSBean response) {
        // 存入数据库
        if (response.content != null && response.content.size() > 0) {
            LefuLogger.info("query shanghu data msgCenterListVO");
            for (MsgCenterListVO vo : response.content) {
                LefuLogger.info("shanghu data" + vo.createTime);
            }
            // Sorting and storing come first so that processFirstPage, which reads only the table,
            // includes the new rows. A failed store is logged and the page is still rebuilt from
            // what the table already held.
            List<MsgCenterListVO> msgCenterListVO = processSort(response);// 数据排序
            try {// 数据放入数据库
                db.add(msgCenterListVO, "shanghu");
            } catch (Exception e) {
                LefuLogger.error("store shanghu data to db fail");
            }

            try {
                processFirstPage();
            } catch (Exception e) {
                LefuLogger.error("query shanghu data fail");
            }

        } else {
            try {
                // With nothing new from the server the page is still rebuilt, which shows the
                // stored rows or the empty view.
                processFirstPage();
            } catch (Exception e) {
                LefuLogger.error("query shanghu db fail" + e);
            }
        }
    }

    // 消息已读
    private void readShangHu() {
        // Reports the whole TRADE_CALL group as read, from onCreate and again from onStop. It
        // shows no loading dialog, and apart from the error toast its outcome is only logged.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }

        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showToast(this, "用户编号为空");
            return;
        } else {
            LefuLogger.info("CustomerNo" + AppContext.getCustomerNo());
        }
        try {
            String url = "https://v.msgcenter.example/customerapp/mc/readGroup";
            OkHttpUtils.get()
                    .url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=TRADE_CALL&loginKey="
                            + AppContext.getLoginKey())
                    .build()
                    .execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Tools.showToast(UIMsgCenterShangHu.this,
                                    UIMsgCenterShangHu.this.getResources().getString(R.string.error_final_server));
                            if (!TextUtils.isEmpty(e.toString()))
                                LefuLogger.error("msg center read shanghu,failed:", e);
                        }

                        @Override
                        public void onResponse(MsgCenterGroupUnreadBean response, int id) {
                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                if (TextUtils.equals(response.code, "0000")) {
                                    LefuLogger.info("msg center read shanghu success");
                                } else {
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        LefuLogger.error("msg center read shanghu fail" + response.msg);
                                    } else {
                                        LefuLogger.error("msg center read shanghu fail");
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            LefuLogger.error("msg center read shanghu exception" + e);
        }
    }

    private void clearGroupData() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            return;
        }

        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showToast(this, "用户编号为空");
            return;
        } else {
            LefuLogger.info("CustomerNo" + AppContext.getCustomerNo());
        }
        try {
            // The server group is emptied first; the in-memory list, the snapshot and the local
            // table are reset only in the success branch below.
            Tools.showDialog(this);
            String url = "https://v.msgcenter.example/customerapp/mc/emptyMsgs";
            OkHttpUtils.get()
                    .url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=TRADE_CALL&loginKey="
                            + AppContext.getLoginKey())
                    .build()
                    .execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Tools.closeDialog();
                            Tools.showToast(UIMsgCenterShangHu.this,
                                    UIMsgCenterShangHu.this.getResources().getString(R.string.error_final_server));
                            if (!TextUtils.isEmpty(e.toString()))
                                LefuLogger.error("clear shanghu data fail:", e);
                        }

                        @Override
                        public void onResponse(MsgCenterGroupUnreadBean response, int id) {
                            Tools.closeDialog();
                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                if (TextUtils.equals(response.code, "0000")) {
                                    LefuLogger.info("clear shanghu data success");
                                    Tools.showToast(
                                            UIMsgCenterShangHu.this,
                                            UIMsgCenterShangHu.this.getResources().getString(
                                                    R.string.msg_center_clear_data_success));
                                    // The adapter's list object is cleared in place rather than
                                    // replaced, so the adapter keeps pointing at it.
                                    if (msgCenterListPage != null) {
                                        msgCenterListPage.clear();
                                        if (msgCenterShangHuAdapter != null) {
                                            msgCenterShangHuAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    // An empty snapshot with page 0 makes a later load-more add
                                    // nothing, and dataComplete(0) then reports 5, since 0 equals
                                    // the empty size.
                                    shanghuData = new ArrayList<MsgCenterListVO>();
                                    page = 0;
                                    // 清除数据库数据
                                    try {
                                        clearDBDataByTable();
                                    } catch (Exception e) {
                                        LefuLogger.error("clear shanghu db data fail" + e);
                                    }
                                    showEmptyData();
                                } else {
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        Tools.showToast(UIMsgCenterShangHu.this, response.msg);
                                    } else {
                                        Tools.showToast(UIMsgCenterShangHu.this, "系统异常");
                                    }
                                    LefuLogger.error("clear shanghu data fail");
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            Tools.closeDialog();
            LefuLogger.error("clear shanghu data fail" + e);
        }
    }

    // 清除数据库数据
    protected void clearDBDataByTable() {
        try {
            // Any failure is logged and swallowed, so callers cannot tell whether the table was
            // emptied.
            db.clearDataByTable("shanghu");
        } catch (Exception e) {
            LefuLogger.error("clear shanghu db data fail" + e);
        }
    }

    /**
     * The clear action in the header is hidden once nothing is shown. It is made visible again
     * when processFirstPage finds stored rows.
     */
    private void showEmptyData() {
        ll_msg_empty.setVisibility(View.VISIBLE);
        tv_empty_text.setText(getString(R.string.msg_center_empty));
        findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Volume keys are consumed with nothing done, since ret stays true. Back follows the same
        // path as the header back button, and every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isNotification) {
                Intent i = new Intent(UIMsgCenterShangHu.this, UINavi.class);
                startActivity(i);
                finish();
            } else {
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onStop() {
        // The group is reported read each time the Activity stops, in addition to the call from
        // onCreate.
        readShangHu();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database opened in onCreate is closed here, after the framework's own teardown.
        db.closeDB();
    }
}
