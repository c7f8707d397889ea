/*
 * Shows the locally stored messages of group BROAD_CALL, kept in table "gonggao", in a
 * pull-to-refresh list and pulls new ones from the server. Each resume asks the server for
 * messages starting at an id read from the table, stores the sorted batch with db.add, then
 * reloads the whole table into gonggaoData and shows its first 20 rows. Load-more copies further
 * rows from that in-memory copy into msgCenterListPage, which is the list the adapter displays.
 * After confirmation, the clear button empties the group on the server and then the local table
 * and view. Creation and stop both call the readGroup endpoint, whose result is only logged, and
 * creation also runs the table cleanup.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.MsgCenterGongGaoAdapter;
import com.bramelin.mobile.db.DBManager;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.DataCleaner;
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

public class UIMsgCenterGongGao extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

    /**
     * Opened in onCreate and closed in onDestroy; every table access in this class uses the name
     * "gonggao".
     */
    private DBManager db;
    private AutoRefreshListView lv_gonggao;
    private LinearLayout ll_msg_empty;
    private TextView tv_empty_text;
    private MsgCenterGongGaoAdapter msgCenterGongGaoAdapter;
    /**
     * Scratch list reused by processSort: it is cleared and refilled on each call, so the list it
     * returns stays valid only until the next sort.
     */
    private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>();
    /**
     * Full copy of the table loaded by processFirstPage. It is null until the first load and is
     * replaced by an empty list after a clear; onLoadMore pages out of it.
     */
    private List<MsgCenterListVO> gonggaoData;
    /**
     * Rows currently shown. The adapter is built over this same list, so adding to or clearing it,
     * followed by notifyDataSetChanged, updates the view.
     */
    private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();
    /**
     * Number of 20-row pages already copied into msgCenterListPage, which is also the index of the
     * next page to copy. It is set to 1 after a first load with rows and to 0 after a clear.
     */
    private int page = 0;
    /**
     * Assigned in processClear after the dialog callback is registered; the callback's button
     * listeners dismiss through this field.
     */
    private MsgCenterDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_center_gong_gao);
        db = new DBManager(this);
        initView();
        // The table cleanup below also runs during creation, which the lifecycle places before
        // onResume starts the first query of the table.
        readGongGao();
        deleteOneMouthAgoData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_yxhd);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        ((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
        ((TextView) findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);

        ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
        tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);

        lv_gonggao = (AutoRefreshListView) findViewById(R.id.lv_gonggao);
        // This page size matches the constant 20 used by processFirstPage and onLoadMore; changing
        // one without the others breaks the paging arithmetic.
        lv_gonggao.setPageSize(20);
        lv_gonggao.setVisibility(View.VISIBLE);
        lv_gonggao.enablePullLoad(true);
        lv_gonggao.setAutoListListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only the back arrow and the clear text are registered with this listener in initView.
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.main_head_right_text:
                processClear();
                break;
        }
    }

    private void processClear() {
        // The callback that fills the dialog's text and buttons is registered first. Its button
        // listeners dereference the dialog field, which is set only at the next step, so they rely
        // on firing only once the dialog is shown.
        MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
            @Override
            public void onMsgCenterDialog(TextView tv_content, TextView tv_left, TextView tv_right) {
                tv_content.setText(getString(R.string.msg_center_tip_clear_content));

                tv_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The left button only closes the dialog and leaves all data untouched.
                        dialog.dismiss();
                    }
                });

                tv_right.setText(getString(R.string.msg_center_clear));
                tv_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Dismisses before clearGroupData, which opens its own dialog through
                        // Tools.showDialog.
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
    protected void onResume() {
        super.onResume();

        // Every resume runs the non-refresh query, so returning to the screen also fetches new
        // messages and rebuilds the first page from the table. The 0 passed here is overwritten
        // from the table unless that lookup throws.
        queryGongGaoData(false, 0);

    }

    @Override
    public void onRefresh() {
        // A pull-down runs the refresh path, which stops the pull indicator itself on each of its
        // exits.
        queryGongGaoData(true, 0);
    }

    @Override
    public void onLoadMore() {

        // Copies the next page from gonggaoData. With 45 rows: page 1 copies indices 20 to 39 and
        // reports 20; page 2 copies 40 to 44 and reports 5; a third call finds 45 not above 60 and
        // reports 45, which dataComplete turns into 5.
        if (gonggaoData != null) {
            int size = gonggaoData.size();
            if (size > page * 20) {
                // This comparison is strict. With exactly 40 rows on page 1 it fails, and the else
                // branch copies indices 20 to 39 and reports 20.
                if (size > (page + 1) * 20) {
                    for (int i = page * 20; i < (page * 20 + 20); i++) {
                        AppLogger.info("page gonggao index" + i);
                        msgCenterListPage.add(gonggaoData.get(i));
                    }
                    dataComplete(20);

                } else {
                    for (int i = page * 20; i < size; i++) {
                        AppLogger.info("page gonggao index" + i);
                        msgCenterListPage.add(gonggaoData.get(i));
                    }
                    dataComplete(size - page * 20);
                }
                // The adapter holds msgCenterListPage itself, so notifying it is enough to show
                // the appended rows.
                msgCenterGongGaoAdapter.notifyDataSetChanged();

                page++;
            } else {
                // Runs only when no rows were added, so the list receives the full size as its
                // last result size.
                dataComplete(size);
            }
        }

        // The footer is stopped and the success toast is shown whether or not rows were added,
        // including when gonggaoData is still null.
        lv_gonggao.stopLoadMore(getString(R.string.ptr_last_update_time)
                + new Date().toLocaleString());
        Tools.showToast(this, "加载成功");

    }

    /**
     * Tells the list how many rows the last load produced. A count equal to the whole cached size
     * is replaced by 5. That happens on the end-of-data call in onLoadMore, and also when
     * processFirstPage loads 20 rows or fewer: 12 stored rows give 12 == 12, so 5 is passed
     * instead of 12. Nothing is set while gonggaoData is null.
     */
    public void dataComplete(int msgCenterPageSize) {
        if (msgCenterListPage != null && gonggaoData != null) {
            if (msgCenterPageSize == gonggaoData.size()) {
                lv_gonggao.setResultSize(5);
            } else {
                lv_gonggao.setResultSize(msgCenterPageSize);
            }
        }
    }

    /**
     * Fetches messages from the table's starting id onward and stores them. refresh selects the
     * pull-to-refresh path, which ends with stopRefresh on its exits. The incoming maxId is
     * overwritten by the table lookup and survives only if that lookup throws.
     */
    private void queryGongGaoData(final boolean refresh, int maxId) {

        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
            if (refresh) {
                lv_gonggao.stopRefresh();
            }
        } else {

            try {
                // The first row's id is taken as the starting id; a null or empty result starts
                // from 0.
                List<MsgCenterListVO> list = db.queryMaxOrMinById2("gonggao");
                if (list != null && list.size() > 0) {
                    AppLogger.info("query max id" + list.get(0).id);
                    maxId = list.get(0).id;
                } else {
                    maxId = 0;
                }
            } catch (Exception e) {
                AppLogger.error("query gonggao data exception" + e);
            }

            // Without a customer number no request is made; on refresh the pull indicator is
            // stopped before returning.
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                Tools.showToast(this, "用户编号为空");
                if (refresh) {
                    lv_gonggao.stopRefresh();
                }
                return;
            } else {
                AppLogger.info("CustomerNo" + AppContext.getCustomerNo());
            }

            try {
                // The loading dialog opened here is closed by both callbacks and by the catch
                // below.
                Tools.showDialog(this);
                String url = "https://v.merchantapp.example/customerapp/mc/queryMsgs";
                // The query string is built from the customer number, the fixed app and group
                // values, the starting id and the login key.
                OkHttpUtils
                        .get()
                        .url(url.concat("?user_no=" + AppContext.getCustomerNo()
                                + "&app=LFT"
                                + "&msg_group=BROAD_CALL"
                                + "&begin_msg_id=" + maxId
                                + "&loginKey=" + AppContext.getLoginKey()))
                        .build()
                        .execute(
                                new GenericsCallback<MsgCenterLCXMSBean>(
                                        new JsonGenericsSerializator()) {

                                    @Override
                                    public void onError(Call call, Exception e,
                                                        int arg2) {
                                        // On a network or parse failure: close the loading dialog,
                                        // end a pull-to-refresh with an updated time, and show the
                                        // server error text.
                                        Tools.closeDialog();

                                        if (refresh) {
                                            lv_gonggao
                                                    .setRefreshTime(getString(R.string.ptr_last_update_time)
                                                            + new Date()
                                                            .toLocaleString());
                                            lv_gonggao.stopRefresh();
                                        }

                                        Tools.showToast(
                                                UIMsgCenterGongGao.this,
                                                getResources().getString(
                                                        R.string.error_final_server));

                                        if (!TextUtils.isEmpty(e.toString())) {
                                            AppLogger.error(
                                                    "msg center query gongao fail:",
                                                    e);
                                        }

                                    }

                                    @Override
                                    public void onResponse(
                                            MsgCenterLCXMSBean response, int arg1) {
                                        Tools.closeDialog();
                                        // On refresh, new rows reach the table and view only when
                                        // the body has content; with no new rows the list keeps
                                        // what it already showed. The pull indicator is stopped
                                        // after every refresh outcome, including a null response.
                                        if (refresh) {
                                            if (response != null
                                                    && !TextUtils.isEmpty(response.code)) {

                                                // "0000" is the success code checked by every
                                                // callback in this class.
                                                if (TextUtils.equals(
                                                        response.code, "0000")) {

                                                    if (response.content != null
                                                            && response.content
                                                            .size() > 0) {
                                                        // Same steps as processGongGaoData, but
                                                        // processFirstPage shares the try, so a failed
                                                        // db.add also skips reloading the view.
                                                        List<MsgCenterListVO> list = processSort(response);
                                                        try {
                                                            db.add(list,
                                                                    "gonggao");
                                                            processFirstPage();
                                                        } catch (Exception e) {
                                                            AppLogger
                                                                    .error("refresh gonggao data add db fail"
                                                                            + e);
                                                        }
                                                    }
                                                    Tools.showToast(
                                                            UIMsgCenterGongGao.this,
                                                            "刷新成功");

                                                } else if (!TextUtils
                                                        .isEmpty(response.msg)) {
                                                    Tools.showToast(
                                                            UIMsgCenterGongGao.this,
                                                            response.msg);
                                                } else {
                                                    Tools.showToast(
                                                            UIMsgCenterGongGao.this,
                                                            "系统异常");
                                                }
                                            }

                                            lv_gonggao
                                                    .setRefreshTime(getString(R.string.ptr_last_update_time)
                                                            + new Date()
                                                            .toLocaleString());
                                            lv_gonggao.stopRefresh();

                                        } else {
                                            // Resume path: a success hands off to
                                            // processGongGaoData, which reloads the first page
                                            // from the table even when the server returned nothing
                                            // new.
                                            if (response != null
                                                    && !TextUtils.isEmpty(response.code)) {

                                                if (TextUtils.equals(
                                                        response.code, "0000")) {
                                                    AppLogger
                                                            .info("msg center query gonggao success");
                                                    processGongGaoData(response);

                                                } else {
                                                    if (!TextUtils
                                                            .isEmpty(response.msg)) {
                                                        Tools.showToast(
                                                                UIMsgCenterGongGao.this,
                                                                response.msg);
                                                    } else {
                                                        Tools.showToast(
                                                                UIMsgCenterGongGao.this,
                                                                "系统异常");
                                                    }

                                                    AppLogger
                                                            .error("msg center query gonggao fail");
                                                }

                                            } else {
                                                // A null response or empty code gets its own failure
                                                // toast here, unlike the refresh path.
                                                Tools.showToast(
                                                        UIMsgCenterGongGao.this,
                                                        "查询数据失败");
                                            }
                                        }

                                    }
                                });

            } catch (final Exception e) {
                // Reached when building or dispatching the request throws; closes the dialog
                // opened above.
                Tools.closeDialog();
                if (refresh) {
                    lv_gonggao
                            .setRefreshTime(getString(R.string.ptr_last_update_time)
                                    + new Date().toLocaleString());
                    lv_gonggao.stopRefresh();
                    Tools.showToast(this, "系统异常");
                }
                AppLogger.error("msg center query gonggao exception" + e);
            }
        }

    }

    /**
     * Sorts the batch by ascending id into msgCenterListVO, emptied first, and returns that
     * field, so only this batch is passed to db.add. A single row skips the sort. Empty content
     * throws at get(0) and is only logged, which is why both callers check the size first.
     */
    private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
        msgCenterListVO.clear();
        try {
            if (response.content.size() > 1) {
                List<MsgCenterListVO> msgCenterGroupResponseData = response.content;
                // Sorts response.content in place, so the caller's response object is reordered
                // too.
                Collections.sort(msgCenterGroupResponseData,
                        new Comparator<MsgCenterListVO>() {

                            @Override
                            public int compare(MsgCenterListVO o1, MsgCenterListVO o2) {
                                return o1.id.compareTo(o2.id);
                            }

                        });

                msgCenterListVO
                        .addAll(msgCenterGroupResponseData);
            } else {
                msgCenterListVO.add(response.content.get(0));
            }
        } catch (Exception e) {
            // A null id makes compareTo throw; the sort then stops before addAll, so an empty list
            // is returned and db.add receives no rows.
            AppLogger.error("gonggao sort error" + e);
        }

        return msgCenterListVO;
    }

    /**
     * Reloads the entire table instead of merging the new batch, so the view reflects the stored
     * rows after adding and cleanup. It shows up to 20 of them and rebuilds the adapter; for
     * example, 45 stored rows give indices 0 to 19, page 1 and dataComplete(20).
     */
    private void processFirstPage() {
        gonggaoData = db.query("gonggao");

        // Cleared before the checks, so an empty table also leaves an empty list behind the new
        // adapter.
        msgCenterListPage.clear();
        if (gonggaoData != null && gonggaoData.size() > 0) {
            AppLogger.info("gong gao data size" + gonggaoData.size());
            ll_msg_empty.setVisibility(View.GONE);
            // Restores the clear button that showEmptyData hides.
            findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
            // page is set only when rows exist; with an empty table it keeps its previous value.
            page = 1;
            if (gonggaoData.size() <= 20) {
                msgCenterListPage.addAll(gonggaoData);
                dataComplete(gonggaoData.size());
            } else {
                for (int i = 0; i < 20; i++) {
                    msgCenterListPage.add(gonggaoData.get(i));
                }
                dataComplete(20);
            }


        } else {
            showEmptyData();
        }

        // A new adapter replaces any earlier one on each reload. It wraps msgCenterListPage, which
        // onLoadMore and clearGroupData later change.
        msgCenterGongGaoAdapter = new MsgCenterGongGaoAdapter(this
                , msgCenterListPage);
        lv_gonggao.setAdapter(msgCenterGongGaoAdapter);
    }

    /**
     * Stores a non-empty batch, then reloads from the table in every case. The two steps have
     * separate catches, so a failed add still shows the rows already stored.
     */
    protected void processGongGaoData(MsgCenterLCXMSBean response) {
        if (response.content != null && response.content.size() > 0) {
            List<MsgCenterListVO> list = processSort(response);
            try {
                db.add(list, "gonggao");
            } catch (Exception e) {
                AppLogger.error("store gonggao data to db fail");
            }
            try {
                processFirstPage();
            } catch (Exception e) {
                AppLogger.error("query gonggao data fail");
            }
        } else {
            try {
                processFirstPage();
            } catch (Exception e) {
                AppLogger.error("query db fail" + e);
            }
        }
    }

    /**
     * Delegates to DataCleaner for the "gonggao" table; a failure is only logged and does not stop
     * creation.
     */
    private void deleteOneMouthAgoData() {
        try {
            DataCleaner.deleteOneMouthAgoData(db, "gonggao");
        } catch (Exception e) {
            AppLogger.error("delete gonggao one mouth ago data fail" + e);
        }
    }

    /**
     * Calls the readGroup endpoint for this group. The result only reaches the log: there is no
     * loading dialog and no change to the view or the table. It runs on creation and again from
     * onStop.
     */
    private void readGongGao() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else {

            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                Tools.showToast(this, "用户编号为空");
                return;
            } else {
                AppLogger.info("CustomerNo" + AppContext.getCustomerNo());
            }

            try {

                String url = "https://v.merchantapp.example/customerapp/mc/readGroup";
                OkHttpUtils
                        .get()
                        .url(url.concat("?user_no=" + AppContext.getCustomerNo()
                                + "&app=LFT"
                                + "&msg_group=BROAD_CALL"
                                + "&loginKey=" + AppContext.getLoginKey()))
                        .build()
                        .execute(
                                new GenericsCallback<MsgCenterGroupUnreadBean>(
                                        new JsonGenericsSerializator()) {

                                    @Override
                                    public void onError(Call call, Exception e,
                                                        int arg2) {
                                        if (!TextUtils.isEmpty(e.toString())) {
                                            AppLogger.error(
                                                    "msg center read gonggao fail:",
                                                    e);
                                        }

                                    }

                                    @Override
                                    public void onResponse(
                                            MsgCenterGroupUnreadBean response, int arg1) {

                                        // A null response or an empty code is ignored without any
                                        // log entry.
                                        if (response != null) {

                                            if (!TextUtils.isEmpty(response.code)) {

                                                if (TextUtils.equals(
                                                        response.code, "0000")) {
                                                    AppLogger
                                                            .info("msg center read gongao success");
                                                } else if (!TextUtils.isEmpty(response.msg)) {
                                                    AppLogger
                                                            .error("msg center read gonggao fail" + response.msg);
                                                } else {
                                                    AppLogger
                                                            .error("msg center read gonggao fail");
                                                }
                                            }
                                        }

                                    }
                                });

            } catch (final Exception e) {
                AppLogger
                        .error("msg center read gonggao exception" + e);
            }
        }

    }

    /**
     * Empties the group on the server. Only a "0000" reply clears local state, in this order:
     * shown rows, then cached data and page counter, then the table, then the empty view. Any
     * other outcome leaves the list and table unchanged.
     */
    private void clearGroupData() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else {

            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                Tools.showToast(this, "用户编号为空");
                return;
            } else {
                AppLogger.info("CustomerNo" + AppContext.getCustomerNo());
            }

            try {
                Tools.showDialog(this);
                String url = "https://v.merchantapp.example/customerapp/mc/emptyMsgs";
                OkHttpUtils
                        .get()
                        .url(url.concat("?user_no=" + AppContext.getCustomerNo()
                                + "&app=LFT"
                                + "&msg_group=BROAD_CALL"
                                + "&loginKey=" + AppContext.getLoginKey()))
                        .build()
                        .execute(
                                new GenericsCallback<MsgCenterGroupUnreadBean>(
                                        new JsonGenericsSerializator()) {

                                    @Override
                                    public void onError(Call call, Exception e,
                                                        int arg2) {
                                        Tools.closeDialog();

                                        Tools.showToast(
                                                UIMsgCenterGongGao.this,
                                                getResources().getString(
                                                        R.string.error_final_server));

                                        if (!TextUtils.isEmpty(e.toString())) {
                                            AppLogger
                                                    .error("clear gonggao data fail:",
                                                            e);
                                        }

                                    }

                                    @Override
                                    public void onResponse(
                                            MsgCenterGroupUnreadBean response, int arg1) {
                                        Tools.closeDialog();

                                        if (response != null) {

                                            if (!TextUtils.isEmpty(response.code)) {

                                                if (TextUtils.equals(
                                                        response.code, "0000")) {
                                                    AppLogger
                                                            .info("clear gonggao data success");

                                                    Tools.showToast(
                                                            UIMsgCenterGongGao.this,
                                                            getResources().getString(
                                                                    R.string.msg_center_clear_data_success));

                                                    if (msgCenterListPage != null) {
                                                        msgCenterListPage.clear();
                                                        // the adapter exists only after a successful first load
                                                        if (msgCenterGongGaoAdapter != null) {
                                                            msgCenterGongGaoAdapter.notifyDataSetChanged();
                                                        }
                                                    }

                                                    // An empty list rather than null, so onLoadMore then
                                                    // finds size 0 at page 0 and only reports the end of
                                                    // data: dataComplete(0) passes 5.
                                                    gonggaoData = new ArrayList<MsgCenterListVO>();
                                                    page = 0;

                                                    try {
                                                        // Local rows are deleted only after the server has
                                                        // confirmed the clear.
                                                        clearDBDataByTable();
                                                    } catch (Exception e) {
                                                        AppLogger
                                                                .error("clear gonggao db data fail" + e);
                                                    }

                                                    // This also hides the clear button until rows are
                                                    // shown again.
                                                    showEmptyData();

                                                } else {

                                                    if (!TextUtils
                                                            .isEmpty(response.msg)) {
                                                        Tools.showToast(
                                                                UIMsgCenterGongGao.this,
                                                                response.msg);
                                                    } else {
                                                        Tools.showToast(
                                                                UIMsgCenterGongGao.this,
                                                                "系统异常");
                                                    }

                                                    AppLogger
                                                            .error("clear gonggao data fail");
                                                }
                                            }
                                        }
                                    }
                                });

            } catch (final Exception e) {
                // Only a failure while building or dispatching the request lands here; the view
                // and table stay as they were.
                Tools.closeDialog();
                AppLogger.error("clear gonggao data fail" + e);
            }
        }

    }

    /**
     * Clears the table through db.clearDataByTable and logs any failure instead of throwing it to
     * the caller.
     */
    protected void clearDBDataByTable() {
        try {
            db.clearDataByTable("gonggao");

        } catch (Exception e) {
            AppLogger.error("clear gonggao db data fail" + e);
        }
    }

    /**
     * Shows the empty-state text and hides the clear button; processFirstPage makes the button
     * visible again once rows load.
     */
    private void showEmptyData() {
        ll_msg_empty.setVisibility(View.VISIBLE);
        tv_empty_text.setText(getString(R.string.msg_center_empty));
        findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // readGroup is requested again each time the screen stops, before the superclass call.
        readGongGao();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper opened in onCreate is closed here, at the end of the activity's life.
        db.closeDB();
    }
}
