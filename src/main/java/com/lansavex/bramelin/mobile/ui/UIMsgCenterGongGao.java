/*
 * Shows the messages of group BROAD_CALL in a list paged 20 rows at a time, with a local copy kept
 * in the "gonggao" table. On resume and on pull-to-refresh it asks queryMsgs for messages from the
 * id read from that table onward, sorts and stores any it gets, then reloads the whole table into
 * gonggaoData and shows the first page. Load-more copies the next 20-row slice of gonggaoData into
 * msgCenterListPage, the list behind the adapter. The header's right button clears the messages on
 * the server and then locally, after the user confirms. readGroup is called on create and on stop,
 * and the database is closed on destroy.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.MsgCenterGongGaoAdapter;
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
 * Listens to its own header clicks and to the list's refresh and load-more callbacks.
 */
public class UIMsgCenterGongGao extends Activity implements View.OnClickListener,
		AutoRefreshListView.IAutoListListener {

	private AutoRefreshListView lv_gonggao;
	/**
	 * Reusable buffer filled by processSort and returned to its callers, so the list they pass to
	 * db.add is this field.
	 */
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();
	/**
	 * Every row read from the "gonggao" table by processFirstPage. It is null until the first
	 * rebuild and an empty list after a clear; onLoadMore pages through it.
	 */
	private List<MsgCenterListVO> gonggaoData;
    private MsgCenterDialog dialog;
	private TextView tv_empty_text;
	private LinearLayout ll_msg_empty;
	private DBManager db;
	/**
	 * Number of 20-row pages already copied into msgCenterListPage. processFirstPage sets it to 1,
	 * each successful load-more adds 1, and a clear resets it to 0.
	 */
	private int page = 0;
	private MsgCenterGongGaoAdapter msgCenterGongGaoAdapter;
	/**
	 * Rows currently shown; the adapter holds this same list, so changes need
	 * notifyDataSetChanged.
	 */
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_msg_center_gong_gao);
		// The DBManager must exist before deleteOneMouthAgoData and the later queries use it;
		// onDestroy closes it.
		db = new DBManager(this);
		initView();
		readGongGao();
		// Hands the "gonggao" table to U.deleteOneMouthAgoData; any exception is only logged.
		deleteOneMouthAgoData();
	}

	private void initView() {
		TextView tv_head = (TextView) findViewById(R.id.main_head_title);
		tv_head.setText(R.string.msg_center_yxhd);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		((TextView) findViewById(R.id.main_head_right_text))
				.setText(getString(R.string.msg_center_clear));
		((TextView) findViewById(R.id.main_head_right_text))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text))
				.setOnClickListener(this);

		ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);
		tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);
		
		lv_gonggao = (AutoRefreshListView) findViewById(R.id.lv_gonggao);
		// Matches the hard-coded slice size of 20 in processFirstPage and onLoadMore.
		lv_gonggao.setPageSize(20);
		lv_gonggao.setVisibility(View.VISIBLE);
		
		lv_gonggao.enablePullLoad(true);
		lv_gonggao.setAutoListListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			processClear();
			break;
		default:
			break;
		}

	}

	private void processClear() {
		// The content and button setup is registered before the dialog is built. The click
		// handlers read the dialog field, which is assigned below before show, so it is set by the
		// time a button can be pressed.
		MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {

			@Override
			public void onMsgCenterDialog(TextView tv_content,
					TextView tv_left, TextView tv_right) {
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
						// The local list and table are only cleared once the server reports
						// success, inside clearGroupData.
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
		// Non-refresh query: on success it goes through processGongGaoData, which rebuilds the
		// list from the database even when no new messages arrive.
		queryGongGaoData(false, 0);
	}

	/**
	 * 下拉刷新监听器
	 * */
	@Override
	public void onRefresh() {
		queryGongGaoData(true, 0);
	}

	/**
	 * 上拉加载更多
	 * */
	@Override
	public void onLoadMore() {
		// Copies the next slice of gonggaoData. For example, with 45 rows and page 1, rows 20 to
		// 39 are added, dataComplete(20) runs and page becomes 2. The next call adds 40 to 44,
		// calls dataComplete(5) and sets page to 3. A further call finds 45 not above 60 and calls
		// dataComplete(45). When gonggaoData is null, nothing is added, but the list is still
		// stopped and the toast is still shown.
		if (gonggaoData != null) {
			int size = gonggaoData.size();
			if (size > page * 20) {
				if (size > (page + 1) * 20) {
					for (int i = page * 20; i < page * 20 + 20; i++) {
						MeA.i("page gonggao index" + i);
						msgCenterListPage.add(gonggaoData.get(i));
					}
					dataComplete(20);
				} else {
					for (int i = page * 20; i < size; i++) {
						MeA.i("page gonggao index" + i);
						msgCenterListPage.add(gonggaoData.get(i));
					}
					dataComplete(size - page * 20);
				}
				msgCenterGongGaoAdapter.notifyDataSetChanged();
				page++;
			} else {
				// Nothing is left to add. Passing the full size makes dataComplete pass 5.
				dataComplete(size);
			}
		}

		// Runs on every call, including when no rows were added, so the load-more state is always
		// ended.
		lv_gonggao.stopLoadMore(getString(R.string.ptr_last_update_time)
				+ new Date().toLocaleString());
		MeTools.showToast(this, "加载成功");
	}

	public void dataComplete(int msgCenterPageSize) {
		if (msgCenterListPage != null && gonggaoData != null) {
			// When the count equals the total number of rows, the fixed value 5 is passed instead.
			// For example, 12 rows on the first page gives 12 == 12 and passes 5, while 20 of 30
			// rows passes 20.
			if (msgCenterPageSize == gonggaoData.size()) {
				lv_gonggao.setResultSize(5);
			} else {
				lv_gonggao.setResultSize(msgCenterPageSize);
			}
		}
	}

	private void queryGongGaoData(final boolean refresh, int maxId) {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			if (refresh) {
				lv_gonggao.stopRefresh();
			}
		} else {

			try {
				// The id of the first row this query returns becomes begin_msg_id, or 0 for an
				// empty table. This replaces the maxId argument; the argument is kept only if the
				// query throws.
				List<MsgCenterListVO> gongggao = db.queryMaxOrMinById2("gonggao");

				if (gongggao != null && gongggao.size() > 0) {
					MeA.i("query max id" + gongggao.get(0).id);
					maxId = gongggao.get(0).id;
				} else {
					maxId = 0;
				}
			} catch (Exception e) {
				MeA.e("query gonggao data exception" + e);
			}

			// Without a customer number no request is sent; a pull-to-refresh is still stopped.
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				MeTools.showToast(this, "用户编号为空");
				if (refresh) {
					lv_gonggao.stopRefresh();
				}
			} else {
				MeA.i("CustomerNo"
						+ AppContext.getCustomerNo());
				try {
					MeTools.showDialog(this);
					String url = "https://v.merchant-app.example/customerapp/mc/queryMsgs";
					
					// GET with user_no, app, msg_group=BROAD_CALL, the starting message id and
					// loginKey. The callbacks run later, so the refresh state is ended inside them
					// rather than here.
					OkHttpUtils
							.get()
							.url(url
									+ "?user_no="
									+ AppContext.getCustomerNo()
									+ "&app=LFT&msg_group=BROAD_CALL&begin_msg_id="
									+ maxId
									+ "&loginKey="
									+ AppContext.getLoginKey()
									)
							.build()
							.execute(
									new GenericsCallback<MsgCenterLCXMSBean>(
											new JsonGenericsSerializator()) {
										@Override
										public void onError(Call call,
												Exception e, int id) {
											MeTools.closeDialog();
											if (refresh) {
												lv_gonggao
														.setRefreshTime(getString(R.string.ptr_last_update_time)
																+ new Date()
																		.toLocaleString());
												lv_gonggao.stopRefresh();
											}
											MeTools.showToast(
													UIMsgCenterGongGao.this,
													getResources()
															.getString(
																	R.string.error_final_server));
											if (!TextUtils.isEmpty(e
													.toString())) {
												MeA
														.e(
																"msg center query gongao fail:",
																e);
											}
										}

										@Override
										public void onResponse(
												MsgCenterLCXMSBean response, int id) {
											MeTools.closeDialog();
											// Refresh path: the list is rebuilt only when the
											// server returns new rows. Either way, the refresh
											// time is updated and the refresh stopped afterwards,
											// even when the response is null or has no code.
											if (refresh) {
												if (response != null
														&& !TextUtils
																.isEmpty(response.code)) {
													if (TextUtils
															.equals(
																	response.code,
																	"0000")) {
														// db.add and processFirstPage share one try, so a
														// failure to store also skips the rebuild here.
														if (response.content != null
																&& response.content
																		.size() > 0) {
															List<MsgCenterListVO> msgCenterListVO = processSort(response);

															try {
																db.add(msgCenterListVO,
																		"gonggao");
																processFirstPage();
															} catch (Exception e) {
																MeA
																		.e("refresh gonggao data add db fail"
																				+ e);
															}
														}
														MeTools.showToast(
																UIMsgCenterGongGao.this,
																"刷新成功");
													} else {
														if (!TextUtils
																.isEmpty(response.msg)) {
															MeTools.showToast(
																	UIMsgCenterGongGao.this,
																	response.msg);
														} else {
															MeTools.showToast(
																	UIMsgCenterGongGao.this,
																	"系统异常");
														}
													}
												}
												lv_gonggao
														.setRefreshTime(getString(R.string.ptr_last_update_time)
																+ new Date()
																		.toLocaleString());
												lv_gonggao.stopRefresh();
											} else {
												if (response != null
														&& !TextUtils
																.isEmpty(response.code)) {
													if (TextUtils
															.equals(
																	response.code,
																	"0000")) {
														MeA
																.i("msg center query gonggao success");

														// Non-refresh path: stores and rebuilds via
														// processGongGaoData, which also rebuilds when the
														// content is empty or null.
														processGongGaoData(response);
													} else {
														if (!TextUtils
																.isEmpty(response.msg)) {
															MeTools.showToast(
																	UIMsgCenterGongGao.this,
																	response.msg);
														} else {
															MeTools.showToast(
																	UIMsgCenterGongGao.this,
																	"系统异常");
														}
														MeA
																.e("msg center query gonggao fail");
													}
												} else {
													MeTools.showToast(
															UIMsgCenterGongGao.this,
															"查询数据失败");
												}
											}

										}

									});
				} catch (Exception e) {
					// A request that throws before sending still closes the progress dialog; the
					// refresh is only ended when one was started.
					MeTools.closeDialog();
					if (refresh) {
						lv_gonggao.setRefreshTime(getString(R.string.ptr_last_update_time)
								+ new Date().toLocaleString());
						lv_gonggao.stopRefresh();
						MeTools.showToast(this, "系统异常");
					}
					MeA.e("msg center query gonggao exception"
							+ e);
				}
			}
		}
	}

	/**
	 * Sorts ascending by id before storing. Results go to the activity-level list, emptied first,
	 * and that list is returned. A sort failure, such as a null id, is logged, and the list is
	 * returned as built so far.
	 */
	private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
		msgCenterListVO.clear();
		try {
			if (response.content.size() > 1) {
				List<MsgCenterListVO> msgCenterGroupResponseData = response.content;
				// Collections.sort reorders response.content itself, then the sorted rows are
				// copied into the buffer.
				Collections.sort(msgCenterGroupResponseData,
						new Comparator<MsgCenterListVO>() {
							@Override
							public int compare(MsgCenterListVO data1,
									MsgCenterListVO data2) {
								return data1.id.compareTo(data2.id);

							}
						});
				msgCenterListVO.addAll(msgCenterGroupResponseData);
			} else {
				// A single row needs no sorting and is added directly.
				msgCenterListVO.add(response.content.get(0));
			}

		} catch (Exception e) {
			MeA.e("gonggao sort error" + e);
		}
		return msgCenterListVO;
	}

	private void processFirstPage() {
		// Reloads the whole table rather than appending the new rows, so the list reflects
		// everything stored so far.
		gonggaoData = db.query("gonggao");

		msgCenterListPage.clear();
		if (gonggaoData != null && gonggaoData.size() > 0) {
			MeA.i("gong gao data size" + gonggaoData.size());
			ll_msg_empty.setVisibility(View.GONE);
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			// The first page is now shown, so the next load-more starts at index 20.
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
		// A new adapter is set on every rebuild, including the empty case, where it wraps the
		// cleared list.
		msgCenterGongGaoAdapter = new MsgCenterGongGaoAdapter(this,
				msgCenterListPage);
		lv_gonggao.setAdapter(msgCenterGongGaoAdapter);
	}
	
	protected void processGongGaoData(MsgCenterLCXMSBean response) {
		if (response.content != null && response.content.size() > 0) {

			List<MsgCenterListVO> msgCenterListVO = processSort(response);

			// Storing and rebuilding sit in separate try blocks, so the list is still rebuilt from
			// the existing rows if storing fails.
			try {
				db.add(msgCenterListVO,
						"gonggao");
			} catch (Exception e) {
				MeA.e("store gonggao data to db fail");
			}
			
			try {
				processFirstPage();
			} catch (Exception e) {
				MeA.e("query gonggao data fail");
			}
		} else {
			try {
				
				processFirstPage();
			} catch (Exception e) {
				MeA.e("query db fail" + e);
			}

		}

	}

	private void deleteOneMouthAgoData() {
		try {
			U.deleteOneMouthAgoData(db,"gonggao");
		} catch (Exception e) {
			MeA.e("delete gonggao one mouth ago data fail" + e);
		}
	}

	/**
	 * Calls readGroup for BROAD_CALL and only logs the outcome; nothing on screen changes. It runs
	 * on create and again on stop.
	 */
	private void readGongGao() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToast(this, "用户编号为空");
		} else {
			MeA
					.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				String url = "https://v.merchant-app.example/customerapp/mc/readGroup";

				OkHttpUtils
						.get()
						.url(url
								+ "?user_no="
								+ AppContext.getCustomerNo()
								+ "&app=LFT&msg_group=BROAD_CALL&loginKey="
								+ AppContext.getLoginKey()
								)
						.build()
						.execute(
								new GenericsCallback<MsgCenterGroupUnreadBean>(
										new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call,
											Exception e, int id) {
										if (!TextUtils.isEmpty(e.toString())) {
											MeA.e(
													"msg center read gonggao fail:",
													e);
										}
									}

									@Override
									public void onResponse(
											MsgCenterGroupUnreadBean response, int id) {
										if (response != null
												&& !TextUtils
														.isEmpty(response.code)) {
											if (TextUtils
													.equals(
															response.code,
															"0000")) {
												MeA
														.i("msg center read gongao success");
											} else {
												if (!TextUtils
														.isEmpty(response.msg)) {

													MeA
															.e("msg center read gonggao fail"
																	+ response.msg);
												} else {
													MeA
															.e("msg center read gonggao fail");
												}
											}
										}
									}

								});
			} catch (Exception e) {
				MeA.e("msg center read gonggao exception" + e);
			}
		}
	}
	
	/**
	 * Clears on the server first; the shown list, gonggaoData, page and the local table are reset
	 * only when the response code is "0000".
	 */
	private void clearGroupData() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToast(this, "用户编号为空");
		} else {
			MeA
					.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				MeTools.showDialog(this);
				String url = "https://v.merchant-app.example/customerapp/mc/emptyMsgs";

				OkHttpUtils
						.get()
						.url(url
								+ "?user_no="
								+ AppContext.getCustomerNo()
								+ "&app=LFT&msg_group=BROAD_CALL&loginKey="
								+ AppContext.getLoginKey()
								)
						.build()
						.execute(
								new GenericsCallback<MsgCenterGroupUnreadBean>(
										new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call,
											Exception e, int id) {
										MeTools.closeDialog();
										MeTools.showToast(
												UIMsgCenterGongGao.this,
												getResources()
														.getString(
																R.string.error_final_server));
										if (!TextUtils.isEmpty(e
												.toString())) {
											MeA
													.e(
															"clear gonggao data fail:",
															e);
										}
									}

									@Override
									public void onResponse(
											MsgCenterGroupUnreadBean response, int id) {
										MeTools.closeDialog();
										if (response != null
												&& !TextUtils
														.isEmpty(response.code)) {
											if (TextUtils
													.equals(
															response.code,
															"0000")) {
												MeA
														.i("clear gonggao data success");
												MeTools.showToast(
														UIMsgCenterGongGao.this,
														getResources()
																.getString(
																		R.string.msg_center_clear_data_success));

												// The adapter is null if no rebuild has happened
												// yet, so the adapter is only notified when it
												// exists.
												if (msgCenterListPage != null && msgCenterGongGaoAdapter != null) {
													msgCenterListPage.clear();
													msgCenterGongGaoAdapter
															.notifyDataSetChanged();
												}
												// An empty list instead of null lets onLoadMore
												// reach dataComplete(0), which passes 5.
												gonggaoData = new ArrayList<MsgCenterListVO>();
												page = 0;
												
												try {
													clearDBDataByTable();
												} catch (Exception e) {
													MeA.e("clear gonggao db data fail" +e);
												}
												showEmptyData();
											} else {
												if (!TextUtils
														.isEmpty(response.msg)) {
													MeTools.showToast(
															UIMsgCenterGongGao.this,
															response.msg);
												} else {
													MeTools.showToast(
															UIMsgCenterGongGao.this,
															"系统异常");
												}
												MeA
														.e("clear gonggao data fail");
											}
										}
									}

								});
			} catch (Exception e) {
				MeTools.closeDialog();
				MeA.e("clear gonggao data fail" + e);
			}
		}
	}

	/**
	 * Removes every stored row of "gonggao"; failures are only logged.
	 */
	protected void clearDBDataByTable() {
		try {
			db.clearDataByTable("gonggao");
		} catch (Exception e) {
			MeA.e("clear gonggao db data fail" +e);
		}
	}
	
	/**
	 * Also hides the clear button, so there is nothing to clear until processFirstPage finds rows
	 * again.
	 */
	private void showEmptyData(){
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.GONE);
	}
	
	@Override
	protected void onStop() {
		// Runs before super.onStop, each time the screen stops.
		readGongGao();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed after super.onDestroy; nothing should use db after this.
		db.closeDB();
	}

}
