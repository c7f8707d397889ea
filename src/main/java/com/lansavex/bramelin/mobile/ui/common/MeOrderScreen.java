/*
 * Shows a terminal's order list with today's count, sum and remaining credit limits, and starts
 * voids, re-signing and settlement for a chosen order or for the batch. onResume either posts the
 * merchant and terminal codes to the order service or reads the last saved list from a file.
 * Worker threads and network callbacks post codes to the handler, which fills the views on the
 * main thread and clears the isLoading guard. Voids, re-signing and settlement first check that
 * the bound card reader is connected and, if it is not, open that reader's Bluetooth search
 * screen. onActivityResult then resumes the chosen action by request code 201, 202 or 203.
 * Settlement reads a batch number and a tracking number from the reader, sends a settle request
 * and opens Payment on reply code "00".
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.api.dao.EventListener;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dspread.xpos.QPOSService;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BusinessElement;
import com.lansavex.bramelin.mobile.adptr.ishua.OrderAdapter;
import com.lansavex.bramelin.mobile.bbpos.BTBBPOSSign;
import com.lansavex.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.lansavex.bramelin.mobile.client.bean.ishua.OrderSettleListBean;
import com.lansavex.bramelin.mobile.client.bean.request.RequestOrderSettleListBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseOrderSettleListBean;
import com.lansavex.bramelin.mobile.client.business.BusinessOrderSettleListImpl;
import com.lansavex.bramelin.mobile.nfc.NFCSign;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.qpos.QPSign;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dralero.STSign;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.dl.DLSign;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.ic.ICSign;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.landi.LDSign;
import com.lansavex.bramelin.mobile.ui.mf.BtSearchMF;
import com.lansavex.bramelin.mobile.ui.mf.MFSign;
import com.lansavex.bramelin.mobile.ui.n38.N38Sign;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.newland.NLSign;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.TYSign;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.PullToRefreshView;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;
import com.newland.controller.Listener.FetchUserDataListener;
import com.whty.lfmposlib.listener.GetUserDataListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

/**
 * 订单界面
 */
