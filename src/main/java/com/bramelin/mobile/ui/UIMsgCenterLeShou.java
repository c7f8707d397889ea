/*
 * Shows the message list for the LS_XMS group, kept in a local database table named "leshou". Each
 * query asks the server for messages starting at the id of the first row that queryMaxOrMinById
 * returns. The reply is sorted by id and added to the table, then the whole table is reloaded and
 * shown twenty rows at a time; onLoadMore appends the next twenty from that in-memory copy.
 * processFirstPage resets the full list, the visible list, the page counter and the adapter, and
 * clearGroupData empties them. The group is reported as read on create and on stop, and
 * U.deleteOneMouthAgoData runs on the table on create.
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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.MsgCenterLeShouAdapter;
import com.bramelin.mobile.db.DBManager;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.U;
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
 * 消息中心-乐收信息实现类
 * 
 */
public class UIMsgCenterLeShou extends Activity implements View.OnClickListener,
		AutoRefreshListView.IAutoListListener {

	/**
	 * Read from the launching intent in onResume. When true, going back by the head button or the
	 * back key opens UINavi before finishing instead of only finishing.
	 */
	private boolean isNotification;// 是否通知栏

	/**
	 * Every row of the leshou table as last loaded by processFirstPage; onLoadMore copies slices
	 * of it into msgCenterListPage. It is null until the first load and becomes an empty list
	 * after a successful clear.
	 */
	private List<MsgCenterListVO> leShouData;
	private DBManager db;
	/**
	 * Scratch list that processSort clears, refills and returns on each call, so what it holds is
	 * only valid until the next sort.
	 */
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<MsgCenterListVO>();// 查询数据
	/**
	 * Backing list of the adapter: rows are added or cleared here and the adapter is then
	 * notified, so it must stay the same instance that was passed to MsgCenterLeShouAdapter.
	 */
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<MsgCenterListVO>();
	/**
	 * Number of 20-row pages already copied into msgCenterListPage: processFirstPage sets it to 1
	 * when rows exist, onLoadMore increments it, and a successful clear resets it to 0.
	 */
	private int page = 0;// 记录加载到哪一页
	private MsgCenterLeShouAdapter msgCenterLeShouAdapter;
	private LinearLayout ll_msg_empty;
	private TextView tv_empty_text;
	private AutoRefreshListView lv_leshou;
	/**
	 * Assigned in processClear after the dialog callback is registered; the callback's button
	 * handlers dismiss through this field.
	 */
	private MsgCenterDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center_le_shou);
		// Opened before deleteOneMouthAgoData and any query touch the table; closed again in
		// onDestroy.
		db = new DBManager(this);
		initView();
		readLeShou();
		this.deleteOneMouthAgoData();
	}

	@Override
	protected void onResume() {
		// Read here rather than in onCreate. The non-refresh query that follows runs on every
		// resume, and its success path always rebuilds the first page from the table, even when
		// the server returns nothing new.
		isNotification = getIntent().getBooleanExtra("isNotification", false);
		this.queryLeShouData(false, 0);
		super.onResume();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// head
		((TextView) (findViewById(R.id.main_head_title)))
				.setText(R.string.msg_center_lsxms);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		((TextView) (findViewById(R.id.main_head_right_text)))
				.setText(getString(R.string.msg_center_clear));
		((TextView) (findViewById(R.id.main_head_right_text)))
				.setTextColor(getResources().getColor(R.color._333333));
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);
		ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
		tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);
		lv_leshou = (AutoRefreshListView) findViewById(R.id.lv_leshou);
		lv_leshou.enablePullLoad(true);
		lv_leshou.setAutoListListener(this);
		// This page size of 20 matches the literal 20 that processFirstPage and onLoadMore use
		// when slicing leShouData.
		lv_leshou.setPageSize(20);
		lv_leshou.setRefreshTime(this
				.getString(R.string.ptr_last_update_time)
				+ new Date().toLocaleString());
	}

	@Override
	public void onClick(View view) {
		Intent i;
		switch (view.getId()) {
		case R.id.main_head_back:
			if (isNotification) {
				i = new Intent(this, UINavi.class);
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

	/**
	 * 清空动作
	 */
	private void processClear() {

		// The callback is registered before the dialog is constructed. Its handlers read the
		// dialog field only when a button is clicked, and by then the field holds the instance
		// created below. Only the right button goes on to clearGroupData, after dismissing.
		MsgCenterDialog
				.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
					@Override
					public void onMsgCenterDialog(TextView tv_content,
							TextView tv_left, TextView tv_right) {
						tv_content
								.setText(getString(R.string.msg_center_tip_clear_content));
						tv_left.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});
						tv_right
								.setText(getString(R.string.msg_center_clear));
						tv_right.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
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
		// Pull-to-refresh takes the refresh branch of queryLeShouData. That branch stops the
		// refresh indicator on every path, but rebuilds the list only when new rows arrive.
		this.queryLeShouData(true, 0);
	}

	@Override
	public void onLoadMore() {
		// With 45 rows and page 1: 45 > 20 and 45 > 40, so indices 20 to 39 are added,
		// dataComplete(20) is called and page becomes 2. Next, 45 > 40 but not > 60, so indices 40
		// to 44 are added, dataComplete(5) is called and page becomes 3. After that 45 > 60 fails
		// and dataComplete(45) is called.
		int size = leShouData == null ? 0 : leShouData.size();
		if (size > page * 20) {
			if (size > (page + 1) * 20) {
				for (int i = page * 20; i < page * 20 + 20; i++) {
					A.i("page leshou index" + i);
					msgCenterListPage.add(leShouData.get(i));
				}
				dataComplete(20);
			} else {
				for (int i = page * 20; i < size; i++) {
					A.i("page leshou index" + i);
					msgCenterListPage.add(leShouData.get(i));
				}
				dataComplete(size - page * 20);
			}
			msgCenterLeShouAdapter.notifyDataSetChanged();
			page = page + 1;
		} else {
			dataComplete(size);
		}
		lv_leshou
				.stopLoadMore(this
						.getString(R.string.ptr_last_update_time)
						+ new Date().toLocaleString());
		// The stopLoadMore call and the success toast run on every call, including when no rows
		// were left to add.
		Tools.showToast(this, "加载成功");
	}

	/**
	 * 乐收信息查询功能
	 */
	private void queryLeShouData(final boolean refresh, int maxId) {
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(UIMsgCenterLeShou.this);
			if (refresh) {
				lv_leshou.stopRefresh();
			}
			return;
		}

		try {
			// The maxId argument is overwritten here. It becomes the id of the first row returned
			// for the table, or 0 when none are returned, and is then sent as begin_msg_id. It
			// keeps the passed value only if the lookup throws.
			List<MsgCenterListVO> queryMaxId = db
					.queryMaxOrMinById("leshou");
			if (null != queryMaxId && queryMaxId.size() > 0) {
				A.i("query max id" + queryMaxId.get(0).id);
				maxId = queryMaxId.get(0).id;
			} else {
				maxId = 0;
			}
		} catch (Exception e) {
			A.e("query leshou data exception" + e);
		}
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			Tools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
			if (refresh) {
				lv_leshou.stopRefresh();
			}
		} else {
			A.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				// The progress dialog opened here is closed in onError, in onResponse and in the
				// catch block below.
				Tools.showDialog(UIMsgCenterLeShou.this);
				String url = "https://v.msgcenter.example/customerapp/mc/queryMsgs";

				OkHttpUtils
						.get()//
						.url(url
								+ "?user_no=" + AppContext.getCustomerNo()
								+ "&app=LFT"
								+ "&msg_group=LS_XMS"
								+ "&begin_msg_id=" + maxId + "&loginKey="
								+ AppContext.getLoginKey())//
						.build()//
						.execute(
								new GenericsCallback<MsgCenterLCXMSBean>(
										new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call,
											Exception e, int id) {
										Tools.closeDialog();
										if (refresh) {
											lv_leshou
													.setRefreshTime(UIMsgCenterLeShou.this
															.getString(R.string.ptr_last_update_time)
															+ new Date()
																	.toLocaleString());
											lv_leshou.stopRefresh();
										}
										Tools.showToast(
												UIMsgCenterLeShou.this,
												getResources()
														.getString(
																R.string.error_final_server));
										if (!TextUtils.isEmpty(e.toString())) {
											A.e(
													"msg center query leshou data fail:",
													e);
										}
									}

									@Override
									public void onResponse(
											MsgCenterLCXMSBean response, int id) {
										Tools.closeDialog();
										// Refresh path: rows are stored and redisplayed only when
										// the code is "0000" and content is non-empty. If db.add
										// throws, processFirstPage is skipped and the previously
										// shown list stays as it was.
										if (refresh) {
											if (response != null
													&& !TextUtils
															.isEmpty(response.code)) {
												if (TextUtils
														.equals(
																response.code,
																"0000")) {
													if (null != response.content
															&& response.content
																	.size() > 0) {
														List<MsgCenterListVO> msgCenterListVO = processSort(response);
														try {
															db.add(
																	msgCenterListVO,
																	"leshou");
															processFirstPage();
														} catch (Exception e) {
															A
																	.e("refresh data add db fail"
																			+ e);
														}
													}
													Tools.showToast(
															UIMsgCenterLeShou.this,
															"刷新成功");
												} else {
													if (!TextUtils
															.isEmpty(response.msg)) {
														Tools.showToast(
																UIMsgCenterLeShou.this,
																response.msg);
													} else {
														Tools.showToast(
																UIMsgCenterLeShou.this,
																"系统异常");
													}
												}
											}
											lv_leshou
													.setRefreshTime(UIMsgCenterLeShou.this
															.getString(R.string.ptr_last_update_time)
															+ new Date()
																	.toLocaleString());
											lv_leshou.stopRefresh();
										} else {
											if (response != null
													&& !TextUtils
															.isEmpty(response.code)) {
												if (TextUtils
														.equals(
																response.code,
																"0000")) {
													A
															.i("msg center query leshou data success");
													processLeShouData(response);
												} else {
													if (!TextUtils
															.isEmpty(response.msg)) {
														Tools.showToast(
																UIMsgCenterLeShou.this,
																response.msg);
													} else {
														Tools.showToast(
																UIMsgCenterLeShou.this,
																"系统异常");
													}
													A
															.e("msg center query leshou data fail");
												}
											} else {
												Tools.showToast(
														UIMsgCenterLeShou.this,
														"查询数据失败");
											}
										}
									}
								});
			} catch (Exception e) {
				Tools.closeDialog();
				if (refresh) {
					lv_leshou
							.setRefreshTime(getString(R.string.ptr_last_update_time)
									+ new Date().toLocaleString());
					lv_leshou.stopRefresh();
					Tools.showToast(this, "系统异常");
				}
				A.e("msg center query leshou data exception" + e);
			}
		}
	}

	/**
	 * Sorts response.content in place by ascending id and copies it into the shared
	 * msgCenterListVO field, which is returned; a single element is copied without sorting.
	 * Callers check that content is non-empty first, because get(0) on an empty list would throw
	 * here and only be logged, leaving an empty list.
	 */
	private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
		msgCenterListVO.clear();
		try {
			if (response.content.size() > 1) {
				List<MsgCenterListVO> msgCenterGroupResponseData = response.content;
				Collections.sort(msgCenterGroupResponseData,
						new Comparator<MsgCenterListVO>() {
							@Override
							public int compare(MsgCenterListVO o1,
									MsgCenterListVO o2) {
								return o1.id.compareTo(o2.id);
							}
						});
				msgCenterListVO.addAll(msgCenterGroupResponseData);
			} else {
				msgCenterListVO.add(response.content.get(0));
			}
		} catch (Exception e) {
			A.e("leshou sort error" + e);
		}
		return msgCenterListVO;
	}

	/**
	 * 获取第一页显示数据
	 */
	private void processFirstPage() {
		// Reloads every row from the table, so rows just added by db.add are included. It then
		// sets page to 1 and puts at most the first 20 rows in the visible list. With 7 rows all 7
		// are shown and dataComplete(7) is called; with 30 rows, indices 0 to 19 are shown and
		// dataComplete(20) is called.
		leShouData = db.query("leshou");
		msgCenterListPage.clear();
		if (null != leShouData && leShouData.size() > 0) {
			A.i("le shou data size" + leShouData.size());
			ll_msg_empty.setVisibility(View.GONE);
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			page = 1;
			if (leShouData.size() <= 20) {
				msgCenterListPage.addAll(leShouData);
				dataComplete(leShouData.size());
			} else {
				for (int i = 0; i < 20; i++) {
					msgCenterListPage.add(leShouData.get(i));
				}
				dataComplete(20);
			}
		} else {
			// 显示没有数据的提示
			showEmptyData();
		}
		// A new adapter is created on every call, even when the table is empty, so afterwards the
		// list view is always bound to msgCenterListPage.
		msgCenterLeShouAdapter = new MsgCenterLeShouAdapter(this,
				msgCenterListPage);
		lv_leshou.setAdapter(msgCenterLeShouAdapter);
	}

	/**
	 * 页面处理后每次都要执行的函数
	 * 
	 * @param msgCenterPageSize
	 *            处理页面大小
	 */
	public void dataComplete(int msgCenterPageSize) {
		// Passes 5 to setResultSize when the count equals the size of leShouData, and otherwise
		// passes the count itself. With 45 rows, dataComplete(20) passes 20 and dataComplete(45)
		// passes 5. Nothing happens before leShouData is first loaded.
		if (msgCenterListPage != null && leShouData != null) {
			if (msgCenterPageSize == leShouData.size()) {
				lv_leshou.setResultSize(5);
			} else {
				lv_leshou.setResultSize(msgCenterPageSize);
			}
		}

	}

	/**
	 * 处理乐收信息查询
	 */
	protected void processLeShouData(MsgCenterLCXMSBean response) {
		// Storing and reloading are wrapped in separate try blocks, so a failed add still lets
		// processFirstPage show what the table already holds.
		if (null != response.content && response.content.size() > 0) {
			List<MsgCenterListVO> msgCenterListVO = processSort(response);
			try {
				db.add(msgCenterListVO, "leshou");
			} catch (Exception e) {
				A
						.e("store leshou data to db fail");
			}
			try {
				processFirstPage();
			} catch (Exception e) {
				A
						.e("query leshou data fail");
			}
		} else {
			try {
				processFirstPage();
			} catch (Exception e) {
				A
						.e("query leshou db fail" + e);
			}
		}
	}

	/**
	 * 删除一个月前的数据
	 */
	private void deleteOneMouthAgoData() {
		try {
			// Failures are only logged, so onCreate goes on normally.
			U.deleteOneMouthAgoData(db,
					"leshou");
		} catch (Exception e) {
			A
					.e("delete leshou one mouth ago data fail" + e);
		}
	}

	/**
	 * 进入页面读取，离开页面时重新读取
	 */
	private void readLeShou() {
		// Sends the readGroup request for the group. The reply is only logged and never changes
		// the list, and unlike the query and clear requests no progress dialog is shown.
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(UIMsgCenterLeShou.this);
			return;
		}
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			Tools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
		} else {
			A.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				String url = "https://v.msgcenter.example/customerapp/mc/readGroup";

				OkHttpUtils
						.get()//
						.url(url
								+ "?user_no=" + AppContext.getCustomerNo()
								+ "&app=LFT"
								+ "&msg_group=LS_XMS"
								+ "&loginKey=" + AppContext.getLoginKey())//
						.build()//
						.execute(
								new GenericsCallback<MsgCenterGroupUnreadBean>(
										new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call,
											Exception e, int id) {
										Tools.showToast(
												UIMsgCenterLeShou.this,
												getResources()
														.getString(
																R.string.error_final_server));
										if (!TextUtils.isEmpty(e.toString())) {
											A.e(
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
											if (TextUtils
													.equals(
															response.code,
															"0000")) {
												A
														.i("msg center read leshou success");
											} else {
												if (!TextUtils
														.isEmpty(response.msg)) {
													A
															.e("msg center read leshou fail"
																	+ response.msg);
												} else {
													A
															.e("msg center read leshou fail");
												}
											}
										}
									}
								});
			} catch (Exception e) {
				A.e("msg center read leshou exception" + e);
			}
		}
	}

	/**
	 * 清理动作数据
	 */
	private void clearGroupData() {
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(UIMsgCenterLeShou.this);
			return;
		}
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			Tools.showToast(UIMsgCenterLeShou.this, "用户编号为空");
		} else {
			A.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				Tools.showDialog(UIMsgCenterLeShou.this);
				String url = "https://v.msgcenter.example/customerapp/mc/emptyMsgs";

				OkHttpUtils
						.get()//
						.url(url
								+ "?user_no=" + AppContext.getCustomerNo()
								+ "&app=LFT"
								+ "&msg_group=LS_XMS"
								+ "&loginKey=" + AppContext.getLoginKey())//
						.build()//
						.execute(
								new GenericsCallback<MsgCenterGroupUnreadBean>(
										new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call,
											Exception e, int id) {
										Tools.closeDialog();
										Tools.showToast(
												UIMsgCenterLeShou.this,
												getResources()
														.getString(
																R.string.error_final_server));
										if (!TextUtils.isEmpty(e.toString())) {
											A.e(
													"clear leshou data fail:",
													e);
										}
									}

									@Override
									public void onResponse(
											MsgCenterGroupUnreadBean response,
											int id) {
										Tools.closeDialog();
										if (response != null
												&& !TextUtils
														.isEmpty(response.code)) {
											if (TextUtils
													.equals(
															response.code,
															"0000")) {
												A
														.i("clear leshou data success");
												Tools.showToast(
														UIMsgCenterLeShou.this,
														getResources()
																.getString(
																		R.string.msg_center_clear_data_success));
												// On success the in-memory state is reset before the
												// table is cleared. The visible list is emptied,
												// leShouData becomes an empty list and page returns
												// to 0, so a later onLoadMore sees size 0 and adds
												// nothing.
												if (msgCenterListPage != null && msgCenterLeShouAdapter != null) {
													msgCenterListPage.clear();
													msgCenterLeShouAdapter
															.notifyDataSetChanged();
												}
												leShouData = new ArrayList<MsgCenterListVO>();
												page = 0;
												try {
													clearDBDataByTable();
												} catch (Exception e) {
													A
															.e("clear leshou db data fail"
																	+ e);
												}
												// Shows the empty hint and hides the head clear
												// button; processFirstPage makes the button visible
												// again once rows exist.
												showEmptyData();
											} else {
												if (!TextUtils
														.isEmpty(response.msg)) {
													Tools.showToast(
															UIMsgCenterLeShou.this,
															response.msg);
												} else {
													Tools.showToast(
															UIMsgCenterLeShou.this,
															"系统异常");
												}
												A
														.e("clear leshou data fail");
											}
										}
									}
								});
			} catch (Exception e) {
				Tools.closeDialog();
				A.e("clear leshou data fail" + e);
			}
		}
	}

	/**
	 * 根据表名清理数据库表中的数据
	 */
	protected void clearDBDataByTable() {
		try {
			db.clearDataByTable("leshou");
		} catch (Exception e) {
			A.e("clear leshou db data fail" + e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true without calling super, so they are consumed here. Back follows
		// the same route as the head back button and also returns true.
		boolean flg = true;
		Intent i;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// 音量键直接消费
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isNotification) {
				i = new Intent(this, UINavi.class);
				startActivity(i);
				finish();
			} else {
				finish();
			}
		} else {
			flg = super.onKeyDown(keyCode, event);
		}
		return flg;
	}

	/**
	 * 显示空信息
	 */
	private void showEmptyData() {
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		// Calls readLeShou again when the activity stops, before super.onStop.
		readLeShou();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes the DBManager opened in onCreate, after super.onDestroy.
		super.onDestroy();
		db.closeDB();
	}
}
