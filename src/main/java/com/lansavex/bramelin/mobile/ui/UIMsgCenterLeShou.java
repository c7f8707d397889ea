/*
 * Shows the LS_XMS message group as a pull-to-refresh list backed by a local database table named
 * "leshou". On each resume and each pull-refresh it asks the server for messages from a start id
 * taken from that table, sorts new ones by id, stores them, then reloads the whole table into
 * leShouData and copies it into the adapter's list 20 rows at a time, with onLoadMore adding
 * further pages. A header button asks the server to empty the group and, only when the server
 * answers "0000", empties the table and the on-screen list. The group is also reported as read
 * when the screen is created and each time it stops.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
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
import com.lansavex.bramelin.mobile.adptr.MsgCenterLeShouAdapter;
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
 * 消息中心 LS_XMS 分组消息列表
 */
public class UIMsgCenterLeShou extends Activity implements View.OnClickListener,
		AutoRefreshListView.IAutoListListener {

	private AutoRefreshListView lv_leshou;
	private LinearLayout ll_msg_empty;
	private TextView tv_empty_text;

	/**
	 * Scratch list reused by processSort: emptied and refilled on every call and then returned, so
	 * callers receive this same object, holding only the latest response's messages.
	 */
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>();
	private MsgCenterLeShouAdapter msgCenterLeShouAdapter;
	/**
	 * Rows the adapter displays; rebuilt with the first page by processFirstPage, grown one page
	 * at a time by onLoadMore, and emptied by a successful clear.
	 */
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<MsgCenterListVO>();
	/**
	 * Every row read from the "leshou" table by the last processFirstPage; null until that first
	 * runs, and an empty list after a successful clear.
	 */
	private List<MsgCenterListVO> leShouData;
	
	private DBManager db;
	/**
	 * Number of 20-row pages already copied into msgCenterListPage: 0 at start and after a clear,
	 * 1 after processFirstPage finds rows, then one more per onLoadMore that adds rows.
	 */
	private int page = 0;
	/**
	 * Read from the launching intent in onResume; when true, both back paths open MeUINavi before
	 * finishing instead of only finishing.
	 */
	private boolean isNotification;
	/**
	 * Confirmation dialog for the clear action; the button listeners built in processClear dismiss
	 * whatever this field holds at click time.
	 */
	private MsgCenterDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_msg_center_le_shou);
		// The DBManager has to exist before the old-row deletion below and before the query that
		// onResume starts; it is closed in onDestroy.
		this.db = new DBManager(this);
		initView();// 初始化
		//统计消息阅读
		readLeShou();
		// 删除一个月之前的数据
		deleteOneMouthAgoData();
	}

	@Override
	protected void onResume() {
		isNotification = getIntent().getBooleanExtra(
				"isNotification", false);
		// refresh=false sends the result through processLeShouData and stops no pull header; the 0
		// start id is replaced by the id found in the table.
		queryLeShouData(false, 0);
		super.onResume();
	}

	/**
	 * 屏幕初始化
	 */
	@SuppressLint("SetTextI18n")
	private void initView() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.msg_center_lsxms);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
		((TextView) findViewById(R.id.main_head_right_text))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text))
				.setOnClickListener(this);

		ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
		tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);

		lv_leshou = (AutoRefreshListView) findViewById(R.id.lv_leshou);
		lv_leshou.enablePullLoad(true);// 激活上拉加载
		lv_leshou.setAutoListListener(this);
		// Page size 20 matches the literal 20 used by processFirstPage and onLoadMore, so these
		// values have to change together.
		lv_leshou.setPageSize(20);// 每页显示数据的条数
		lv_leshou.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:	// 返回
			// Opened from a notification, so MeUINavi is started first and this screen then
			// finished; otherwise the screen is only finished.
			if(isNotification){	// 消息详情界面跳转
				Intent i = new Intent(this, MeUINavi.class);
				startActivity(i);
		        finish();
		      }else{
		        finish();
		    }
			break;
		case R.id.main_head_right_text:// 一键清除
			processClear();
			break;
		}
	}

	/**
	 * 一键清除操作
	 */
	private void processClear() {
		// The callback is registered before the dialog is built; its button listeners read the
		// dialog field when clicked, by which time it holds the instance created below.
		MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {

			@Override
			public void onMsgCenterDialog(TextView tv_content, TextView tv_left,
					TextView tv_right) {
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
						clearGroupData();
					}
				});
			}
		});
		// Assigned before show(), so the dismiss calls in the listeners above act on this dialog.
		dialog = new MsgCenterDialog(UIMsgCenterLeShou.this,R.style.my_dialog);
		dialog.show();
	}
	
	@Override
	public void onRefresh() {
		// The 0 passed here is replaced inside queryLeShouData by the id read from the table,
		// unless that read throws.
		queryLeShouData(true,0);
	}

	@Override
	public void onLoadMore() {
		// Paging example with 45 rows and page 1: indices 20 to 39 are added and page becomes 2;
		// next call adds 40 to 44 and page becomes 3; a further call adds nothing and goes to the
		// else branch.
		int listSize = leShouData == null ? 0 : leShouData.size();
		if(listSize>page*20){
			// A full page is copied only when more than (page+1)*20 rows exist; otherwise the
			// remaining tail from page*20 up to listSize is copied.
			if(listSize>(page+1)*20){
				int count=0;
				for(int i=page*20;i<page*20+20;i++){
					MeA.i("page leshou index"+i);
					msgCenterListPage.add(leShouData.get(i));
					count++;
				}
				dataComplete(count);
			}else{
				int count=0;
				for(int i=page*20;i<listSize;i++){
					MeA.i("page leshou index"+i);
					msgCenterListPage.add(leShouData.get(i));
					count++;
				}
				dataComplete(count);
			}
			// leShouData has rows only after processFirstPage, which also creates the adapter, so
			// the adapter is set by the time this runs.
			msgCenterLeShouAdapter.notifyDataSetChanged();
			page++;
		} else {
			// No rows left: the total passed here equals leShouData.size(), so dataComplete sets
			// result size 5; when leShouData is still null, dataComplete returns without doing
			// anything.
			dataComplete(listSize);
		}
		// The footer is stopped and the success toast shown on every call, including calls that
		// added no rows.
		lv_leshou.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
		MeTools.showToast(UIMsgCenterLeShou.this, "加载成功");
	}

	/**
	 * 查询我的数据
	 */
	private void queryLeShouData(final boolean refresh,int beginMsgId) {
		//1.网络判断
		if (!MeTools
				.isNetAvail(this)) {
			// Without a network nothing is fetched; only a refresh call stops the pull header.
			MeTools.toastNoNetWork(this);
			if (refresh) {
				lv_leshou.stopRefresh();
			}
		} else {
			//2.查询数据表中存在的最大的ID
			try {
				// Local list, separate from the field of the same name. The id of the first row
				// returned becomes begin_msg_id; an empty table gives 0, and if the lookup throws,
				// the caller's beginMsgId is kept.
				List<MsgCenterListVO> msgCenterListVO = db.queryMaxOrMinById("leshou");
				if(msgCenterListVO!=null&&msgCenterListVO.size()>0){
					MeA.i("query max id"+msgCenterListVO.get(0).id);
					beginMsgId = msgCenterListVO.get(0).id;
				}else{
					beginMsgId = 0;
				}
			} catch (Exception e) {
				MeA.e("query leshou data exception"+e);
			}
			// A missing customer number ends the call before any request is sent, again stopping
			// the header only for a refresh.
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				MeTools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
				if (refresh) {
					lv_leshou.stopRefresh();
				}
				return;
			}
			//区分刷新和加载更多，因为加载更多时是直接使用分页的方式，使用的数据直接取自分页才集合，所以不需要返回数据，只更新数据库即可
			MeA.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				// The progress dialog shown here is closed in onError, in onResponse, and in the
				// outer catch.
				MeTools.showDialog(this);
				// 创建ok请求对象
				String finalLSUrl = "https://app.example/customerapp/mc/queryMsgs";
				// GET request carrying user number, app, group, start id and login key; the JSON
				// body is parsed into MsgCenterLCXMSBean and handled by one of the two callbacks.
				OkHttpUtils
						.get()
						.url(finalLSUrl + "?user_no=" + AppContext.getCustomerNo()
								+ "&app=LFT&msg_group=LS_XMS&begin_msg_id=" + beginMsgId + "&loginKey="
								+ AppContext.getLoginKey())
						.build()
						.execute(
								new GenericsCallback<MsgCenterLCXMSBean>(
										new JsonGenericsSerializator()) {
									@Override
									public void onError(Call call,
											Exception e, int id) {
										MeTools.closeDialog();
										// Only a refresh has a header to update and stop; the
										// error toast is shown in both modes.
										if(refresh){
											lv_leshou.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
											lv_leshou.stopRefresh();
										}
										MeTools.showToast(
												UIMsgCenterLeShou.this,
												getResources()
														.getString(
																R.string.error_final_server));
										if (!TextUtils.isEmpty(e
												.toString())) {
											MeA.e(
															"msg center query leshou data fail:",
															e);
										}
									}

									@Override
									public void onResponse(
											MsgCenterLCXMSBean response,
											int id) {
										MeTools.closeDialog();
										// In refresh mode, new rows are stored and the list
										// rebuilt only when content is non-empty; with empty
										// content the shown list stays as it is, yet "刷新成功" is
										// still shown.
										if(refresh){
											if (response != null
													&& !TextUtils
															.isEmpty(response.code)) {
												if (TextUtils
														.equals(response.code,
																"0000")) {
													//刷新成功的数据存储到数据库中，再从数据库中查询数据
													if(response.content!=null&&response.content.size()>0){
														List<MsgCenterListVO> msgCenterListVO = processSort(response);
														try {
															// Stored before processFirstPage so the reload
															// includes the new rows; if add throws, the reload
															// is skipped as well.
															db.add(msgCenterListVO, "leshou");
															processFirstPage();
														} catch (Exception e) {
															MeA.e("refresh data add db fail"+e);
														}
													}
													MeTools.showToast(UIMsgCenterLeShou.this, "刷新成功");
												} else {
													if (!TextUtils
															.isEmpty(response.msg)) {
														MeTools.showToast(
																UIMsgCenterLeShou.this,
																response.msg);
													} else {
														MeTools.showToast(
																UIMsgCenterLeShou.this,
																"系统异常");
													}
												}
											}
											// Runs for any refresh response, including a null one
											// or one with an empty code, so the pull header always
											// stops.
											lv_leshou.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
											lv_leshou.stopRefresh();
										}else{
											//普通查询，数据库存在直接显示，数据库不存在从数据库重新查询数据
											if (response != null
													&& !TextUtils
															.isEmpty(response.code)) {
												if (TextUtils
														.equals(response.code,
																"0000")) {
													MeA.i("msg center query leshou data success");
													// Unlike the refresh branch, this path rebuilds the
													// list from the table even when content is empty.
													processLeShouData(response);
												} else {
													if (!TextUtils
															.isEmpty(response.msg)) {
														MeTools.showToast(
																UIMsgCenterLeShou.this,
																response.msg);
													} else {
														MeTools.showToast(
																UIMsgCenterLeShou.this,
																"系统异常");
													}
													MeA.e("msg center query leshou data fail");
												}
											}else{
												// Reached only when the response is null or its code
												// is empty.
												MeTools.showToast(
														UIMsgCenterLeShou.this,
														"查询数据失败");
											}
										}
									}
								});
			} catch (Exception e) {
				// Catches exceptions thrown while building or dispatching the request, before any
				// callback runs.
				MeTools.closeDialog();
				if(refresh){
					lv_leshou.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
					lv_leshou.stopRefresh();
					MeTools.showToast(
							UIMsgCenterLeShou.this,
							"系统异常");
				}
				MeA.e("msg center query leshou data exception" + e);
			}
		}
	}
	
	/**
	 * 消息进行排序
	 */
	private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response){
		msgCenterListVO.clear();
		try {
			// A single message is added directly; both callers pass only a response with at least
			// one message, so get(0) has an element. Example: ids 7, 3, 5 come back in the order
			// 3, 5, 7.
			if (response.content.size() > 1) {
				List<MsgCenterListVO> msgCenterGroupResponseData = response.content;
				Collections.sort(msgCenterGroupResponseData, new Comparator<MsgCenterListVO>() {

					@Override
					public int compare(MsgCenterListVO o1,
							MsgCenterListVO o2) {
						return o1.id.compareTo(o2.id);
					}
				});
				// Sorted ascending by id in place in response.content, then appended to the member
				// list, which is emptied first, so the returned list holds this response only.
				msgCenterListVO.addAll(msgCenterGroupResponseData);
			} else {
				msgCenterListVO.add(response.content.get(0));
			}
		} catch (Exception e) {
			// addAll follows the sort, so if sorting throws, the list returned is still empty.
			MeA.e("leshou sort error"+e);
		}
		return msgCenterListVO;
	}

	/**
	 * 查询我的消息数据
	 */
	private void processFirstPage() {
		//1.从数据库拿到数据
		leShouData = db
						.query("leshou");
		// The page list is rebuilt from scratch on every call, so pages added earlier by
		// onLoadMore are dropped and paging restarts at page 1.
		msgCenterListPage
				.clear();

		if (leShouData != null && leShouData.size() > 0) {		//内容不为空
			MeA.i("le shou data size"+leShouData.size());
			ll_msg_empty.setVisibility(View.GONE);
			// Shows the clear button again, undoing showEmptyData when rows have returned.
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			//页数置为1
			page = 1;
			//当数据小于或等于每页数据的最大数量时
			if(leShouData.size()<=20){
				msgCenterListPage.addAll(leShouData);
				// Example with 12 rows: all 12 are copied, and dataComplete(12) equals the total,
				// so the list gets result size 5.
				dataComplete(leShouData.size());
			}else{
				// Example with 45 rows: rows 0 to 19 are copied, and dataComplete(20) differs from
				// 45, so result size is 20, and onLoadMore continues from index 20.
				for(int i = 0;i<20;i++){
					msgCenterListPage.add(leShouData.get(i));
				}
				dataComplete(20);
			}
			
		} else {
			showEmptyData();
		}
		// A new adapter is built on each call and bound to the same msgCenterListPage object that
		// onLoadMore and the clear path change later.
		msgCenterLeShouAdapter = new MsgCenterLeShouAdapter(this,
				msgCenterListPage);
		lv_leshou.setAdapter(msgCenterLeShouAdapter);
	}
	
	public void dataComplete(int msgCenterPageSize) {
		// Returns while nothing has been loaded from the table yet.
		if (msgCenterListPage == null || leShouData == null) {
			return;
		}
		// When the count passed in equals the total number of loaded rows, the list view gets the
		// fixed value 5; otherwise it gets the count itself.
		if(msgCenterPageSize==leShouData.size()){
			lv_leshou.setResultSize(5);
		}else{
			lv_leshou.setResultSize(msgCenterPageSize);
		}
	}
	
	/**
	 * 处理查询到的消息数据
	 */
	protected void processLeShouData(MsgCenterLCXMSBean response){
		// Non-empty content is sorted and stored first; either way, the displayed list is then
		// rebuilt from the table.
		if (response.content != null && response.content.size() > 0) {
			List<MsgCenterListVO> msgCenterListVO = processSort(response);
			try {
				// Separate try blocks let a failed store still go on to rebuild the list from
				// whatever the table holds.
				db.add(msgCenterListVO, "leshou");
			} catch (Exception e) {
				MeA.e("store leshou data to db fail");
			}
			try {
				processFirstPage();
			} catch (Exception e) {
				MeA.e("query leshou data fail");
			}
		} else {	//服务器上查询到的内容为空，直接从数据库中查找数据
			try {
				processFirstPage();
			} catch (Exception e) {
				MeA.e("query leshou db fail"+e);
			}
		}
	}

	/**
	 * 删除一个月之前的数据
	 */
	private void deleteOneMouthAgoData() {
		try {
			// Runs in onCreate, before onResume's query, so both the start-id lookup and the first
			// page see the trimmed table.
			U.deleteOneMouthAgoData(db,"leshou");
		} catch (Exception e) {
			MeA.e("delete leshou one mouth ago data fail"+e);
		}
	}

	/**
	 * 消息分组已读
	 */
	private void readLeShou() {
		// Reports the group as read: it shows no progress dialog, and the result is only logged,
		// with a toast on error; it is called from onCreate and onStop.
		if (!MeTools
				.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else {
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				MeTools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
				return;
			}
			MeA.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				// 创建ok请求对象
				String finalLSReadUrl = "https://app.example/customerapp/mc/readGroup";
				// GET request with user number, app, group and login key, and no start id; the
				// body is parsed into MsgCenterGroupUnreadBean.
				OkHttpUtils
						.get()
						.url(finalLSReadUrl + "?user_no=" + AppContext.getCustomerNo()
								+ "&app=LFT&msg_group=LS_XMS&loginKey="
								+ AppContext.getLoginKey())
						.build()
						.execute(
								new GenericsCallback<MsgCenterGroupUnreadBean>(
										new JsonGenericsSerializator()) {
									@Override
									public void onError(Call call,
											Exception e, int id) {
										MeTools.showToast(
												UIMsgCenterLeShou.this,
												getResources()
														.getString(
																R.string.error_final_server));
										if (!TextUtils.isEmpty(e.toString())) {
											MeA.e(
															"msg center read leshou fail",
															e);
										}
									}

									@Override
									public void onResponse(
											MsgCenterGroupUnreadBean response,
											int id) {
										if (response != null
												&& !TextUtils
														.isEmpty(response.code)) {
											if (TextUtils.equals(
													response.code, "0000")) {
												MeA.i("msg center read leshou success");
											} else {
												if (!TextUtils
														.isEmpty(response.msg)) {
													MeA.e("msg center read leshou fail"
																	+ response.msg);
												} else {
													MeA.e("msg center read leshou fail");
												}
											}
										}
									}
								});
			} catch (Exception e) {
				MeA.e("msg center read leshou exception" + e);
			}
		}
	}

	/**
	 * 一键清除 清空服务器端数据和客户端数据库
	 */
	private void clearGroupData() {
		if (!MeTools
				.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else {
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				MeTools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
				return;
			}
			MeA.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				// The progress dialog is closed in both callbacks and in the outer catch.
				MeTools.showDialog(this);
				// 创建ok请求对象
				String finalLSClearUrl = "https://app.example/customerapp/mc/emptyMsgs";
				OkHttpUtils
						.get()
						.url(finalLSClearUrl + "?user_no=" + AppContext.getCustomerNo()
								+ "&app=LFT&msg_group=LS_XMS&loginKey="
								+ AppContext.getLoginKey())
						.build()
						.execute(
								new GenericsCallback<MsgCenterGroupUnreadBean>(
										new JsonGenericsSerializator()) {
									@Override
									public void onError(Call call,
											Exception e, int id) {
										MeTools.closeDialog();
										MeTools.showToast(
												UIMsgCenterLeShou.this,
												getResources()
														.getString(
																R.string.error_final_server));
										if (!TextUtils.isEmpty(e.toString())) {
											MeA.e(
															"clear leshou data fail:",
															e);
										}
									}

									@Override
									public void onResponse(
											MsgCenterGroupUnreadBean response,
											int id) {
										MeTools.closeDialog();
										// A null response, or one with an empty code, only closes
										// the dialog, and local data stays untouched.
										if (response != null
												&& !TextUtils
														.isEmpty(response.code)) {
											if (TextUtils.equals(
													response.code, "0000")) {
												MeA.i("clear leshou data success");
												MeTools.showToast(
														UIMsgCenterLeShou.this,
														getResources()
																.getString(
																		R.string.msg_center_clear_data_success));
												// Guarded because the adapter exists only after
												// processFirstPage has run at least once.
												if (msgCenterListPage != null && msgCenterLeShouAdapter != null) {
													msgCenterListPage.clear();
													msgCenterLeShouAdapter
															.notifyDataSetChanged();
												}
												// Set to an empty list rather than null, so
												// onLoadMore counts 0 rows and dataComplete(0) no
												// longer returns early but sets result size 5.
												leShouData = new ArrayList<MsgCenterListVO>();
												page = 0;
												try {
													// The local table is emptied only after the server
													// has confirmed the clear with "0000".
													clearDBDataByTable();
												} catch (Exception e) {
													MeA.e("clear leshou db data fail"+e);
												}
												showEmptyData();
											} else {
												if (!TextUtils
														.isEmpty(response.msg)) {
													MeTools.showToast(
															UIMsgCenterLeShou.this,
															response.msg);
												} else {
													MeTools.showToast(
															UIMsgCenterLeShou.this,
															"系统异常");
												}
												MeA.e("clear leshou data fail");
											}
										}
									}
								});
			} catch (Exception e) {
				MeTools.closeDialog();
				MeA.e("clear leshou data fail"+e);
			}
		}
	}
	
	/**
	 * 清空数据库表中的数据
	 */
	protected void clearDBDataByTable(){
		try {
			// Logs its own failure, so callers continue even when the table could not be cleared.
			db.clearDataByTable("leshou");
		} catch (Exception e) {
			MeA.e("clear leshou db data fail"+e);
		}
	}
	
	/**
	 * 返回键跳转
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed by returning true, so they have no effect while this screen has
		// focus.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return true;
		}

		// Back behaves like the header back button, and the event is reported as handled after
		// finishing.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(isNotification){	// 消息详情界面跳转
				Intent i = new Intent(this, MeUINavi.class);
				startActivity(i);
		        finish();
		      }else{
		        finish();
		    }
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * 没有消息数据时显示空界面
	 */
	private void showEmptyData(){
		// Also hides the clear button; processFirstPage shows it again once rows exist.
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		((TextView) findViewById(R.id.main_head_right_text))
				.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		// Reports the group as read again each time the screen stops, not only once at creation.
		readLeShou();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		this.db.closeDB();
	}
}