public class MeOrderScreen extends Activity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	/**
	 * todayDeal shows today's count and sum, and leftView shows the remaining day and month
	 * limits; both get orange values through formatText.
	 */
	private TextView todayDeal, leftView;
	private ListView listView;

	/**
	 * setupViews builds the adapter with infos, which is still null then, and setViewData later
	 * hands it the list from the response.
	 */
	private OrderAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * infos is the list on screen, taken from orderInfos in setViewData; paging appends infoMores
	 * to it, and moreOrder reads its last orderId as the paging key.
	 */
	private List<queryOrdersDealerBan.OrderList> infos;
	/**
	 * infoMores holds the latest non-empty batch from the server until the handler appends it to
	 * infos.
	 */
	private List<queryOrdersDealerBan.OrderList> infoMores;
	/**
	 * orderInfos holds the last full response, from the network or the file cache, and updateCache
	 * writes it back to the cache.
	 */
	private queryOrdersDealerBan orderInfos;
	/**
	 * Message codes for the handler. The two negative codes are errors: one for a failed request
	 * and one for a failed reader call during settlement.
	 */
	private static final int GET_ORDERS_SUCCESS = 1;
	private static final int GET_MORE_SUCCESS = 2;
	private static final int NO_MORE_ORDERS = 3;
	private static final int REQUEST_FAILED = -1;
	private static final int DEV_INTERACT_ERR = -102;

	/**
	 * isLoading stops startQueryOrders from starting a second request while one is running; every
	 * early exit clears it, and so does each handler message.
	 */
	private boolean isLoading = false;
	private boolean isOrdering = false;
		
	/**
	 * busElemt is the tag of the last clicked order row; it must outlive a Bluetooth search screen
	 * so onActivityResult can finish the void or re-sign on that same order.
	 */
	private BusinessElement busElemt;
	
	/**
	 * qp pos 初始化设备
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

	/**
	 * Made on the main thread when the activity is built, so its messages run there even when
	 * worker threads or SDK callbacks post them.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message ends the current wait, so the progress dialog closes and isLoading is
			// cleared whatever the outcome.
			MeTools.closeDialog();
			isLoading = false;
			switch (msg.what) {
			case DEV_INTERACT_ERR:
				// The N38 timeout callback in readBatchNoSysNo passes 555 and gets the device-out
				// text; other reader errors pass their own text in obj, and a null obj shows an
				// empty toast.
				if (msg.arg1 == 555) {
					MeTools.showToast(MeOrderScreen.this,
							getString(R.string.error_device_out));
				} else {
					MeTools.showToast(MeOrderScreen.this, msg.obj == null ? ""
							: (String) msg.obj);
				}
				break;
			case REQUEST_FAILED:
				MeTools.showToast(MeOrderScreen.this,
						getString(R.string.request_failed));
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			// updateCache must run before setViewData, because setViewData clears
			// AppContext.updateOrders; a fresh network result is saved once and is then read from
			// the file on the next onResume.
			case GET_ORDERS_SUCCESS:
				if (AppContext.updateOrders) {
					updateCache();
				}
				setViewData();
				break;
			case GET_MORE_SUCCESS:
				// Appends the page to the list the adapter shows, then scrolls to its last row so
				// the new orders are in view.
				if (infoMores != null) {
					for (queryOrdersDealerBan.OrderList o : infoMores) {
						infos.add(o);
					}
				}
				adapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
				listView.setSelection(infos.size() - 1);
				break;
			case NO_MORE_ORDERS:
				MeTools.showToast(MeOrderScreen.this,
						getString(R.string.no_more_orders));
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			}
		};
	};

	/**
	 * 更新文件缓存
	 */
	private void updateCache() {
		// The file write runs on its own thread so serializing orderInfos does not block the main
		// thread; the key joins a fixed prefix to the terminal code, giving each terminal its own
		// cache.
		new Thread() {
			@Override
			public void run() {
				MeA.i("update order list cache");
				MeTools.writeFile(MeOrderScreen.this,
						"o-l-f" + AppContext.getTerminalCode(), orderInfos);
			}
		}.start();
	}

	/**
	 * 读文件缓存
	 */
	private void readFromCache() {
		// Reads with the same prefix-plus-terminal key that updateCache writes, on a worker
		// thread.
		new Thread() {
			public void run() {
				MeA.i("read from order list cache");
				Object obj = MeTools.readFile(MeOrderScreen.this, "o-l-f"
						+ AppContext.getTerminalCode());
				// On a cache miss, updateOrders is set before the query, so its GET_ORDERS_SUCCESS
				// writes the new result to the file.
				if (obj == null) {
					AppContext.updateOrders = true;
					startQueryOrders();
					return;
				} else {
					// The cached object is cast back to the response type; GET_ORDERS_SUCCESS with
					// updateOrders false shows it without writing it again.
					orderInfos = (queryOrdersDealerBan) obj;
					UIHelper.sendMsgToHandler(handler, GET_ORDERS_SUCCESS);
				}
			};
		}.start();
	}

	/**
	 * Copies the response into the views on the main thread and clears updateOrders so later
	 * onResume calls read the cache. Its fields are normalized in place, so the cached copy keeps
	 * the same display values.
	 */
	private void setViewData() {
		AppContext.updateOrders = false;
		// Null counts, sums and limits become "?" so formatText always gets non-null values to
		// format and search.
		orderInfos.orderTodayInfo.todayCount = isNullToUnkown(orderInfos.orderTodayInfo.todayCount);
		orderInfos.orderTodayInfo.todaySum = isNullToUnkown(orderInfos.orderTodayInfo.todaySum);
		
		todayDeal.setText(formatText(R.string.deal_today, orderInfos.orderTodayInfo.todayCount,orderInfos.orderTodayInfo.todaySum));
		
		orderInfos.orderTodayInfo.creditDayLeft = isNullToUnkown(orderInfos.orderTodayInfo.creditDayLeft);
		orderInfos.orderTodayInfo.creditMonthLeft = isNullToUnkown(orderInfos.orderTodayInfo.creditMonthLeft);
		// A limit of exactly "-99999.99" is replaced by the left_day_month_none text before
		// display; any other value is shown as sent.
		if("-99999.99".equals(orderInfos.orderTodayInfo.creditDayLeft))
		{
			orderInfos.orderTodayInfo.creditDayLeft = getString(R.string.left_day_month_none);
		}
		else
		{
			orderInfos.orderTodayInfo.creditDayLeft = orderInfos.orderTodayInfo.creditDayLeft;
		}
		if("-99999.99".equals(orderInfos.orderTodayInfo.creditMonthLeft))
		{
			orderInfos.orderTodayInfo.creditMonthLeft = getString(R.string.left_day_month_none);
		}
		else
		{
			orderInfos.orderTodayInfo.creditMonthLeft = orderInfos.orderTodayInfo.creditMonthLeft;
		}
		
		leftView.setText(formatText(R.string.left_day_month, 
				orderInfos.orderTodayInfo.creditDayLeft,
				orderInfos.orderTodayInfo.creditMonthLeft));					
		
		// The adapter gets the response's own list, so the GET_MORE_SUCCESS appends to infos
		// change the same list object.
		infos = orderInfos.orderTodayInfo.orderList;
		adapter.setOrderInfos(infos);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the value unchanged, or "?" when it is null.
	 */
	private static String isNullToUnkown(String parm) {
		return parm == null ? "?" : parm;
	}
	
	/**
	 * 对特定文本内容变色
	 */
	private SpannableStringBuilder formatText(int resId, String parm1, String parm2) {
		// Formats the resource with both values, finds each value in the result and colors it
		// orange with a ForegroundColorSpan, so only the numbers stand out.
		String text = getString(resId, parm1, parm2);
		int indexParm1 = text.indexOf(parm1);
		// When both values are equal, such as "3" and "3" in a text like "3 orders, 3 yuan",
		// indexOf would find the first "3" twice; lastIndexOf puts the second span on the later
		// match.
		int indexParm2 = parm1.equals(parm2) ? text.lastIndexOf(parm2) : text.indexOf(parm2);
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), indexParm1, indexParm1 + parm1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), indexParm2, indexParm2 + parm2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return style;
	}

	/**
	 * Only builds the views; loading waits for onResume so the list also refreshes each time the
	 * user returns to this screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_order_layout);
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updateOrders chooses the source: true queries the server, false reads the file cache,
		// which itself falls back to the server when empty.
		if (AppContext.updateOrders) {
			startQueryOrders();
		} else {
			readFromCache();
		}
	}

	/**
	 * Closes any progress dialog opened here so it does not stay on screen while another activity
	 * is in front.
	 */
	@Override
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}

	/**
	 * Entry point for a full reload, from onResume, pull-down, a touch on the empty list or a
	 * cache miss. It needs network, a bound device and a reader that has finished initializing.
	 */
	private void startQueryOrders() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		// Each failed check clears isLoading again; otherwise the guard above would block every
		// later reload.
		if (MeTools.isNetAvail(this)) {
			if (!AppContext.isDeviceIsBind()) {
				isLoading = false;
				MeTools.showToast(this,
						getString(R.string.bind_one_device_tip));
				return;
			}
			if (AppContext.isInitSuccess()) {
				MeTools.showDialog(this);
				queryOrders();
			} else {
				isLoading = false;
				MeTools.showToast(this, getString(R.string.init_device_tips));
			}
		} else {
			isLoading = false;
			MeTools.toastNoNetWork(this);
		}
	}

	/**
	 * 请求订单数据
	 */
	public void queryOrders() {
		// Without a merchant code or terminal code there is nothing to query, so the dialog closes
		// and the guard is cleared here, since no handler message will follow.
		if (TextUtils.isEmpty(AppContext.getCustomerNo())
				|| TextUtils.isEmpty(AppContext.getTerminalCode())) {
			MeTools.closeDialog();
			isLoading = false;
			MeTools.showToast(this, "获取数据失败");
			return;
		}
		try {
			String url = "https://v.payment.example/customerapp/order/queryOrders";
			MeA.i("merchantCode"
					+ AppContext.getCustomerNo() + "phoneMAC"
					+ AppContext.getDevUniqueID() + "operatorCode"
					+ AppContext.getOperatorCode());
			// OkHttp runs the POST asynchronously and the callback deserializes the JSON body into
			// queryOrdersDealerBan; the outcome goes back as a handler message.
			OkHttpUtils
					.post()
					.url(url)
					.addParams("loginKey", AppContext.getLtLoginKey())
					.addParams("merchantCode", AppContext.getCustomerNo())
					.addParams("terminalNO", AppContext.getTerminalCode())
					.build()
					.execute(
							new GenericsCallback<queryOrdersDealerBan>(
									new JsonGenericsSerializator()) {

								@Override
								public void onError(Call call, Exception e,
										int id) {
									MeTools.closeDialog();
									MeA.e("StateInfo,failed:",
											e);
									UIHelper.sendMsgToHandler(handler,
											REQUEST_FAILED);
								}

								@Override
								public void onResponse(
										queryOrdersDealerBan response, int id) {
									MeTools.closeDialog();
									// A reply counts as good only with no errCode, no errMsg, and
									// success equal to "true" after trimming; a reply that has an
									// errCode or errMsg is shown as a long toast.
									if (TextUtils.isEmpty(response.errCode)
											&& TextUtils
													.isEmpty(response.errMsg)) {
										if (!TextUtils.isEmpty(response.success)
												&& response.success.trim()
														.equals("true")) {
											// The list is stored only when orderTodayInfo and its
											// orderList are both present; an empty list still
											// counts as success and empties the screen.
											if (response != null
													&& response.orderTodayInfo != null
													&& response.orderTodayInfo.orderList != null) {
												orderInfos = response;
												if (response.orderTodayInfo.orderList
														.size() > 0) {
													infoMores = response.orderTodayInfo.orderList;
												}
												UIHelper.sendMsgToHandler(
														handler,
														GET_ORDERS_SUCCESS);
											}
										} else {
											// success not "true": the server's reason is shown, or
											// an empty toast when it sends none.
											String reason = "";
											if (!TextUtils
													.isEmpty(response.reason)) {
												reason = response.reason;
											}
											MeTools.showToast(
													MeOrderScreen.this, reason);
											UIHelper.sendMsgToHandler(handler,
													REQUEST_FAILED);
										}
									} else {
										// The server's errMsg is shown when present, otherwise a
										// fixed fallback message.
										String s = !TextUtils
												.isEmpty(response.errMsg) ? response.errMsg
												: "系统异常!";
										Toast.makeText(MeOrderScreen.this, s,
												Toast.LENGTH_LONG).show();
										UIHelper.sendMsgToHandler(handler,
												REQUEST_FAILED);
									}
								}

							});
		} catch (Exception e) {
			// A request that throws while being built closes the dialog and is logged.
			MeTools.closeDialog();
			MeA.e("queryOrders--error-" + e);
		}
	}

	/**
	 * Wires up the title bar, the settle button, the placeholder values, pull-to-refresh and the
	 * list.
	 */
	private void setupViews() {
		//标题栏
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tool_title_order);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// 结算功能
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			// Device type M188 gets no settle button in the title bar; every other type shows it
			// with this activity as click handler.
			findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
		} else {
			TextView payText = (TextView) findViewById(R.id.main_head_right_text);
			payText.setVisibility(View.VISIBLE);
			payText.setText(R.string.btn_pay);
			payText.setOnClickListener(this);
		}
		todayDeal = (TextView) findViewById(R.id.today_deal_text01);
		leftView = (TextView) findViewById(R.id.left);
		
		// Both summary lines start with "?" until data arrives.
		todayDeal.setText(formatText(R.string.deal_today, "?", "?"));
		leftView.setText(formatText(R.string.left_day_month, "?", "?"));
		
		// This activity listens for both pull directions: the header reloads from the start and
		// the footer loads the next page.
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listView = (ListView) findViewById(R.id.order_list);
		// Rows from OrderAdapter carry their BusinessElement as view tag and report clicks to this
		// activity, which reaches the default branch of onClick.
		adapter = new OrderAdapter(MeOrderScreen.this, infos);
		listView.setAdapter(adapter);
		// 列表为空时触摸即重新查询
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on an empty list starts a reload; returning false leaves the touch to
				// the list, and isLoading keeps repeated touches from sending repeated requests.
				if (adapter.getCount() == 0)
					startQueryOrders();
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Three kinds of click: back, the settle button, and an order row identified by its tag.
		switch (v.getId()) {
		
		case R.id.main_head_back:
			this.finish();
			break;
			
		// Settle needs a bound, initialized reader. If the reader for the current type is not
		// connected, its search screen opens with request code 203, and a RESULT_OK from it starts
		// settlement in onActivityResult.
		case R.id.main_head_right_text:
			if (!AppContext.isDeviceIsBind()) {
				MeTools.showToast(this,
						getString(R.string.bind_one_device_tip));
				return;
			}
			if (!AppContext.isInitSuccess()) {
				MeTools.showToast(this, getString(R.string.init_device_tips));
				return;
			}
			// N38 is checked through posExist and M188 through btBbposConnectState, not
			// checkBtLink; M35 and LD18 share the M35 link check and the same search screen.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				if (AppContext.posExist) {
					startSettle();
				} else {
					// 请连接设备
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
					 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
				if (!MeTools.checkBtLink(MeDevizeType.M35)) {
					Intent intent = new Intent(this,
							BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					startSettle();
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
				if (!MeTools.checkBtLink(MeDevizeType.C821)) {
					Intent intent = new Intent(this,
							BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					startSettle();
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
				if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
					Intent intent = new Intent(this,
							BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					startSettle();
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
				// A device type that none of these branches names does nothing when settle is
				// tapped.
				if (!AppContext.btBbposConnectState) {
					Intent intent = new Intent(this, BtSearchBTbbpos.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					startSettle();
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
				if (!MeTools.checkBtLink(MeDevizeType.TY)) {
					Intent intent = new Intent(this,
							BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);

				} else {
					startSettle();
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
				if (!MeTools.checkBtLink(MeDevizeType.MF)) {
					Intent intent = new Intent(this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					startSettle();

				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
				if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
					Intent intent = new Intent(this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					startSettle();
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
				if (!MeTools.checkBtLink(MeDevizeType.IC)) {
					Intent intent = new Intent(this, BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					startSettle();
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
				if (!MeTools.checkBtLink(MeDevizeType.DL)) {
					Intent intent = new Intent(this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					startSettle();
				}
			}
			break;
		default:
			// Any other clicked view is treated as an order row; a tag of another type throws
			// ClassCastException and the click is dropped.
			try {
				busElemt = (BusinessElement) v.getTag();
				MeA.i("busElemt-----" + busElemt.busType);
			} catch (ClassCastException e) {
				MeA.i("not order clicked!");
				return;
			}
			busEnvCheck(busElemt);
			break;
		}

	}
	
	/**
	 * 订单操作处理
	 */
	private void busEnvCheck(BusinessElement busElemt) {	
		// businessType NFC_YHK goes straight to re-signing, with no reader checks, because reSign
		// sends it to NFCSign whatever reader is bound.
		if("NFC_YHK".equals(busElemt.order.businessType)){
			reSign(busElemt.order);
		}
		else
		{
			// For reader orders, busType 1 starts a void and busType 2 a re-sign; other busType
			// values do nothing.
			if (!AppContext.isInitSuccess()) {
				MeTools.showToast(this, getString(R.string.init_device_tips));
				return;
			}
			// N38 has no search screen here: if no POS is present it only shows a toast.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				if (!AppContext.posExist) {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
					|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
				// Not connected: the search screen opens with 201 for a void or 202 for a re-sign,
				// and onActivityResult reads busElemt to finish that action on the same order.
				// Each branch below follows this pattern for its own reader.
				if (!MeTools.checkBtLink(MeDevizeType.M35)) {
					if (busElemt.busType == 1) {
						Intent intent = new Intent(this,
								BtSearchLandi.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this,
								BtSearchLandi.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
				if (!MeTools.checkBtLink(MeDevizeType.C821)) {
					if (busElemt.busType == 1) {
						Intent intent = new Intent(this,
								BtSearchDralero.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this,
								BtSearchDralero.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
				if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
					if (busElemt.busType == 1) {
						Intent intent = new Intent(this,
								BtSearchNewLand.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this,
								BtSearchNewLand.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
				if (!AppContext.btBbposConnectState) {
					if (busElemt.busType == 1) {
						Intent intent = new Intent(this,
								BtSearchBTbbpos.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this,
								BtSearchBTbbpos.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
				if (!MeTools.checkBtLink(MeDevizeType.TY)) {

					if (busElemt.busType == 1) {
						Intent intent = new Intent(this,
								BtSearchTy.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this,
								BtSearchTy.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {

					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
				if (!MeTools.checkBtLink(MeDevizeType.MF)) {
					if (busElemt.busType == 1) {
						Intent intent = new Intent(this, BtSearchMF.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this, BtSearchMF.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
				if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
					if (busElemt.busType == 1) {
						Intent intent = new Intent(this,
								QPBtSearchQpos.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this,
								QPBtSearchQpos.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
				if (!MeTools.checkBtLink(MeDevizeType.IC)) {
					if (busElemt.busType == 1) {
						Intent intent = new Intent(this,
								BtSearchIC.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this,
								BtSearchIC.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
				if (!MeTools.checkBtLink(MeDevizeType.DL)) {
					if (busElemt.busType == 1) {
						Intent intent = new Intent(this,
								BtSearchDL.class);
						intent.putExtra("REQUEST_CODE",
								201);
						startActivityForResult(
								intent,
								201);
					} else if (busElemt.busType == 2) {
						Intent intent = new Intent(this,
								BtSearchDL.class);
						intent.putExtra("REQUEST_CODE",
								202);
						startActivityForResult(
								intent,
								202);
					}
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			} else {
				// Device types with no branch of their own skip the connection check and act at
				// once.
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		}
	}

	/**
	 * Opens the sign screen for the order, chosen by businessType NFC_YHK or else by the current
	 * device type, and passes the order as the serializable extra toSignOrderInfo.
	 */
	private void reSign(queryOrdersDealerBan.OrderList order) {
		Intent intent = null;
		if("NFC_YHK".equals(order.businessType)){
			intent = new Intent(this, NFCSign.class);
		}
		else {
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
					|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
				intent = new Intent(MeOrderScreen.this,
						LDSign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				intent = new Intent(MeOrderScreen.this,
						N38Sign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
				intent = new Intent(MeOrderScreen.this,
						STSign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
				intent = new Intent(MeOrderScreen.this,
						NLSign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
				intent = new Intent(MeOrderScreen.this,
						BTBBPOSSign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
				intent = new Intent(MeOrderScreen.this,
						TYSign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
				intent = new Intent(MeOrderScreen.this,
						MFSign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
				intent = new Intent(MeOrderScreen.this,
						QPSign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
				intent = new Intent(MeOrderScreen.this,
						ICSign.class);
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
				intent = new Intent(MeOrderScreen.this,
						DLSign.class);
			}
		}
		MeA.i("read sign-pic data from local, key:"
				+ "sign_pic_" + order.orderNo);
		// A signature stored locally under "sign_pic_" plus the order number decides signFlag: 1
		// when none is stored, 0 when one exists.
		String signData = AppContext.commonReadData(
				MeOrderScreen.this, "sign_pic_"
						+ order.orderNo);
		MeA.i("read sign-pic data from local, value:"
				+ signData);
		if (TextUtils.isEmpty(signData)) { // 本地无签名数据
			intent.putExtra("signFlag", 1);
		} else {
			intent.putExtra("signFlag", 0);
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable("toSignOrderInfo", order);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Copies the order's amount, batch, trace number, order number and card number into shared
	 * AppContext fields, then opens RepealCheck with orderId, amount and the order as extras. Both
	 * amount fields get the value from formatAmount, and amountForShow keeps the raw one.
	 */
	private void purchaseVoidProcess(queryOrdersDealerBan.OrderList order) {
		AppContext.purchaseVoidAmount = MeTools.formatAmount(order.amount);
		AppContext.purchaseVoidbatchNo = order.batchNo;
		AppContext.purchaseVoidTrackNo = order.traceNo;
		AppContext.purchaseVoidOrderNo = order.orderNo;
		AppContext.debitCardNoForShow = order.cardNo;
		AppContext.amount = MeTools.formatAmount(order.amount);
		AppContext.amountForShow = order.amount;
		MeA.e("---order---" + order);
		MeA.e("---AppContext.purchaseVoidTrackNo---"
				+ AppContext.purchaseVoidTrackNo);
		Intent intent = null;
		intent = new Intent(MeOrderScreen.this, RepealCheck.class);
		intent.putExtra("orderId", order.orderId);
		intent.putExtra("amount", order.amount);
		intent.putExtra("orderInfo", order);
		startActivity(intent);
	}

	/**
	 * 开始结算
	 */
	private void startSettle() {
		// Shows the dialog on the main thread, then reads the reader's numbers on a worker thread;
		// the dialog is closed by a DEV_INTERACT_ERR message or by the finally block in settle.
		if (MeTools.isNetAvail(this)) {
			MeTools.showDialog(this);
			new Thread() {
				public void run() {
					readBatchNoSysNo();
				};
			}.start();
		} else {
			MeTools.toastNoNetWork(this);
		}
	}

	/**
	 * 读取批次号和流水号
	 */
	private void readBatchNoSysNo() {
		// Asks the current reader for one string holding the batch number and then the tracking
		// number, stores them in AppContext and calls settle. Each SDK answers through its own
		// callback, and errors go to the handler as DEV_INTERACT_ERR with text.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {
				@Override
				public void readData(int code, String result) {
					// A non-zero code or null result is reported with the error_call_dev text and
					// settlement stops there.
					if (code != 0 || result == null) {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":N60"));
						return;
					}
					// N38 splits at a fixed point: the first six characters are the batch, the
					// rest the tracking number. For "000123000456" that gives batch "000123" and
					// tracking "000456".
					AppContext.batchNo = result.substring(0, 6);
					AppContext.systemTrackingNumber = result.substring(6, result.length());
					settle();
				}

				@Override
				public void isTimeout(boolean timeout) {
					if (timeout) {
						// Only a true timeout flag is reported, with 555, which the handler turns
						// into the device-out text.
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
					}
				}
			});
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			// Landi, C821 and ME30 all take characters 0–5 as the batch and 6–11 as the tracking
			// number, so the reader must return at least twelve characters; the 6000 passed to
			// Landi is its wait limit.
			AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
				@Override
				public void onGetUserDataSucc(String batchNoSystemNo) {
					MeA.i("读取批次号流水号成功" + batchNoSystemNo);
					// 批次号
					AppContext.batchNo = batchNoSystemNo.substring(0, 6);
					// 系统跟踪号
					AppContext.systemTrackingNumber = batchNoSystemNo.substring(6, 12);
					settle();
				}

				@Override
				public void onError(int errorCode, String message) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E61" + errorCode);
				}
			}, 6000);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
			AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {
						public void onError(int err_code, String err_desc) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + err_code);
						}

						@Override
						public void onGetDataOneSuc(String batchNoSystemNo) {
							AppContext.batchNo = batchNoSystemNo.substring(0, 6);
							AppContext.systemTrackingNumber = batchNoSystemNo.substring(6, 12);
							settle();
						}
					});
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
				public void result(String resultdata, int enentId) {
					// ME30 reports through a single result callback: event id 0 means success, and
					// any other id is looked up in mEMsgCodeMap for display.
					if (enentId == 0) {
						AppContext.batchNo = resultdata.substring(0, 6);
						AppContext.systemTrackingNumber = resultdata.substring(6, 12);
						settle();
					}else {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E63" + AppContext.mEMsgCodeMap.getByCode(enentId, CodeType.NL));
					}
				}
			});
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			AppContext.lfMposApi.TYMposGetUserData(0,new GetUserDataListener() {
				@Override
				public void onError(int errCode, String msg) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + errCode);
				}

				@Override
				public void onGetUserDataSucc(String batchNoSystemNo) {
					MeA.i("读取批次号流水号成功"+batchNoSystemNo);
					// TY, MF, IC and DL fall back to "000001000001" on an empty reply and split at
					// half the length: twelve characters give "000001" and "000001". An odd length
					// such as 13 gives a six-character batch and a seven-character tracking
					// number.
					if(TextUtils.isEmpty(batchNoSystemNo)){
						batchNoSystemNo =("000001000001");
					}
					int len = batchNoSystemNo.length() / 2;
					AppContext.batchNo = batchNoSystemNo.substring(0, len);
					AppContext.systemTrackingNumber = batchNoSystemNo.substring(len, batchNoSystemNo.length());
					settle();
				}
			},6000);

		}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			AppContext.mfapi.MfgetUserData(0, new com.mf.mpos.lefu.GetUserDataListener() {
				@Override
				public void onError(int errCode, String errDesc) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + errCode);
				}

				@Override
				public void onGetUserDataSucc(String batchNoSystemNo) {
					MeA.i("读取批次号流水号成功"+batchNoSystemNo);
					if(TextUtils.isEmpty(batchNoSystemNo)){
						batchNoSystemNo =("000001000001");
					}
					int len = batchNoSystemNo.length() / 2;
					AppContext.batchNo = batchNoSystemNo.substring(0, len);
					AppContext.systemTrackingNumber = batchNoSystemNo.substring(len, batchNoSystemNo.length());
					settle();
				}
			},6000);

		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			// Qpos does not return the numbers from this call. The listener is set first, then
			// getQposId, and the reply arrives in MyQPOSServiceListener.onQposIdResult, which goes
			// on to settle.
			AppContext.qpos.initListener(initlistener);
			AppContext.qpos.getQposId();
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			AppContext.AcApi.acI21bGetUserData(0,new com.dornenex.pos.listener.GetUserDataListener() {

				@Override
				public void onError(int errCode, String errDesc) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + errCode);
				}

				@Override
				public void onGetUserDataSucc(String batchNoSystemNo) {
					MeA.i("读取批次号流水号成功"+batchNoSystemNo);
					if(TextUtils.isEmpty(batchNoSystemNo)){
						batchNoSystemNo =("000001000001");
					}
					int len = batchNoSystemNo.length() / 2;
					AppContext.batchNo = batchNoSystemNo.substring(0, len);
					AppContext.systemTrackingNumber = batchNoSystemNo.substring(len, batchNoSystemNo.length());
					settle();
				}
			},6000);

		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			AppContext.dlController.getUserData(0, new com.zaldalia.p27.lib.lefu.GetUserDataListener(){

				@Override
				public void onGetUserDataSucc(String batchNoSystemNo) {
					MeA.i("读取批次号流水号成功"+batchNoSystemNo);
					if(TextUtils.isEmpty(batchNoSystemNo)){
						batchNoSystemNo =("000001000001");
					}
					int len = batchNoSystemNo.length() / 2;
					AppContext.batchNo = batchNoSystemNo.substring(0, len);
					AppContext.systemTrackingNumber = batchNoSystemNo.substring(len, batchNoSystemNo.length());
					settle();
				}

				@Override
				public void onError(int errCode, String errDesc) {
					MeA.i("读取批次号失败"+"errCode:"+errCode+","+"errDesc:"+errDesc);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + errCode);
					
				}
				
			},6000);

		}
	}

	/**
	 * 结算
	 */
	private void settle() {
		MeA.i(" 结算。 " + " #READ BATCH NO FOR REQUEST PAYING LIST:"
				+ AppContext.batchNo);
		// settle runs from reader callbacks, so the synchronous request gets its own thread, apart
		// from whatever thread the SDK used.
		new Thread() {
			@Override
			public void run() {
				// The request carries the device id, login key, MAC key and operator code, and
				// setData adds the terminal code and the batch number just read from the reader.
				RequestOrderSettleListBean requestOrderSettleListBean = new RequestOrderSettleListBean();
				requestOrderSettleListBean.field5 = AppContext.getDevUniqueID();
				requestOrderSettleListBean.loginKey = AppContext.getLoginKey();
				requestOrderSettleListBean.macKey = AppContext.getMacKey();
				requestOrderSettleListBean.operatorCode = AppContext
						.getOperatorCode();
				requestOrderSettleListBean.setData(
						AppContext.getTerminalCode(), AppContext.batchNo);

				OrderSettleListBean orderBean = null;
				try {
					BusinessOrderSettleListImpl businessOrderSettleListImpl = new BusinessOrderSettleListImpl();
					MeA.i("debug-1 order");
					ResponseOrderSettleListBean responseOrderSettleListBean = businessOrderSettleListImpl
							.send(requestOrderSettleListBean);
					MeA.i("debug-1 order,responseCode"
							+ responseOrderSettleListBean.responseCode);
					// "00" opens Payment with the returned order list; "01" and "02" give the
					// error_phone_mac text; any other code or a thrown exception gives the generic
					// failure text.
					if ("00"
							.equals(responseOrderSettleListBean.responseCode)) {
						orderBean = responseOrderSettleListBean.orderListBean;
						MeA.i("debug-1 order,OrderSettleListBean"
								+ orderBean);
						Intent i = new Intent(MeOrderScreen.this,
								Payment.class);
						i.putExtra("orders", orderBean);
						startActivity(i);
					} else if ("01"
							.equals(responseOrderSettleListBean.responseCode)
							|| "02"
									.equals(responseOrderSettleListBean.responseCode)) {
						MeTools.showToast(MeOrderScreen.this,
								getString(R.string.error_phone_mac));
					} else {
						MeA.i("结算请求失败返回---"
								+ responseOrderSettleListBean.responseCode);
						MeTools.showToast(MeOrderScreen.this,
								getString(R.string.request_failed));
					}
				} catch (Exception e) {
					MeA.i("结算请求异常---" + e);
					MeTools.showToast(MeOrderScreen.this,
							getString(R.string.request_failed));
				} finally {
					// The finally block closes the dialog that startSettle opened on every path
					// through the request, including exceptions.
					MeTools.closeDialog();
				}
			}
		}.start();
	}

	/**
	 * 更多订单
	 */
	private void startMoreOrder() {
		// Paging needs network and an initialized reader but no bound-device check, and it does
		// not check or set isLoading.
		if (MeTools.isNetAvail(this)) {
			if (AppContext.isInitSuccess()) {
				MeTools.showDialog(this);
				moreOrder();
			} else {
				MeTools.showToast(this,
						getString(R.string.init_device_tips));
				return;
			}
		} else {
			MeTools.toastNoNetWork(this);
		}
	}

	/**
	 * 请求更多数据
	 */
	public void moreOrder() {
		// The next page is keyed on the orderId of the last row shown, so an empty list or a last
		// row without orderId stops here with a toast.
		if (infos == null || infos.isEmpty()
				|| TextUtils.isEmpty(infos.get(infos.size() - 1).orderId)
				|| TextUtils.isEmpty(AppContext.getCustomerNo())
				|| TextUtils.isEmpty(AppContext.getTerminalCode())) {
			MeTools.closeDialog();
			MeTools.showToast(this, "获取数据失败");
			return;
		}
		try {

			MeA.i("orderId---->"
					+ infos.get(infos.size() - 1).orderId + "merchantCode"
					+ AppContext.getCustomerNo() + "terminalNO"
					+ AppContext.getTerminalCode() + "phoneMAC"
					+ AppContext.getDevUniqueID() + "operatorCode"
					+ AppContext.getOperatorCode());
			// Unlike the first query, this is a GET whose values are joined into the query string
			// as they are, with no encoding added here.
			OkHttpUtils
					.get()
					.url("https://v.payment.example/mes/queryOrdersMore"
							+ "?orderId="
							+ infos.get(infos.size() - 1).orderId
							+ "&merchantCode="
							+ AppContext.getCustomerNo()
							+ "&terminalNO="
							+ AppContext.getTerminalCode()
							+ "&loginKey="
							+ AppContext.getLoginKey()
							+ "&phoneMAC="
							+ AppContext.getDevUniqueID()
							+ "&operatorCode="
							+ AppContext.getOperatorCode())
					.build()
					.execute(
							new GenericsCallback<queryOrdersDealerBan>(
									new JsonGenericsSerializator()) {

								@Override
								public void onError(Call call, Exception e,
										int id) {
									MeTools.closeDialog();
									MeA.e("StateInfo,failed:",
											e);
									UIHelper.sendMsgToHandler(handler,
											REQUEST_FAILED);
								}

								@Override
								public void onResponse(
										queryOrdersDealerBan response, int id) {
									MeTools.closeDialog();
									if (TextUtils.isEmpty(response.errCode)
											&& TextUtils
													.isEmpty(response.errMsg)) {
										if (!TextUtils.isEmpty(response.success)
												&& response.success.trim().equals(
												"true")) {
											if (response != null
													&& response.orderTodayMoreInfo != null
													&& response.orderTodayMoreInfo.orderList != null) {
												// A non-empty page goes to the handler for
												// appending; an empty or missing page only closes
												// the footer, with no message and no toast.
												if (response.orderTodayMoreInfo.orderList
														.size() > 0) {
													infoMores = response.orderTodayMoreInfo.orderList;
													UIHelper.sendMsgToHandler(
															handler,
															GET_MORE_SUCCESS);
												} else {
													mPullToRefreshView
															.onFooterRefreshComplete();
												}
											} else
												mPullToRefreshView
														.onFooterRefreshComplete();
										} else {
											UIHelper.sendMsgToHandler(handler,
													REQUEST_FAILED);
										}
									} else {
										// Server errors show errMsg, or the fallback text, and
										// close the footer directly, without a handler message.
										String s = !TextUtils
												.isEmpty(response.errMsg) ? response.errMsg
												: "系统异常!";
										Toast.makeText(MeOrderScreen.this, s,
												Toast.LENGTH_LONG).show();
										mPullToRefreshView
												.onFooterRefreshComplete();
									}
								}

							});
		} catch (Exception e) {
			MeTools.closeDialog();
			MeA.e("queryOrders--error--" + e);
		}
	}

	/**
	 * Pulling up at the bottom loads the page after the last order shown.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		startMoreOrder();
	}

	/**
	 * Pulling down reloads from the start; isLoading drops the pull if a load is already running.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		startQueryOrders();
		// The header closes after a fixed 1000 ms with a "refreshed at" time from the device
		// clock, whether or not the request has finished by then.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete(String.format(
						getString(R.string.refresh_at),
						new Date().toLocaleString()));
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * Search screens opened here return RESULT_OK once the reader is connected; 201 and 202 finish
	 * the void or re-sign on the stored busElemt, and 203 starts settlement. Any other result
	 * leaves the screen as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 201) {
				purchaseVoidProcess(busElemt.order);
			} else if (requestCode == 202) {
				reSign(busElemt.order);
			} else if (requestCode == 203) {
				startSettle();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Callbacks still pending read this field when they run, so after this they pass null to
		// UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}
	/**
	 * Listener that readBatchNoSysNo registers with the Qpos reader; only the id result and the
	 * error callback act, and every other callback is left empty.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

		@Override
		public void onRequestSetAmount() {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		/**
		 * Reads the merchantId entry from the reply as the batch and tracking string and stores
		 * the isKeyboard entry in AppContext.qposisKeyboard.
		 */
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			AppContext.qposisKeyboard=posIdTable.get("isKeyboard");
			String posid=posIdTable.get("merchantId");
			// A usable id is split like the Landi reply: characters 0–5 give the batch and 6–11
			// the tracking number.
			if(null != posid && !"".equals(posid)){
				AppContext.batchNo=posid.substring(0, 6);
				AppContext.systemTrackingNumber=posid.substring(6, 12);
				MeA.i("batchno--结算--"+ AppContext.batchNo);
				MeA.i("systemTrackingNumber--结算--"+ AppContext.systemTrackingNumber);
				settle();
			}else{
				// A missing or empty id still settles, with "000000" as both batch number and
				// tracking number.
				AppContext.batchNo="000000";
				AppContext.systemTrackingNumber="000000";
				settle();
			}
		}

		/**
		 * Reader errors go to the handler with the error state appended to the text, which closes
		 * the dialog and shows it.
		 */
		@Override
		public void onError(QPOSService.Error errorState) {
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + errorState);
		}

		@Override
		public void onCbcMacResult(String result) {

		}

		@Override
		public void onReturnReversalData(String tlv) {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onPinKey_TDES_Result(String result) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean success) {

		}

		@Override
		public void onSetParamsResult(boolean success, Hashtable<String, Object> params) {

		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult result) {

		}

		@Override
		public void onRequestTime() {

		}

		@Override
		public void onRequestSignatureResult(byte[] signature) {

		}

		@Override
		public void onRequestSetPin() {

		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {

		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestQposConnected() {

		}

		@Override
		public void onRequestNoQposDetected() {

		}

		@Override
		public void onRequestFinalConfirm() {

		}

		@Override
		public void onRequestDisplay(QPOSService.Display display) {

		}

		@Override
		public void onRequestBatchData(String tlv) {

		}

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onReadBusinessCardResult(boolean success, String result) {

		}

		@Override
		public void onGetPosComm(int mode, String amount, String posId) {

		}

		@Override
		public void onEmvICCExceptionData(String tlv) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result,
				Hashtable<String, String> decodeData) {

		}

		@Override
		public void onConfirmAmountResult(boolean confirmed) {

		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean success,
				Hashtable<String, String> result) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean success) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
		}

		@Override
		public void onRequestTransactionLog(String log) {
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {

		}

		@Override
		public void onRequestIsServerConnected() {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> pinResult) {
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> keyData) {
		}

		@Override
		public void onReturnApduResult(boolean success, String apdu, int length) {
		}

		@Override
		public void onReturnCustomConfigResult(boolean success, String result) {
		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> batchAPDUResult) {
		}

		@Override
		public void onReturnPowerOnIccResult(boolean success, String ksn, String atr,
				int atrLength) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean success) {
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean success) {
		}

		@Override
		public void onLcdShowCustomDisplay(boolean success) {
		}

		@Override
		public void onGetInputAmountResult(boolean success, String amount) {

		}

		@Override
		public void onReturnNFCApduResult(boolean success, String apdu, int length) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean success) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean success, String ksn, String atr,
				int atrLength) {

		}

		@Override
		public void onGetCardNoResult(String cardNo) {

		}

		@Override
		public void onRequestCalculateMac(String data) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> result) {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

	}

}
