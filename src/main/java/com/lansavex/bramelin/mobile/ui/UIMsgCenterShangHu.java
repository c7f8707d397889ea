/*
 * Shows the messages of group TRADE_CALL as a paged list cached in the local "shanghu" table. Each
 * resume and each pull-to-refresh calls queryShangHuData, which asks the server only for messages
 * after an id taken from that table. New messages are sorted by id and stored, then
 * processFirstPage re-reads the whole table into shanghuData and shows its first 20 rows.
 * onLoadMore copies later 20-row pages from that same snapshot, counted by page. The header's
 * right text opens a confirmation dialog that empties the group on the server and then locally,
 * and isNotification decides whether leaving goes through MeUINavi.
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
import com.lansavex.bramelin.mobile.adptr.MsgCenterShangHuAdapter;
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
 * Serves as its own header click listener and as the list's refresh and load-more listener, so
 * every callback below reads and writes the same activity fields.
 */
public class UIMsgCenterShangHu extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

    private AutoRefreshListView lv_shanghu;
    private MsgCenterShangHuAdapter msgCenterShangHuAdapter;
    private LinearLayout ll_msg_empty;
    private TextView tv_empty_text;
    /**
     * Full snapshot of the local table from the latest processFirstPage; null until the first one
     * runs, and an empty list after a clear.
     */
    private List<MsgCenterListVO> shanghuData;
    /**
     * Buffer reused by processSort: it is cleared and refilled on each call and returned as the
     * result, so callers hold this same list object.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
    /**
     * Rows currently shown. Every adapter is built over this same list object, so onLoadMore and
     * clearGroupData change it in place and then notify the adapter.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();
    private DBManager db;
    /**
     * Number of 20-row pages already copied into msgCenterListPage: 0 before any load or after a
     * clear, set to 1 by processFirstPage, raised by onLoadMore.
     */
    private int page = 0;

    private MsgCenterDialog dialog;
    /**
     * Read on each resume from the launching intent; when true, leaving by the header back button
     * or the back key opens MeUINavi before finishing.
     */
    private boolean isNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_msg_center_shang_hu);
        // The database must exist before onResume queries it; it is closed in onDestroy.
        db = new DBManager(this);
        initView();
        readShangHu();
        // Failures of this cleanup are only logged, so the screen still opens.
        deleteOneMouthAgoData();
    }

    @Override
    protected void onResume() {
        // Defaults to false when the intent has no such extra.
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        // Non-refresh query: its success path goes through processShangHuData, which rebuilds the
        // first page even when the server returns no new messages.
        queryShangHuData(false,0);
        super.onResume();
    }

    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_shjytx);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
        ((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_right_text)).setOnClickListener(this);
        lv_shanghu = (AutoRefreshListView) findViewById(R.id.lv_shanghu);
        ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
        tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);

        lv_shanghu.enablePullLoad(true);
        // The paging code below hard-codes 20 rows per page, so this value and those constants
        // must be changed together.
        lv_shanghu.setPageSize(20);
        lv_shanghu.setAutoListListener(UIMsgCenterShangHu.this);
        lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // Same navigation as the back key in onKeyDown.
                if (isNotification) {
                    Intent i = new Intent(this, MeUINavi.class);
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
        // The listener is registered before the dialog is built. Its click handlers read the
        // dialog field only when clicked, and by then the field has been assigned below.
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView tv_content, TextView tv_left, TextView tv_right) {
                tv_content.setText(getString(R.string.msg_center_tip_clear_content));
                tv_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tv_right.setText(getString(R.string.msg_center_clear));
                tv_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The local data is cleared only after the server confirms, inside
                        // clearGroupData's response handler.
                        clearGroupData();
                    }
                });
            }
        });
        dialog = new MsgCenterDialog(UIMsgCenterShangHu.this, R.style.my_dialog);
        dialog.show();
    }

    @Override
    public void onRefresh() {
        queryShangHuData(true,0);
    }

    @Override
    public void onLoadMore() {
        // A null snapshot, before any load, counts as 0, so the else branch runs and dataComplete
        // does nothing.
        int size = shanghuData != null ? shanghuData.size() : 0;
        //判断总的数据量大于给定的页数(page*20)
        if (size > page * 20) {
            //判断size是否大于(page+1)*20
            if (size > (page + 1) * 20) {
                // Full next page. With 45 rows and page 1: 45 > 20 and 45 > 40, so indexes 20 to
                // 39 are copied and dataComplete(20) runs.
                for (int i = page * 20; i < page * 20 + 20; i++) {
                    MeA.i("page shanghu index" + i);
                    msgCenterListPage.add(shanghuData.get(i));
                }
                dataComplete(20);
            } else {
                // Last partial page. With 45 rows and page 2: 45 > 40 but not > 60, so indexes 40
                // to 44 are copied and dataComplete(5) runs.
                for (int i = page * 20; i < size; i++) {
                    MeA.i("page shanghu index" + i);
                    msgCenterListPage.add(shanghuData.get(i));
                }
                dataComplete(size - page * 20);
            }

            if (msgCenterShangHuAdapter != null) {
                msgCenterShangHuAdapter.notifyDataSetChanged();
            }

            // Advances only when rows were appended, so repeated load-more at the end keeps taking
            // the else branch.
            page++;
        } else {
            // Runs only when no rows were added; because size is the full list size, dataComplete
            // maps it to a result size of 5.
            dataComplete(size);
        }
        lv_shanghu.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
        MeTools.showToast(UIMsgCenterShangHu.this, "加载成功");
    }

    /**
     * Passes the count of rows just added to the list view, except when it equals the whole
     * snapshot size; then 5, which is below the page size of 20, is passed instead. It does
     * nothing while either list is null.
     */
    public void dataComplete(int msgCenterPageSize) {
        if (msgCenterListPage != null && shanghuData != null) {
            // The equality also holds for a first page that holds everything. With 15 rows,
            // processFirstPage calls dataComplete(15), which gives 5. With exactly 20 rows,
            // dataComplete(20) also gives 5, while with 45 rows it passes 20.
            if (msgCenterPageSize == shanghuData.size()) {
                lv_shanghu.setResultSize(5); //设置不满一页
            } else {
                lv_shanghu.setResultSize(msgCenterPageSize);
            }
        }
    }

    /**
     * The maxId argument is overwritten by the database lookup below, and is kept only if that
     * lookup throws. Both callers pass 0.
     */
    private void queryShangHuData(boolean refresh,int maxId) {
        // Without network, a running pull-to-refresh is stopped so the list does not stay in its
        // refreshing state.
        if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            if (refresh) {
                lv_shanghu.stopRefresh();
            }
            return;
        } else {
            try {
                // begin_msg_id is the id of the first row from queryMaxOrMinById, or 0 when the
                // table has no rows, so the server is asked only for messages after the cached
                // ones.
                List<MsgCenterListVO> queryMaxId = db.queryMaxOrMinById("shanghu");
                if (queryMaxId != null && queryMaxId.size() > 0) {
                    MeA.i("query max id" + queryMaxId.get(0).id);
                    maxId = queryMaxId.get(0).id;
                } else {
                    maxId = 0;
                }
            } catch (Exception e) {
                MeA.e("query shanghu data exception" + e);
            }
            // The customer number is part of the request URL, so an empty one aborts the query and
            // stops any running refresh.
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                MeTools.showToast(UIMsgCenterShangHu.this, "用户编号为空");
                if (refresh) {
                    lv_shanghu.stopRefresh();
                }
                return;
            } else {
                MeA.i("CustomerNo" + AppContext.getCustomerNo());
            }

            try {
                // This progress dialog is closed in onError, in onResponse and in the catch block
                // below, so each exit path must keep its closeDialog call.
                MeTools.showDialog(UIMsgCenterShangHu.this);
                String url = "https://v.merchant.example/customerapp/mc/queryMsgs";
                OkHttpUtils
                        .get()
                        .url(url + "?user_no=" + AppContext.getCustomerNo()
                                + "&app=LFT" + "&msg_group=TRADE_CALL&begin_msg_id=" + maxId
                                + "&loginKey=" + AppContext.getLoginKey())
                        .build().execute(new GenericsCallback<MsgCenterLCXMSBean>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MeTools.closeDialog();
                        if (refresh) {
                            lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                            lv_shanghu.stopRefresh();
                        }
                        MeTools.showToast(
                                UIMsgCenterShangHu.this,
                                getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeA.e("msg center query shanghu data failed:", e);
                        }
                    }

                    @Override
                    public void onResponse(MsgCenterLCXMSBean response, int id) {
                        MeTools.closeDialog();
                        // Refresh path: the first page is rebuilt only when the server returned
                        // new messages. With no new messages, the rows already shown stay as they
                        // are.
                        if (refresh) {
                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                // Only code "0000" counts as success. Any other code shows the
                                // server's msg if it is present, or a generic toast otherwise.
                                if (TextUtils.equals(response.code, "0000")) {
                                    if (response.content != null && response.content.size() > 0) {
                                        // This local name hides the field, but processSort returns
                                        // that field's list, so both refer to the same object.
                                        List<MsgCenterListVO> msgCenterListVO = processSort(response);
                                        try {
                                            db.add(msgCenterListVO, "shanghu");
                                            // This runs only after the add succeeds. If storing
                                            // throws, the page is not rebuilt and only a log line
                                            // is written.
                                            processFirstPage();
                                        } catch (Exception e) {
                                            MeA.e("refresh data add db fail" + e);
                                        }
                                    }

                                    MeTools.showToast(
                                            UIMsgCenterShangHu.this,
                                            "刷新成功");

                                } else {
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        MeTools.showToast(UIMsgCenterShangHu.this, response.msg);
                                    } else {
                                        MeTools.showToast(UIMsgCenterShangHu.this, "系统异常");
                                    }
                                }
                            }
                            // Runs for every response on the refresh path, including null or
                            // code-less ones, so the pull-to-refresh always ends.
                            lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                            lv_shanghu.stopRefresh();
                        } else {
                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                if (TextUtils.equals(response.code, "0000")) {
                                    MeA.i("msg center query shanghu data success");
                                    if (response.content != null) {
                                        MeA.i("shanghu response content" + response.content);
                                    } else {
                                        MeA.i("shanghu data from server null");
                                    }
                                    // Called on success even when content is null;
                                    // processShangHuData then only rebuilds the page from the
                                    // table.
                                    processShangHuData(response);
                                } else {
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        MeTools.showToast(UIMsgCenterShangHu.this, response.msg);
                                    } else {
                                        MeTools.showToast(UIMsgCenterShangHu.this, "系统异常");
                                    }
                                    MeA.e("msg center query shanghu data fail");
                                }
                            } else {
                                // A null response or a missing code on the resume path shows a
                                // failure toast, and the list keeps its previous contents.
                                MeTools.showToast(UIMsgCenterShangHu.this, "查询数据失败");
                            }
                        }
                    }
                });
            } catch (Exception e) {
                MeTools.closeDialog();
                // Only a refresh needs its indicator stopped here; the resume path has just the
                // progress dialog, which is closed above.
                if (refresh) {
                    lv_shanghu.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                    lv_shanghu.stopRefresh();
                    MeTools.showToast(UIMsgCenterShangHu.this, "系统异常");
                }
                MeA.e("msg center query shanghu data exception" + e);
            }
        }
    }

    private void deleteOneMouthAgoData() {
        try {
            U.deleteOneMouthAgoData(db, "shanghu");
        } catch (Exception e) {
            MeA.e("delete shanghu one mouth ago data fail" + e);
        }
    }

    /**
     * Sorts the response content in place by ascending id and copies it into the shared buffer. A
     * single message skips sorting. Callers check for an empty content list first, because get(0)
     * on an empty list would throw here and be caught, returning an empty buffer.
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
        msgCenterListVO.clear();
        try {
            if (response.content.size() > 1) {
                List<MsgCenterListVO> msgCenterGroupResponseData = response.content;
                // compareTo is called on o1.id. If any comparison throws, addAll is never reached,
                // so the cleared buffer is returned empty.
                Collections.sort(msgCenterGroupResponseData, new Comparator<MsgCenterListVO>() {
                    @Override
                    public int compare(MsgCenterListVO o1, MsgCenterListVO o2) {
                        return o1.id.compareTo(o2.id);
                    }
                });
                msgCenterListVO.addAll(msgCenterGroupResponseData);
            } else {
                msgCenterListVO.add(response.content.get(0));
            }

        } catch (Exception e) {
            MeA.e("shanghu sort error" + e);
        }

        // The field itself is returned, not a copy, so the next call to processSort clears what
        // earlier callers received.
        return msgCenterListVO;
    }

    private void processFirstPage() {
        // Reloads the entire table, not just the new rows, so shanghuData always reflects the
        // stored data and rows come in the order db.query returns them.
        shanghuData = db.query("shanghu");
        msgCenterListPage.clear();
        if (shanghuData != null && shanghuData.size() > 0) {
            MeA.i("shang hu data size" + shanghuData.size());
            // One page, rows 0 to 19, is copied below, so the next onLoadMore starts at index 20.
            page = 1;
            ll_msg_empty.setVisibility(View.GONE);
            // Shows the clear action again, since showEmptyData hides it.
            findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
            if (shanghuData.size() <= 20) {
                msgCenterListPage.addAll(shanghuData);//数据不超过20
                dataComplete(shanghuData.size());
            } else {
                for (int i = 0; i < 20; i++) {
                    msgCenterListPage.add(shanghuData.get(i));//刚开始取20条
                }
                dataComplete(20);
            }
        } else {
            showEmptyData();
        }
        // A new adapter is built every time, but over the same msgCenterListPage list that
        // onLoadMore and clearGroupData later change in place.
        msgCenterShangHuAdapter = new MsgCenterShangHuAdapter(this, msgCenterListPage);
        lv_shanghu.setAdapter(msgCenterShangHuAdapter);
    }

    /**
     * Stores any new messages, then rebuilds the first page from the table. With no new content,
     * it only rebuilds the page, so the cached rows still appear.
     */
    protected void processShangHuData(MsgCenterLCXMSBean response) {
        if (response.content != null && response.content.size() > 0) {
            MeA.i("query shanghu data msgCenterListVO");
            for (MsgCenterListVO vo : response.content) {
                MeA.i("shanghu data" + vo.createTime);
            }

            List<MsgCenterListVO> msgCenterListVO = processSort(response);

            try {
                // A failed store is only logged and the rebuild still runs, showing whatever the
                // table already holds.
                db.add(msgCenterListVO, "shanghu");
            } catch (Exception e) {
                MeA.e("store shanghu data to db fail");
            }
            try {
                processFirstPage();
            } catch (Exception e) {
                MeA.e("query shanghu data fail");
            }
        } else {
            try {
                processFirstPage();
            } catch (Exception e) {
                MeA.e("query shanghu db fail" + e);
            }
        }
    }

    /**
     * Sends the readGroup request for this group with no progress dialog. Only a network error
     * shows a toast; a response with a non-"0000" code is just logged and changes nothing on
     * screen.
     */
    private void readShangHu() {
        // Without network or without a customer number, no request is sent and nothing is retried
        // later except by the call from onStop.
        if (!MeTools.isNetAvail(UIMsgCenterShangHu.this)) {
            MeTools.toastNoNetWork(UIMsgCenterShangHu.this);
            return;
        } else {
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                MeTools.showToast(UIMsgCenterShangHu.this, "用户编号为空");
                return;
            } else {
                MeA.i("CustomerNo" + AppContext.getCustomerNo());
            }
            try {
                String url = "https://v.merchant.example/customerapp/mc/readGroup";
                OkHttpUtils
                        .get()
                        .url(url + "?user_no=" + AppContext.getCustomerNo()
                                + "&app=LFT" + "&msg_group=TRADE_CALL"
                                + "&loginKey=" + AppContext.getLoginKey())
                        .build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MeTools.showToast(
                                UIMsgCenterShangHu.this,
                                getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeA.e("msg center read shanghu,failed:", e);
                        }
                    }

                    @Override
                    public void onResponse(MsgCenterGroupUnreadBean response, int id) {
                        if (response != null && !TextUtils.isEmpty(response.code)) {
                            if (TextUtils.equals(response.code, "0000")) {
                                MeA.i("msg center read shanghu success");
                            } else {
                                if (!TextUtils.isEmpty(response.msg)) {
                                    MeA.e("msg center read shanghu fail" + response.msg);
                                } else {
                                    MeA.e("msg center read shanghu fail");
                                }

                            }
                        }
                    }
                });
            } catch (Exception e) {
                MeA.e("msg center read shanghu exception" + e);
            }
        }
    }

    /**
     * Asks the server to empty this group. Only on code "0000" are the shown rows, the snapshot,
     * the page counter and the local table cleared, in that order, before the empty view is shown.
     */
    private void clearGroupData() {
        if (!MeTools.isNetAvail(UIMsgCenterShangHu.this)) {
            MeTools.toastNoNetWork(UIMsgCenterShangHu.this);
            return;
        } else {
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                MeTools.showToast(UIMsgCenterShangHu.this, "用户编号为空");
                return;
            } else {
                MeA.i("CustomerNo" + AppContext.getCustomerNo());
            }

            try {
                MeTools.showDialog(UIMsgCenterShangHu.this);
                String url = "https://v.merchant.example/customerapp/mc/emptyMsgs";
                OkHttpUtils
                        .get()
                        .url(url + "?user_no=" + AppContext.getCustomerNo()
                                + "&app=LFT" + "&msg_group=TRADE_CALL"
                                + "&loginKey=" + AppContext.getLoginKey())
                        .build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MeTools.closeDialog();
                        MeTools.showToast(
                                UIMsgCenterShangHu.this,
                                getResources().getString(R.string.error_final_server));
                        if (!TextUtils.isEmpty(e.toString())) {
                            MeA.e("clear shanghu data fail:", e);
                        }
                    }

                    @Override
                    public void onResponse(MsgCenterGroupUnreadBean response, int id) {
                        MeTools.closeDialog();
                        if (response != null && !TextUtils.isEmpty(response.code)) {
                            if (TextUtils.equals(response.code, "0000")) {
                                MeA.i("clear shanghu data success");
                                MeTools.showToast(
                                        UIMsgCenterShangHu.this,
                                        getResources().getString(R.string.msg_center_clear_data_success));
                                // The shown list is cleared in place and the adapter notified, so
                                // the rows disappear before the table is cleared.
                                if (msgCenterListPage != null) {
                                    msgCenterListPage.clear();
                                    if (msgCenterShangHuAdapter != null) {
                                        msgCenterShangHuAdapter.notifyDataSetChanged();
                                    }
                                }
                                // An empty list rather than null, so a later onLoadMore reads a
                                // size of 0, and dataComplete(0) matches that size and passes 5.
                                shanghuData = new ArrayList<MsgCenterListVO>();
                                page = 0;
                                try {
                                    // clearDBDataByTable logs its own failures, so the empty view
                                    // below is still shown.
                                    clearDBDataByTable();
                                } catch (Exception e) {
                                    MeA.e("clear shanghu db data fail" + e);
                                }
                                showEmptyData();
                            } else {
                                if (!TextUtils.isEmpty(response.msg)) {
                                    MeTools.showToast(UIMsgCenterShangHu.this, response.msg);
                                } else {
                                    MeTools.showToast(UIMsgCenterShangHu.this, "系统异常");
                                }
                                MeA.e("clear shanghu data fail");
                            }
                        }
                    }
                });
            } catch (Exception e) {
                MeTools.closeDialog();
                MeA.e("clear shanghu data fail" + e);
            }
        }
    }

    /**
     * Deletes every stored row of the "shanghu" table; failures are logged and not rethrown.
     */
    protected void clearDBDataByTable() {
        try {
            db.clearDataByTable("shanghu");
        } catch (Exception e) {
            MeA.e("clear shanghu db data fail" + e);
        }
    }

    /**
     * Shows the empty message and hides the clear action. It does not touch the list or adapter,
     * so callers must clear those themselves when needed.
     */
    private void showEmptyData() {
        ll_msg_empty.setVisibility(View.VISIBLE);
        tv_empty_text.setText(getString(R.string.msg_center_empty));
        ((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.GONE);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, back repeats the header back-button navigation, and every
        // other key goes to the default handling.
        boolean flag;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Returning true marks the event handled without any action being taken.
                flag = true;
                break;
            default:
                // Returning true stops the default back handling, because finish has already been
                // called in both branches.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    if (isNotification) {
                        Intent i = new Intent(this, MeUINavi.class);
                        startActivity(i);
                        finish();
                    } else {
                        finish();
                    }
                    flag = true;
                } else {
                    flag = super.onKeyDown(keyCode, event);
                }
                break;
        }
        return flag;
    }

    @Override
    protected void onStop() {
        // The same readGroup request as in onCreate is sent each time the activity stops, and its
        // result is only logged or toasted.
        readShangHu();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database is closed only here, so it stays open across stops and resumes.
        db.closeDB();
    }
}
