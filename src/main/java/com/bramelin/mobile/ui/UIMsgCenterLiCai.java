/*
 * Shows the LC_XMS message group, keeping a local copy in the "licai" table of DBManager and
 * revealing it 20 rows at a time in an AutoRefreshListView. On create it marks the group read on
 * the server and calls U.deleteOneMouthAgoData on the table. Each onResume and each
 * pull-to-refresh asks the server for messages starting at the largest stored id, sorts them by id
 * and adds them to the table. processFirstPage then reloads the whole table into licaiData and
 * shows its first 20 rows, and onLoadMore appends each further slice. The clear button empties the
 * group on the server first, and only after a "0000" reply resets the lists, the page counter and
 * the table.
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
import com.bramelin.mobile.adptr.MsgCenterLiCaiAdapter;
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

//理财信息首页
public class UIMsgCenterLiCai extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
	private LinearLayout ll_msg_empty;                                  //无数据
	private TextView tv_empty_text;                                     //空数据显示文字
	/**
	 * Scratch list that processSort clears and refills on every call and then returns; the result
	 * is the same object each time, so it holds only until the next processSort call.
	 */
	private List<MsgCenterListVO> msgCenterListVO = new ArrayList<>();  //拼接排序
	/**
	 * Backing list of the adapter: processFirstPage clears it and puts in up to 20 rows,
	 * onLoadMore appends, and clearGroupData empties it.
	 */
	private List<MsgCenterListVO> msgCenterListPage = new ArrayList<>();//页面展示分页数据
	/**
	 * Full snapshot of the table from the last processFirstPage; null until then, and set to an
	 * empty list after a successful clear.
	 */
	private List<MsgCenterListVO> licaiData;                            //理财数据
	private AutoRefreshListView lv_licai;                               //listview
	private MsgCenterLiCaiAdapter msgCenterLiCaiAdapter;                //理财适配器
	private DBManager db;                                               //数据库
	/**
	 * Number of 20-row pages already in msgCenterListPage, so the next slice starts at index page
	 * * 20; 1 after processFirstPage finds rows, 0 after a clear.
	 */
	private int page = 0;                                               //分页页码
	/**
	 * Read from the launching intent in onResume; decides whether going back opens UINavi.
	 */
	private boolean isNotification;                                     //从推送跳转
	/**
	 * Assigned in processClear after the content callback is registered; the dialog's button
	 * listeners dismiss it through this field.
	 */
	private MsgCenterDialog dialog = null;                              //清空对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center_li_cai);
		// The DB must exist before readLiCai, the purge and the onResume query use it; it is
		// closed in onDestroy.
		db = new DBManager(this);                                       //数据库实例化
		initView();                                                     //控件实例化
		// The read service runs here and again in onStop.
		readLiCai();                                                    //已读服务
		deleteOneMouthAgoData();
	}

	@Override
	protected void onResume() {
		isNotification = this.getIntent().getBooleanExtra("isNotification", false);//返回(进入)类型
		// Runs on every return to the foreground, not only the first; the 0 passed is replaced
		// inside by the largest stored id.
		queryLiCaiData(false, 0);                                       //查询服务器数据插入数据库
		super.onResume();
	}

	/**
	 * 标题初始化&控件实例化
	 */
	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.msg_center_lcxms);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_clear));
		((TextView) findViewById(R.id.main_head_right_text)).setTextColor(getResources().getColor(R.color._333333));
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);

		ll_msg_empty = (LinearLayout) findViewById(R.id.ll_msg_empty);  //空数据
		tv_empty_text = (TextView) findViewById(R.id.tv_empty_text);
		lv_licai = (AutoRefreshListView) findViewById(R.id.lv_licai);
		lv_licai.enablePullLoad(true);                                  //可以加载
		lv_licai.setAutoListListener(this);
		// The list's page size matches the literal 20 used in onLoadMore and processFirstPage;
		// changing one alone makes the slices and the list's page size disagree.
		lv_licai.setPageSize(20);                                        //默认可以分页20条数据
		lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());//刷新时间
	}

	/**
	 * 按钮实现
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				// A screen opened from a push starts UINavi before finishing; otherwise it only
				// finishes. onKeyDown repeats this for the hardware back key.
				if (isNotification) {
					//推送跳转页返回
					Intent i = new Intent(UIMsgCenterLiCai.this, UINavi.class);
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
	 * 清空对话框
	 */
	private void processClear() {
		MsgCenterDialog.onMsgCenterDialogInter(new MsgCenterDialog.OnMsgCenterDialogInter() {
			@Override
			public void onMsgCenterDialog(TextView tv_content, TextView tv_left, TextView tv_right) {
				//设置对话框内容
				tv_content.setText(getString(R.string.msg_center_tip_clear_content));
				//取消
				tv_left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				//确定
				tv_right.setText(getString(R.string.msg_center_clear));
				tv_right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirm dismisses first, then clearGroupData, which clears locally only
						// after the server agrees.
						dialog.dismiss();
						clearGroupData();
					}
				});

			}
		});
		dialog = new MsgCenterDialog(this, R.style.my_dialog);
		dialog.show();
	}

	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		// true selects the refresh branch of queryLiCaiData, which always stops the pull animation
		// and shows its own toasts.
		queryLiCaiData(true, 0);                                        //刷新数据
	}

	/**
	 * 加载
	 */
	@Override
	public void onLoadMore() {
		// Before processFirstPage has set licaiData, nothing is added.
		int size = licaiData == null ? 0 : licaiData.size();            //总数
		// Example with 45 rows: page 1 copies indexes 20–39, calls dataComplete(20) and sets page
		// to 2; page 2 copies 40–44, calls dataComplete(5) and sets page to 3; a third call goes
		// to the else branch with dataComplete(45).
		if (size > page * 20) {
			if (size > (page + 1) * 20) {
				for (int i = page * 20; i < (page * 20) + 20; i++) {
					A.i("page licai index" + i);
					msgCenterListPage.add(licaiData.get(i));
				}
				dataComplete(20);
			} else {
				for (int i = page * 20; i < size; i++) {              //最后一页小于pagesize
					A.i("page licai index" + i);
					msgCenterListPage.add(licaiData.get(i));
				}
				dataComplete(size - (page * 20));                   //最后一页大小
			}
			// Reached only when licaiData has rows, which only processFirstPage sets, and it also
			// creates the adapter, so the adapter is non-null here.
			msgCenterLiCaiAdapter.notifyDataSetChanged();             //刷新数据
			page++;                                                   //页数加一
		} else {
			// Runs only when no rows remain, so the result size set is the one for the full
			// list size.
			dataComplete(size);
		}
		lv_licai.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());//刷新时间
		// Shown on every call, including when no rows were added.
		Tools.showToast(this, "加载成功");
	}

	/**
	 * 设置标记
	 */
	public void dataComplete(int msgCenterPageSize) {
		// Passes the count of rows just added to setResultSize, except that a count equal to the
		// whole list size becomes 5. Example: 12 stored rows give dataComplete(12), and 12 == 12
		// sends 5; 30 rows give dataComplete(20), which sends 20. With licaiData null nothing is
		// set.
		if (!(msgCenterListPage == null || licaiData == null)) {
			if (msgCenterPageSize == licaiData.size()) {
				lv_licai.setResultSize(5);
			} else {
				lv_licai.setResultSize(msgCenterPageSize);
			}
		}
	}

	/**
	 * 刷新服务
	 */
	private void queryLiCaiData(final boolean refresh, int maxId) {
		// Without a network it returns at once, stopping the refresh animation if one is running,
		// so nothing reaches the server or the table.
		if (!Tools.isNetAvail(UIMsgCenterLiCai.this)) {
			//检测网络
			Tools.toastNoNetWork(UIMsgCenterLiCai.this);
			if (refresh) {
				lv_licai.stopRefresh();
			}
			return;
		} else {
			//查询数据库
			try {
				// The first element's id is taken as the start id; if the query throws, maxId
				// keeps the caller's argument, which both callers pass as 0.
				List<MsgCenterListVO> list = db.queryMaxOrMinById("licai");
				if (list != null && list.size() > 0) {
					A.i("query max id" + list.get(0).id);
					maxId = list.get(0).id;
				} else {
					maxId = 0;
				}
			} catch (Exception e) {
				A.e("query licai data exception" + e);
			}
		}
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			Tools.showToast(this, "用户编号为空");
			if (refresh) {
				lv_licai.stopRefresh();
			}
		} else {
			A.i("CustomerNo" + AppContext.getCustomerNo());
			try {
				// Each later exit closes this dialog: onError, onResponse and the catch all call
				// Tools.closeDialog.
				Tools.showDialog(this);
				String url = "https://api.example/customerapp/mc/queryMsgs";
				OkHttpUtils.get().url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LC_XMS&begin_msg_id=" + maxId + "&loginKey=" + AppContext.getLoginKey())
						.build().execute(new GenericsCallback<MsgCenterLCXMSBean>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						//关闭对话框
						Tools.closeDialog();
						if (refresh) {
							lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());//刷新时间
							lv_licai.stopRefresh();                                //停止刷新
						}
						//提示网络异常
						Tools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
						if (!TextUtils.isEmpty(e.toString())) {
							A.e("msg center query licai data fail:", e);
						}
					}

					@Override
					public void onResponse(MsgCenterLCXMSBean response, int id) {
						//关闭对话框
						Tools.closeDialog();
						// A refresh re-renders only when the reply has content. An empty "0000"
						// reply just toasts success, and a null or codeless reply only stops the
						// animation.
						if (refresh) {
							if (response != null && !TextUtils.isEmpty(response.code)) {
								if (TextUtils.equals(response.code, "0000")) {
									if (!(response.content == null || response.content.size() <= 0)) {
										// The sorted list is the shared buffer, so it is stored at
										// once, before anything can call processSort again.
										List<MsgCenterListVO> msgCenterListVO = processSort(response);
										try {
											//数据库新增数据
											db.add(msgCenterListVO, "licai");
											//刷新页面数据
											processFirstPage();
										} catch (Exception e) {
											A.e("refresh data add db fail" + e);
										}
									}
									Tools.showToast(UIMsgCenterLiCai.this, "刷新成功");
								} else {
									if (!TextUtils.isEmpty(response.msg)) {
										Tools.showToast(UIMsgCenterLiCai.this, response.msg);
									} else {
										Tools.showToast(UIMsgCenterLiCai.this, "系统异常");
									}
								}
							}
							lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());//刷新时间
							lv_licai.stopRefresh();
						} else {
							if (response != null && !TextUtils.isEmpty(response.code)) {
								if (TextUtils.equals(response.code, "0000")) {//查询成功
									A.i("msg center query licai data success");
									// Unlike refresh, this path shows the table even when the
									// reply has no new rows.
									processLiCaiData(response);
								} else {
									if (!TextUtils.isEmpty(response.msg)) {
										Tools.showToast(UIMsgCenterLiCai.this, response.msg);
									} else {
										Tools.showToast(UIMsgCenterLiCai.this, "系统异常");
									}
									A.e("msg center query licai data fail");
								}
							} else {
								Tools.showToast(UIMsgCenterLiCai.this, "查询数据失败");
							}
						}
					}
				});
			} catch (Exception e) {
				Tools.closeDialog();
				if (refresh) {
					lv_licai.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());//刷新时间
					lv_licai.stopRefresh();
					Tools.showToast(this, "系统异常");
				}
				A.e("msg center query licai data exception" + e);
			}
		}
	}

	/**
	 * 处理数据
	 */
	protected void processLiCaiData(MsgCenterLCXMSBean response) {
		// With no new rows it still renders the stored rows, so the first entry shows the cached
		// messages.
		if (response.content == null || response.content.size() <= 0) {          //数据为空
			try {
				processFirstPage();                                            //展示数据库
			} catch (Exception e) {
				A.e("query licai db fail" + e);
			}
		} else {
			List<MsgCenterListVO> msgCenterListVO = processSort(response);      //拼接排序
			// Storing and rendering are in separate try blocks, so a failed insert still shows
			// what the table already holds.
			try {
				db.add(msgCenterListVO, "licai");                            //存数据
			} catch (Exception e) {
				A.e("store licai data to db fail");
			}
			try {
				processFirstPage();                                            //初始化&展示
			} catch (Exception e) {
				A.e("query licai data fail");
			}
		}
	}

	/**
	 * 第一页数据
	 */
	private void processFirstPage() {
		// Reloads the whole table each time rather than merging the new rows, so licaiData and the
		// adapter always reflect the stored rows.
		licaiData = db.query("licai");                                      //查询数据库
		msgCenterListPage.clear();
		if (!(licaiData == null || licaiData.size() <= 0)) {                //有数据
			A.i("li cai data size" + licaiData.size());
			ll_msg_empty.setVisibility(View.GONE);
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			// Set only when rows exist; with an empty table page keeps its earlier value, and
			// onLoadMore then finds size 0.
			page = 1;                                                       //首次页数为1
			if (licaiData.size() <= 20) {                                   //数据小于一页
				msgCenterListPage.addAll(licaiData);
				dataComplete(licaiData.size());
			} else {
				// Example with 35 rows: indexes 0–19 go in here and dataComplete(20) is called,
				// and the first load-more adds 20–34.
				for (int i = 0; i < 20; i++) {                               //取出分页数据
					msgCenterListPage.add(licaiData.get(i));
				}
				dataComplete(20);
			}
		} else {                                                            //没有数据
			showEmptyData();
		}
		//消息列表
		msgCenterLiCaiAdapter = new MsgCenterLiCaiAdapter(this, msgCenterListPage);
		lv_licai.setAdapter(msgCenterLiCaiAdapter);
	}

	/**
	 * 拼接&排序
	 */
	private List<MsgCenterListVO> processSort(MsgCenterLCXMSBean response) {
		msgCenterListVO.clear();
		try {
			// Sorts response.content in place, ascending by id; a single element is copied without
			// sorting.
			if (response.content.size() > 1) {
				List<MsgCenterListVO> msgCenterGroupResponseData = response.content;
				Collections.sort(msgCenterGroupResponseData, new Comparator<MsgCenterListVO>() {
					@Override
					public int compare(MsgCenterListVO lhs, MsgCenterListVO rhs) {
						return (lhs.id).compareTo(rhs.id);
					}
				});
				msgCenterListVO.addAll(msgCenterGroupResponseData);
			} else {
				msgCenterListVO.add(response.content.get(0));
			}
		} catch (Exception e) {
			A.e("licai sort error" + e);
		}
		return msgCenterListVO;
	}

	/**
	 * 已读服务
	 */
	private void readLiCai() {
		// Only a call to readGroup whose reply is logged; the screen does not change, and only
		// onError shows a toast.
		if (!Tools.isNetAvail(UIMsgCenterLiCai.this)) {                             //检测网络
			Tools.toastNoNetWork(UIMsgCenterLiCai.this);
		} else {
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.showToast(this, "用户编号为空");
			} else {
				A.i("CustomerNo" + AppContext.getCustomerNo());
				try {
					String url = "https://api.example/customerapp/mc/readGroup";
					OkHttpUtils.get().url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LC_XMS&loginKey=" + AppContext.getLoginKey()).build().
							execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
								@Override
								public void onError(Call call, Exception e, int id) {
									//提示网络异常
									Tools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
									if (!TextUtils.isEmpty(e.toString())) {
										A.e("msg center read licai failed:", e);
									}
								}

								@Override
								public void onResponse(MsgCenterGroupUnreadBean response, int id) {
									if (response != null && !TextUtils.isEmpty(response.code)) {
										if (TextUtils.equals(response.code, "0000")) {
											A.i("msg center read licai success");
										} else {
											if (!TextUtils.isEmpty(response.msg)) {
												A.e("msg center read licai fail" + response.msg);
											} else {
												A.e("msg center read licai fail");
											}
										}
									}
								}
							});
				} catch (Exception e) {
					A.e("msg center read licai exception" + e);
				}
			}
		}
	}

	/**
	 * 删除一个月之前的数据
	 */
	private void deleteOneMouthAgoData() {
		try {
			// Failures are logged so that opening the screen never stops on the purge.
			U.deleteOneMouthAgoData(db, "licai");
		} catch (Exception e) {
			A.e("delete licai one mouth ago data fail" + e);
		}
	}

	/**
	 * 清空数据
	 */
	private void clearGroupData() {
		// The server must confirm first; on any failure the list, the table and page stay as they
		// were.
		if (!Tools.isNetAvail(UIMsgCenterLiCai.this)) {
			Tools.toastNoNetWork(UIMsgCenterLiCai.this);
		} else {
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.showToast(this, "用户编号为空");
			} else {
				A.i("CustomerNo" + AppContext.getCustomerNo());
				try {
					Tools.showDialog(this);
					String url = "https://api.example/customerapp/mc/emptyMsgs";
					OkHttpUtils.get().url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&msg_group=LC_XMS&loginKey=" + AppContext.getLoginKey()).build().
							execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
								@Override
								public void onError(Call call, Exception e, int id) {
									Tools.closeDialog();
									//提示网络异常
									Tools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.error_final_server));
									if (!TextUtils.isEmpty(e.toString())) {
										A.e("clear licai data fail:", e);
									}
								}

								@Override
								public void onResponse(MsgCenterGroupUnreadBean response, int id) {
									Tools.closeDialog();
									if (response != null && !TextUtils.isEmpty(response.code)) {
										if (TextUtils.equals(response.code, "0000")) {
											A.i("clear licai data success");
											Tools.showToast(UIMsgCenterLiCai.this, getResources().getString(R.string.msg_center_clear_data_success));
											// The adapter is null if no processFirstPage has run
											// yet, so the on-screen list is emptied only when one
											// exists.
											if (msgCenterListPage != null && msgCenterLiCaiAdapter != null) {
												msgCenterListPage.clear();          //清空页面
												msgCenterLiCaiAdapter.notifyDataSetChanged();
											}
											// An empty list instead of null gives onLoadMore a
											// size of 0, and dataComplete(0) then equals the size
											// and sends 5.
											licaiData = new ArrayList<MsgCenterListVO>();
											page = 0;
											try {
												clearDBDataByTable();                       //清空数据库
											} catch (Exception e) {
												A.e("clear licai db data fail" + e);
											}
											showEmptyData();
										} else {
											if (!TextUtils.isEmpty(response.msg)) {
												Tools.showToast(UIMsgCenterLiCai.this, response.msg);
											} else {
												Tools.showToast(UIMsgCenterLiCai.this, "系统异常");
											}
											A.e("clear licai data fail");
										}
									}
								}
							});
				} catch (Exception e) {
					Tools.closeDialog();
					A.e("clear licai data fail" + e);
				}
			}
		}
	}

	/**
	 * 清空数据库
	 */
	protected void clearDBDataByTable() {
		try {
			// db.clearDataByTable removes every stored row in this group, so nothing from before
			// the clear shows after the next processFirstPage.
			db.clearDataByTable("licai");
		} catch (Exception e) {
			A.e("clear licai db data fail" + e);
		}
	}

	/**
	 * 展示空数据
	 */
	private void showEmptyData() {
		// Also hides the clear button, so an empty group offers no clear action; processFirstPage
		// shows it again once rows exist.
		ll_msg_empty.setVisibility(View.VISIBLE);
		tv_empty_text.setText(getString(R.string.msg_center_empty));
		findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
	}

	/**
	 * 返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//屏蔽音量键
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Returning true consumes both volume keys, so they do nothing while this screen is in
			// front.
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isNotification) {
				//推送跳转
				Intent i = new Intent(UIMsgCenterLiCai.this, UINavi.class);
				startActivity(i);
				finish();
			} else {
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// A handled back key returns true so the system does not also process it.
		return true;
	}

	/**
	 * 离开页面时调用已读服务
	 */
	@Override
	protected void onStop() {
		// The second call to the read service after the one in onCreate.
		readLiCai();
		super.onStop();
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// db is set in onCreate, and the null check skips the close if it was never created.
		if (db != null) {
			db.closeDB();
		}
	}
}
