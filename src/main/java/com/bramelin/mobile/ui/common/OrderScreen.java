/*
 * Shows today's orders for the current terminal, with today's totals and remaining day and month
 * credit. From this screen the user can void an order, re-sign it, view its ticket image, or
 * settle the batch. Orders come either from a serialized local cache keyed by terminal code or
 * from an HTTP query. Both paths post GET_ORDERS_SUCCESS to the handler, which fills the labels
 * and the list adapter. A footer pull appends further pages, fetched by the last shown order id.
 * Device-bound actions first check that the selected reader is linked and otherwise ask its tools
 * class to connect. Settlement reads batch and trace numbers from the reader into AppContext and
 * then posts the settle-list request off the main thread.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.google.gson.Gson;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BusinessElement;
import com.bramelin.mobile.adptr.ishua.OrderAdapter;
import com.bramelin.mobile.bbpos.BBTools;
import com.bramelin.mobile.bbpos.BTBBPOSSign;
import com.lansavex.bramelin.mobile.client.bean.ishua.OrderSettleListBean;
import com.bramelin.mobile.client.bean.request.RequestOrderSettleListBean;
import com.bramelin.mobile.client.bean.response.ResponseOrderSettleListBean;
import com.bramelin.mobile.client.business.BusinessOrderSettleListImpl;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.nfc.NFCSign;
import com.bramelin.mobile.qpos.QPSign;
import com.bramelin.mobile.qpos.QpsTools;
import com.bramelin.mobile.ui.UICheckSmallTicket;
import com.bramelin.mobile.ui.dralero.CenterBtTools;
import com.bramelin.mobile.ui.dralero.STSign;
import com.bramelin.mobile.ui.dl.DLSign;
import com.bramelin.mobile.ui.dl.DongLianTools;
import com.bramelin.mobile.ui.ic.ICSign;
import com.bramelin.mobile.ui.ic.IcTools;
import com.bramelin.mobile.ui.landi.LDSign;
import com.bramelin.mobile.ui.landi.LandiTools;
import com.bramelin.mobile.ui.mf.MFSign;
import com.bramelin.mobile.ui.mf.MFTools;
import com.bramelin.mobile.ui.n38.N38Sign;
import com.bramelin.mobile.ui.newland.NLSign;
import com.bramelin.mobile.ui.newland.NewLandTools;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.ty.TyTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.PullToRefreshView;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.queryOrdersDealerBan;
import com.bramelin.okhttp.responseBean.TradeItemBean;
import com.bramelin.okhttp.responseBean.queryOrdersDealerBan.OrderList;
import com.newland.controller.Listener.FetchUserDataListener;
import com.whty.lfmposlib.listener.GetUserDataListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderScreen extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Values the handler's switch keys on. REQUEST_FAILED and DEV_INTERACT_ERR carry the error
	 * cases, and GETIMA_SUCCESS carries ticket image bytes in msg.obj.
	 */
	private static final int GET_ORDERS_SUCCESS = 0x01;
	private static final int GET_MORE_SUCCESS = 0x02;
	private static final int NO_MORE_ORDERS = 0x03;
	//中心小票数据
	private static final int GETIMA_SUCCESS = 0x04;
	private static final int REQUEST_FAILED = -0x01;
	private static final int DEV_INTERACT_ERR = -0x66;

	private TextView leftView;
	private TextView todayDeal;
	private ListView listView;
	private OrderAdapter adapter;
	/**
	 * Last full order response, from the network or from the cache. updateCache serializes it and
	 * setViewData reads it, dereferencing orderTodayInfo without a null check.
	 */
	private queryOrdersDealerBan orderInfos;
	/**
	 * List handed to the adapter. After setViewData it is the same list object as
	 * orderInfos.orderTodayInfo.orderList, so appending pages here also grows that response
	 * object.
	 */
	private List<OrderList> infos;
	/**
	 * Newest page for the handler to append. queryOrders also sets it to the first page when that
	 * page is non-empty, but only the GET_MORE_SUCCESS case reads it.
	 */
	private List<OrderList> infoMores;
	/**
	 * Stops startQueryOrders from overlapping loads. It is set there and cleared at the top of
	 * every handler message, or directly on the early exits that send no message.
	 */
	private boolean isLoading = false;
	private boolean isOrdering = false;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Element of the last tapped order row. onActivityResult reuses it for request codes 201 and
	 * 202, so it must still hold that row when the result comes back.
	 */
	private BusinessElement busElemt;
	/**
	 * Registered on AppContext.qpos only in the Qpos branch of readBatchNoSysNo. Its
	 * onQposIdResult supplies the batch and trace numbers for that reader.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
	/**
	 * 中心小票url
	 */
	private String url ="http://v.pay-service.example/customerapp/getSignPic?externalId=";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_layout);
		// Views must exist before onResume runs, because both branches there can end in
		// setViewData writing to todayDeal, leftView and adapter.
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The global flag picks network or cache. setViewData clears it after each successful
		// load, so later resumes read the cache until something marks orders stale again.
		if (AppContext.updateOrders) {
			startQueryOrders();
		} else {
			// The cache read runs on a worker thread and reports back through the handler, so the
			// labels keep their placeholders until the message arrives.
			readFromCache();   //如果最新的交易记录不更新，那么就在本地缓存中读取
		}
	}

	@Override
	protected void onPause() {
		// Closes the shared progress dialog before pausing, since a request started here may still
		// be running and otherwise would only close it from its own callback.
		Tools.closeDialog();
		super.onPause();
	}
	private void updateCache(){
		// Writes orderInfos on a new thread under o-l-f plus the terminal code, the same key
		// readFromCache uses. The handler calls this only while updateOrders is still true.
		new Thread(){
			public void run() {
				LefuLogger.i("update order list cache");
				Tools.writeFile(OrderScreen.this, "o-l-f"
						+ AppContext.getTerminalCode(), orderInfos);
			};
		}.start();
	}
	private void readFromCache(){
		// A null read marks orders stale and falls back to the network query, which then runs from
		// this worker thread. Otherwise the stored object is cast back to the response type and
		// delivered to the handler like a network result.
		new Thread(){
			public void run() {
				LefuLogger.i("read from order list cache");
				Object obj = Tools.readFile(OrderScreen.this,
						"o-l-f" + AppContext.getTerminalCode());

				if (obj == null) {
					// Setting the flag before querying makes the handler write the fetched
					// response to the cache afterwards.
					AppContext.updateOrders = true;
					startQueryOrders();   //本地缓存为空，重新获取交易记录
				} else {
					orderInfos = (queryOrdersDealerBan) obj;
					UIHelper.sendMsgToHandler(handler, GET_ORDERS_SUCCESS);
				}
			};
		}.start();
	}
	/**
	 * Entry point for a full reload, and a no-op while a load is in flight. It clears isLoading
	 * itself on the two early exits, because no handler message will follow them.
	 */
	private void startQueryOrders() {
		if (!isLoading) {
			isLoading = true;
			if(Tools.isNetAvail(this)){
				// Loads are refused until device initialization has succeeded, the same rule the
				// pay button and order actions apply.
				if(AppContext.isInitSuccess()){
					Tools.showDialog(OrderScreen.this);
					queryOrders();									
				}else{
					// No request was started, so the flag has to be released here or every later
					// reload would be ignored.
					isLoading = false;
					Tools.showToast(this, getString(R.string.init_device_tips));
				}				
			}else{
				isLoading = false;
				Tools.toastNoNetWork(this);
			}
		} 
	}

	/**
	 * 更新支付交易记录，订单号与设备号
	 */
	public void queryOrders() {
		// Customer number and terminal code are both required. If either is empty, no request is
		// sent and the loading flag and dialog are reset in the else branch.
		if (!TextUtils.isEmpty(AppContext.getCustomerNo())&&!TextUtils.isEmpty(AppContext.getTerminalCode())) {
			try {
				String url = "https://v.pay-service.example/mes/order/queryOrders";
				LefuLogger.i("merchantCode" + AppContext.getCustomerNo()
						+ "phoneMAC" + AppContext.getDevUniqueID()
						+ "operatorCode" + AppContext.getOperatorCode());
				// Asynchronous POST whose JSON reply is parsed into queryOrdersDealerBan by the
				// generic serializer. Results reach the list only through the handler, and error
				// text is shown in toasts.
				OkHttpUtils.post().url(url)
						.addParams("loginKey", AppContext.getLtLoginKey())
						.addParams("merchantCode", AppContext.getCustomerNo())
						.addParams("terminalNO", AppContext.getTerminalCode())
						.build()
						.execute(
								new GenericsCallback<queryOrdersDealerBan>(
										new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call, Exception e,int id) {
										Tools.closeDialog();
										LefuLogger.e("StateInfo,failed:",e);
										UIHelper.sendMsgToHandler(handler,
												REQUEST_FAILED);
									}

									@Override
									public void onResponse(
											queryOrdersDealerBan response,int id) {
										Tools.closeDialog();
										// A reply is accepted only when errCode and errMsg are
										// both empty. Any error text leads to the outer else,
										// which shows errMsg, or a generic message, and posts
										// REQUEST_FAILED.
										if (TextUtils.isEmpty(response.errCode)
												&& TextUtils.isEmpty(response.errMsg)) {
											// success must trim to exactly true. For example, "
											// true " passes, while "TRUE" or an empty value goes
											// to the reason toast and REQUEST_FAILED.
											if (!TextUtils.isEmpty(response.success)
													&& response.success.trim().equals("true")) {
												if (response != null
														&& response.orderTodayInfo != null
														&& response.orderTodayInfo.orderList != null) {
													// Replaces the whole held response. An empty order
													// list still posts success, which leaves the list
													// view empty.
													orderInfos = response;
													if (response.orderTodayInfo.orderList
															.size() > 0) {
														infoMores = response.orderTodayInfo.orderList;
													}
													UIHelper
															.sendMsgToHandler(
																	handler,
																	GET_ORDERS_SUCCESS);
												}

											} else {
												// The toast shows empty text when the server sends
												// no reason.
												String reason = "";
												if (!TextUtils
														.isEmpty(response.reason)) {
													reason = response.reason;

												}
												Tools.showToast(OrderScreen.this,
														reason);
												UIHelper.sendMsgToHandler(
														handler, REQUEST_FAILED);
											}
										} else {
											String s = "";
											if (!TextUtils
													.isEmpty(response.errMsg)) {
												s = response.errMsg;
											} else {
												// Used when errCode alone is set, so the user still
												// sees some message.
												s = "系统异常!";
											}
											Toast.makeText(OrderScreen.this, s,
													Toast.LENGTH_LONG).show();
											UIHelper.sendMsgToHandler(
													handler, REQUEST_FAILED);
										}
									}
								});
			} catch (Exception e) {
				// Exceptions while building or enqueueing the request are logged and the dialog is
				// closed, but no handler message is posted here.
				Tools.closeDialog();
				LefuLogger.e("queryOrders--error-" + e);
			}
		} else {
			// 参数出现为空
			Tools.closeDialog();
			// Releases the loading flag because no request was sent for the handler to finish.
			isLoading = false;
			Tools.showToast(this, "获取数据失败");
		}
	}
	/**
	 * Runs on the main thread from the handler. It marks orders fresh, substitutes placeholders
	 * for null values, sets both labels and points the adapter at the response's order list.
	 */
	private void setViewData() {
		AppContext.updateOrders = false;
		// Placeholders are written back into the response object itself, so the later fields and
		// labels all see ? rather than null.
		orderInfos.orderTodayInfo.todayCount = isNullToUnkown(orderInfos.orderTodayInfo.todayCount);
		orderInfos.orderTodayInfo.todaySum = isNullToUnkown(orderInfos.orderTodayInfo.todaySum);
		todayDeal.setText(formatText(R.string.deal_today,
				orderInfos.orderTodayInfo.todayCount,
				orderInfos.orderTodayInfo.todaySum));
		orderInfos.orderTodayInfo.creditDayLeft = isNullToUnkown(orderInfos.orderTodayInfo.creditDayLeft);
		orderInfos.orderTodayInfo.creditMonthLeft = isNullToUnkown(orderInfos.orderTodayInfo.creditMonthLeft);
		// When a limit equals this exact server string, the label shows the left_day_month_none
		// resource instead of the number. Any other value is kept as it is.
		if ("-99999.99".equals(orderInfos.orderTodayInfo.creditDayLeft)) {
			orderInfos.orderTodayInfo.creditDayLeft = getString(R.string.left_day_month_none);
		}else {
			orderInfos.orderTodayInfo.creditDayLeft = orderInfos.orderTodayInfo.creditDayLeft;
		}
		if ("-99999.99".equals(orderInfos.orderTodayInfo.creditMonthLeft)) {
			orderInfos.orderTodayInfo.creditMonthLeft = getString(R.string.left_day_month_none);
		}else {
			orderInfos.orderTodayInfo.creditMonthLeft = orderInfos.orderTodayInfo.creditMonthLeft;
		}
		leftView.setText(formatText(R.string.left_day_month,
				orderInfos.orderTodayInfo.creditDayLeft,
				orderInfos.orderTodayInfo.creditMonthLeft));
		// infos now aliases the response's list, so GET_MORE_SUCCESS appends straight into
		// orderInfos as well.
		infos = orderInfos.orderTodayInfo.orderList;
		adapter.setOrderInfos(infos);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Maps null to ?, so formatText always gets a non-null string to search for and colour.
	 */
	private static String isNullToUnkown(String parm){
		return parm == null ? "?" : parm;
	}
	/**
	 * Fills a two-argument string resource and colours both argument occurrences with rgb
	 * 255,108,0. Span positions are found by searching the filled text for each argument.
	 */
	private SpannableStringBuilder formatText(int resId, String parm1, String parm2) {
		String text = getString(resId, parm1, parm2);
		int indexParm1 = text.indexOf(parm1);
		int indexParm2;
		// When both arguments are equal, indexOf would return the same position twice, so the
		// second one is searched from the end. For example, with ? and ? in a text holding two
		// question marks, the first and the last ? each get a span.
		if (parm1.equals(parm2)) {
			indexParm2 = text.lastIndexOf(parm2);
		} else {
			indexParm2 = text.indexOf(parm2);
		}
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// SPAN_EXCLUSIVE_INCLUSIVE extends the colour to text inserted at the span's end, but not
		// to text inserted at its start.
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 00)),
				indexParm1, indexParm1 + parm1.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 00)),
				indexParm2, indexParm2 + parm2.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return style;
	}

	/**
	 * Gson target for the ticket reply. resultData holds the image bytes that the GETIMA_SUCCESS
	 * case decodes, and resultCode is parsed but not read in this class.
	 */
	class SmallTicketDataBean {
		public String resultCode;
		public byte[] resultData;
	}
	/**
	 * Stops getIma from running parallel ticket requests. It is cleared by the worker's catch
	 * block or when the handler receives GETIMA_SUCCESS.
	 */
	private boolean isSending=false;

	/**
	 * Requires network. A worker thread posts loginKey to the given url through Caller.doPost1,
	 * parses the reply with Gson and forwards resultData to the handler. Any exception, including
	 * an unparsable or null reply, resets isSending and shows a failure toast.
	 */
	private void getIma(final String url) {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
		} else {
			// The flag is set before the thread starts, so a second tap during the request hits
			// the busy toast below.
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Tools.showDialog(OrderScreen.this);
							Map<String, String> params = new HashMap<String, String>();
							params.put("loginKey", AppContext.getLoginKey());
							String rev = Caller.doPost1(params,
									AppContext.getLoginKey(), url);
							Gson gson = new Gson();
							SmallTicketDataBean person = gson.fromJson(rev,
									SmallTicketDataBean.class);
							Tools.closeDialog();
							UIHelper.sendMsgToHandler(handler, GETIMA_SUCCESS,person.resultData);
						} catch (Exception e) {
							isSending=false;
							Tools.closeDialog();
							Tools.showToast(OrderScreen.this, "获取小票失败");
						}

					};
				}.start();

			} else {
				// A repeated tap while the ticket request runs only shows a busy notice.
				Tools.showToast(this, "请求中...");
			}
		}
	}
	/**
	 * Handles everything on the main thread. Every message first closes the dialog and clears
	 * isLoading, so any posted code, ticket and device errors included, ends a pending order load.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch, so each case can assume the progress dialog has already been
			// asked to close.
			Tools.closeDialog();
			isLoading = false;
			switch (msg.what) {
			case GET_ORDERS_SUCCESS:
				// The check comes before setViewData clears the flag. So a network load, or one
				// that followed an empty cache, is written once, while a plain cache read is not
				// written back.
				if (AppContext.updateOrders) {
					updateCache();
				}
				setViewData();
				break;
			case GET_MORE_SUCCESS:
				// Appends the page, refreshes the adapter and ends the footer animation.
				if (infoMores != null) {
					for (OrderList o : infoMores) {
						infos.add(o);
					}
				}
				adapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
				// Scrolls to the last row. For example, 20 rows plus 10 fetched gives 30 rows and
				// selects position 29.
				listView.setSelection(infos.size() - 1);
				break;
			case NO_MORE_ORDERS:
				Tools.showToast(OrderScreen.this, getString(R.string.no_more_orders));
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case GETIMA_SUCCESS:
				isSending=false;
				// The bytes come from SmallTicketDataBean.resultData. Null or empty bytes take the
				// third failure toast.
				byte[] result=(byte[])msg.obj;
				if (result!= null && result.length>0) {
					// The decoded image is saved twice, under xiaopiao.png in app storage and
					// under AppConfig.WX_QRPATH. A null bitmap means the bytes could not be
					// decoded, and the case ends early with the second failure toast.
					Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length,new BitmapFactory.Options());
					if (bitmap != null) {
						Tools.saveBitmap(OrderScreen.this, "xiaopiao.png",
								bitmap);
						Tools.saveBitmap(
								AppConfig.WX_QRPATH + "xiaopiao.png",
								bitmap);
					} else{
						Tools.showToast(OrderScreen.this, "保存小票失败2");
						Tools.closeDialog();
						break;
					}
					// The ticket screen opens only if a file exists at the path getqrPath gives
					// for the same name. Otherwise the first failure toast is shown.
					if (Tools.fileExist(Tools.getqrPath(OrderScreen.this,"xiaopiao.png"))) {
						Intent intent = new Intent(OrderScreen.this,UICheckSmallTicket.class);
						startActivity(intent);
					} else {
						Tools.closeDialog();
						
						Tools.showToast(OrderScreen.this, "保存小票失败1");
					}
				}else{
					Tools.closeDialog();
					Tools.showToast(OrderScreen.this, "保存小票失败3");
				}
				break;
			// Also ends a footer refresh, so one case serves both full and paged loads.
			case REQUEST_FAILED:
				Tools.showToast(OrderScreen.this,
						getString(R.string.request_failed));
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			//设备信息有误
			case DEV_INTERACT_ERR:
				// An arg1 of 555 selects the device-out message. Otherwise the text in msg.obj is
				// shown, or an empty string when obj is null.
				if (msg.arg1==555) {
					Tools.showToast(OrderScreen.this, getString(R.string.error_device_out));
				}else{
					Tools.showToast(OrderScreen.this, msg.obj==null?"":(String)msg.obj);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Wires the header, both labels, pull-to-refresh and the list. The labels start with ?
	 * placeholders through formatText, and the adapter is built while infos is still null, until
	 * setViewData supplies a list.
	 */
	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tool_title_order);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// M188 readers get no pay button. For every other type, the header text becomes the pay
		// action handled in onClick.
		if(AppContext.getCurrDevizeType() == DevizeType.M188){
			findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
		}else{
			TextView payText = (TextView) findViewById(R.id.main_head_right_text);
			payText.setVisibility(View.VISIBLE);
			payText.setText(R.string.btn_pay);
			payText.setOnClickListener(this);
		}		
		todayDeal = (TextView) findViewById(R.id.today_deal_text01);
		leftView = (TextView) findViewById(R.id.left);
		// Placeholders go through formatText so they are coloured just like real values later.
		todayDeal.setText(formatText(R.string.deal_today, "?", "?"));
		leftView.setText(formatText(R.string.left_day_month, "?", "?"));
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listView = (ListView) findViewById(R.id.order_list);
		// infos is null at this point. The adapter gets its real list through setOrderInfos in
		// setViewData.
		adapter = new OrderAdapter(this, infos);
		listView.setAdapter(adapter);
		// Touching an empty list triggers a full reload, for example after a failed first load.
		// startQueryOrders ignores the touch if a load is already running.
		listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				if (adapter.getCount() == 0) {
					startQueryOrders();
				}
                // Returning false leaves the touch unconsumed, so scrolling and pull gestures
                // still work.
                return false;
            }
        });
	}

	/**
	 * Three routes. Back finishes the screen, the header pay text starts settlement once the
	 * reader is ready, and any other view is treated as an order row whose tag must be a
	 * BusinessElement.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			// For each reader type: if its link is down, the matching tools class is built with
			// the Bluetooth device info and connect(true, 203) is called. 203 is the request code
			// that onActivityResult answers with startSettle. If the link is up, settlement starts
			// immediately.
			if (!AppContext.isInitSuccess()) {
				Tools.showToast(this, getString(R.string.init_device_tips));
			}else{
				if(AppContext.getCurrDevizeType() == DevizeType.N38){
					// N38 readers are checked with the posExist flag rather than a Bluetooth link,
					// and there is no connect attempt, only a toast.
					if(AppContext.posExist){
						startSettle();
					}else{
						Tools.showToast(this, getString(R.string.connect_device_tips));
					}
				}else if(AppContext.getCurrDevizeType() == DevizeType.M35||AppContext.getCurrDevizeType() == DevizeType.LD18){	
					// M35 and LD18 both use the same LandiTools path, and both are tested with the
					// M35 link check.
					if (!Tools.checkBtLink(DevizeType.M35)) {
						LandiTools landiTools = new LandiTools(OrderScreen.this, AppContext
								.getDevizeInfo(OrderScreen.this,
										AppContext.getCurrDevizeType(),
										DevizeMode.BLUETOOTH));
						landiTools.connect(true, 203);
					} else {
						startSettle();
					}	
				}else if (AppContext.getCurrDevizeType() == DevizeType.C821) {					
					//连接蓝牙小票设备。
					if (!Tools.checkBtLink(DevizeType.C821)) {
						CenterBtTools draleroTools = new CenterBtTools(OrderScreen.this, AppContext
								.getDevizeInfo(OrderScreen.this,
										AppContext.getCurrDevizeType(),
										DevizeMode.BLUETOOTH));
						draleroTools.connect(true,203);
					} else {
						startSettle();
					}
				} 
				else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {						
					//连接ME30蓝牙
					if (!Tools.checkBtLink(DevizeType.ME30)) {
						NewLandTools newLandTools = new NewLandTools(OrderScreen.this, AppContext
								.getDevizeInfo(OrderScreen.this,
										AppContext.getCurrDevizeType(),
										DevizeMode.BLUETOOTH));
						newLandTools.connect(true,203);
					} else {
						startSettle();
					}
				}else if (AppContext.getCurrDevizeType() == DevizeType.M188) {						
					//连接BBPOS蓝牙盒子。
					if (!AppContext.btBbposConnectState) {
						BBTools bbTools = new BBTools(OrderScreen.this, AppContext.getDevizeInfo(OrderScreen.this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
						bbTools.connect(true,203);
					}else{
						startSettle();
					}
				}
				else if(AppContext.getCurrDevizeType() == DevizeType.TY){
					//连接TY蓝牙设备。
					if(!Tools.checkBtLink(DevizeType.TY)){					
						TyTools tyTools = new TyTools(OrderScreen.this,AppContext.getDevizeInfo(this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
						tyTools.connect(true,203);
					}else{
						startSettle();
					}
				}
				else if(AppContext.getCurrDevizeType() == DevizeType.MF){
					//连接mifange蓝牙设备。
					if(!Tools.checkBtLink(DevizeType.MF)){					
						MFTools mfTools = new MFTools(OrderScreen.this,AppContext.getDevizeInfo(OrderScreen.this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
						mfTools.connect(true,203);
					}else{
						startSettle();
					}
					
				}
				else if(AppContext.getCurrDevizeType() == DevizeType.Qpos){
					if(!Tools.checkBtLink(DevizeType.Qpos)){					
						QpsTools qpsTools = new QpsTools(OrderScreen.this,AppContext.getDevizeInfo(this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
						qpsTools.connect(true,203);
					}else{
						startSettle();
					}					
				}
				else if(AppContext.getCurrDevizeType() == DevizeType.IC){
					//连接IC卡蓝牙设备。
					if(!Tools.checkBtLink(DevizeType.IC)){					
						IcTools icTools = new IcTools(OrderScreen.this,AppContext.getDevizeInfo(OrderScreen.this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
						icTools.connect(true,203);
					}else{
						startSettle();
					}					
				}
				else if(AppContext.getCurrDevizeType() == DevizeType.DL){
					//连接DL蓝牙设备。
					if(!Tools.checkBtLink(DevizeType.DL)){					
						DongLianTools dongLianTools = new DongLianTools(OrderScreen.this,AppContext.getDevizeInfo(OrderScreen.this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
						dongLianTools.connect(true,203);
					}else{
						startSettle();
					}					
				}
			}
			// Reader types outside this chain make the pay tap do nothing once init has succeeded.
			break;
		default:				
				try {
				// Rows carry a BusinessElement tag. A tag of any other type throws
				// ClassCastException, which is caught here and the tap is ignored.
				busElemt = (BusinessElement) v.getTag();
				LefuLogger.i("busElemt-----"+busElemt.busType);			
				} catch (ClassCastException e) {
					LefuLogger.i("not order clicked!");
					return;
				}
				// 3：查看小票
				if(busElemt.busType==3){
				// busType 3 views the ticket by appending the order number to the url field
				// prefix. An empty order number only shows an error toast.
				if(!TextUtils.isEmpty(busElemt.order.orderNo)){
					getIma(url+busElemt.order.orderNo);
				}else{
					Tools.showToast(OrderScreen.this,"小票获取异常");
				}
				}else{
			// Other busType values go through the reader check, which acts on 1 (void) and 2
			// (re-sign).
			busEnvCheck(busElemt);
				}
			break;
		}
	}
    
	/**
	 * Orders with businessType NFC_YHK go straight to re-signing, with no init or reader check.
	 * Any other order requires init to have succeeded and the reader to be linked; if it is not,
	 * the reader's tools class connects with request code 200 and the action is not run in this
	 * call. Once linked, busType 1 voids and 2 re-signs, and any other value does nothing.
	 */
	private void busEnvCheck(BusinessElement busElemt) {
		//NFC_YHK需要重新签名,不用检测蓝牙设备
		if("NFC_YHK".equals(busElemt.order.businessType)){
			reSign(busElemt.order);
		}else{
		// Init failure reported over EventBus (codes -100 and -2 in onMessage) blocks every
		// non-NFC action here.
		if (!AppContext.isInitSuccess()) {
			Tools.showToast(this, getString(R.string.init_device_tips));
		} else {
			// N38 again relies on posExist and never tries to connect.
			if (AppContext.getCurrDevizeType() == DevizeType.N38) {
				if (!AppContext.posExist) {
					Tools.showToast(this, getString(R.string.connect_device_tips));
				} else {
					if (busElemt.busType == 1) {
						//去撤销
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						//去重签
						reSign(busElemt.order);
					}
				}
			} else if ((AppContext.getCurrDevizeType() == DevizeType.M35||AppContext.getCurrDevizeType() == DevizeType.LD18)) {
				// LD18 shares the M35 link check, the same as on the pay button.
				if (!Tools.checkBtLink(DevizeType.M35)) {
					LandiTools landiTools = new LandiTools(OrderScreen.this, AppContext
							.getDevizeInfo(OrderScreen.this,
									AppContext.getCurrDevizeType(),
									DevizeMode.BLUETOOTH));
					landiTools.connect(true, 200);
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			}else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
				if (!Tools.checkBtLink(DevizeType.C821)) {
					CenterBtTools centPosTools = new CenterBtTools(OrderScreen.this, AppContext
							.getDevizeInfo(OrderScreen.this,
									AppContext.getCurrDevizeType(),
									DevizeMode.BLUETOOTH));
					centPosTools.connect(true,200);
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			}else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
				if (!Tools.checkBtLink(DevizeType.ME30)) {
					NewLandTools centPosTools = new NewLandTools(OrderScreen.this, AppContext
							.getDevizeInfo(OrderScreen.this,
									AppContext.getCurrDevizeType(),
									DevizeMode.BLUETOOTH));
					centPosTools.connect(true,200);
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			}else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
				// M188 uses the connection flag, the same as on the pay button.
				if (!AppContext.btBbposConnectState) {
					BBTools centPosTools = new BBTools(OrderScreen.this, AppContext.getDevizeInfo(OrderScreen.this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					centPosTools.connect(true,200);
				} else {
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
			}
			else if(AppContext.getCurrDevizeType() == DevizeType.TY){
				if(!Tools.checkBtLink(DevizeType.TY)){
					TyTools tyTools = new TyTools(OrderScreen.this,AppContext.getDevizeInfo(this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
					tyTools.connect(true, 200);
				}else{
					if (busElemt.busType == 1) {
						//去撤销
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						//去重签
						reSign(busElemt.order);
					}
				}
			}
			else if(AppContext.getCurrDevizeType() == DevizeType.MF){
				if(!Tools.checkBtLink(DevizeType.MF)){
					MFTools mfTools =new MFTools(OrderScreen.this,AppContext.getDevizeInfo(OrderScreen.this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
					mfTools.connect(true, 200);
				}else{
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}
				
			}
			else if(AppContext.getCurrDevizeType() == DevizeType.Qpos){
				if(!Tools.checkBtLink(DevizeType.Qpos)){
					QpsTools qpsTools = new QpsTools(OrderScreen.this,AppContext.getDevizeInfo(OrderScreen.this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
					qpsTools.connect(true, 200);
				}else{
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}				
			}
			else if(AppContext.getCurrDevizeType() == DevizeType.IC){
				if(!Tools.checkBtLink(DevizeType.IC)){
					IcTools icTools = new IcTools(OrderScreen.this,AppContext.getDevizeInfo(OrderScreen.this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
					icTools.connect(true, 200);
				}else{
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}				
			}
			else if(AppContext.getCurrDevizeType() == DevizeType.DL){
				if(!Tools.checkBtLink(DevizeType.DL)){
					DongLianTools dongLianTools = new DongLianTools(OrderScreen.this,AppContext.getDevizeInfo(OrderScreen.this,AppContext.getCurrDevizeType(),DevizeMode.BLUETOOTH));
					dongLianTools.connect(true, 200);
				}else{
					if (busElemt.busType == 1) {
						purchaseVoidProcess(busElemt.order);
					} else if (busElemt.busType == 2) {
						reSign(busElemt.order);
					}
				}				
			}
			else {
				// Reader types with no branch above dispatch directly, without any link check.
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		}
		}
	}

	/**
	 * Chooses the signing screen. NFC_YHK orders get NFCSign; otherwise the choice follows the
	 * current reader type, with M35 and LD18 both using LDSign.
	 */
	private void reSign(OrderList order) {
		Intent intent = null;
		if("NFC_YHK".equals(order.businessType)){
			intent = new Intent(this, NFCSign.class);
		}else{
			// The intent stays null if the reader type matches none of these branches.
			if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
				intent = new Intent(this, LDSign.class);
			}else{
				if (AppContext.getCurrDevizeType() == DevizeType.N38) {
					intent = new Intent(this, N38Sign.class);				
				}else if(AppContext.getCurrDevizeType() == DevizeType.C821){
					intent = new Intent(this, STSign.class);
				}else if(AppContext.getCurrDevizeType() == DevizeType.ME30){
					intent = new Intent(this, NLSign.class);
				}else if(AppContext.getCurrDevizeType() == DevizeType.M188){
					intent = new Intent(this, BTBBPOSSign.class);
				}
				else if(AppContext.getCurrDevizeType() == DevizeType.TY){
					intent = new Intent(this, TYSign.class);
				}
				else if(AppContext.getCurrDevizeType()==DevizeType.MF){
					intent = new Intent(this, MFSign.class);
				}
				else if(AppContext.getCurrDevizeType() == DevizeType.Qpos){
					intent = new Intent(this, QPSign.class);	
				}else if(AppContext.getCurrDevizeType() == DevizeType.IC){
					intent = new Intent(this, ICSign.class);	
				}
				else if(AppContext.getCurrDevizeType() == DevizeType.DL){
					intent = new Intent(this, DLSign.class);	
				}
			}
		}

		LefuLogger.i("read sign-pic data from local, key:"+ "sign_pic_" + order.orderNo);
		// Looks up a locally stored signature under sign_pic_ plus the order number, for example
		// sign_pic_A1 for order A1.
		String signData = AppContext.commonReadData(this, "sign_pic_" + order.orderNo);
		LefuLogger.i("read sign-pic data from local, value:"+ signData);
		// No stored signature sets signFlag 1, and stored data sets 0, which tells the sign screen
		// which case it is in.
		if (TextUtils.isEmpty(signData)) {
			intent.putExtra("signFlag", 1);
		} else {
			intent.putExtra("signFlag", 0);
		}
		Bundle bundle = new Bundle();
		// The order is wrapped in TradeItemBean under the key toSignOrderInfo, and the sign screen
		// reads it from there.
		bundle.putSerializable("toSignOrderInfo", new TradeItemBean(order));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void purchaseVoidProcess(OrderList order) {

		// The void details go into AppContext globals for later screens. Amounts are formatted
		// through Tools.formatAmount, while amountForShow keeps the raw string.
		AppContext.purchaseVoidAmount = Tools.formatAmount(order.amount);
		AppContext.purchaseVoidbatchNo = order.batchNo;
		AppContext.purchaseVoidTrackNo = order.traceNo;
		AppContext.purchaseVoidOrderNo = order.orderNo;
		AppContext.debitCardNoForShow = order.cardNo;
		AppContext.amount = Tools.formatAmount(order.amount);
		AppContext.amountForShow = order.amount;

		LefuLogger.e("---order---" + order);
		LefuLogger.e("---AppContext.purchaseVoidTrackNo---"+ AppContext.purchaseVoidTrackNo);

		// RepealCheck also gets the order id, the raw amount and the whole order as extras.
		Intent intent = new Intent(this, RepealCheck.class);
		//传递参数到下一个
		intent.putExtra("orderId", order.orderId);
		intent.putExtra("amount",order.amount);
		intent.putExtra("orderInfo", order);
		startActivity(intent);
	}

	/**
	 * Requires network. Shows the dialog on the caller's thread, then reads batch data on a new
	 * thread. The dialog closes in settle's finally block, or in the handler when a read posts
	 * DEV_INTERACT_ERR.
	 */
	private void startSettle(){
		if (Tools.isNetAvail(this)) {
			// Opened here and closed either by the handler or by settle, depending on which path
			// the read takes.
			Tools.showDialog(this);
			new Thread(){
				public void run() {
					readBatchNoSysNo();
				};
			}.start();
		}else{
			Tools.toastNoNetWork(this);
		}
	}
	/**
	 * Asks the current reader for its stored user data, splits it into AppContext.batchNo and
	 * systemTrackingNumber, then calls settle. N38 uses the first six characters as batch and the
	 * rest as trace. M35, LD18, C821 and ME30 use characters 0 to 6 and 6 to 12. TY, MF, IC and DL
	 * split the string in half. Failures post DEV_INTERACT_ERR with a short code prefix.
	 */
	private void readBatchNoSysNo() {
		//读取批次号
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.deviceDao.readDataFromTerminal(0, 6,
					new EventListener.ReadDataListener() {

						@Override
						public void readData(int code, String data) {
							if (code == 0 && data != null) {
								// For example, data 000123000456 gives batch 000123 and trace
								// 000456.
								AppContext.batchNo = data.substring(0, 6);
								AppContext.systemTrackingNumber = data
										.substring(6, data.length());
								settle();
							} else {
								// 异常
								UIHelper.sendMsgToHandler(
										handler,
										DEV_INTERACT_ERR,
										getString(R.string.error_call_dev,
												":N60"));
							}
						}

						@Override
						public void isTimeout(boolean istimeout) {
							if (istimeout) {
								// Reports 555, the value the handler's DEV_INTERACT_ERR case tests
								// for its device-out message.
								UIHelper.sendMsgToHandler(handler,
										DEV_INTERACT_ERR, 555);
							}
						}

					});
		} else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
			AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {

				@Override
				public void onError(int error, String message) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							":E61" + error);
				}

				@Override
				public void onGetUserDataSucc(String userDatas) {
					// Fixed positions. For example, 000007000042 gives batch 000007 and trace
					// 000042; characters after the twelfth are ignored.
					AppContext.batchNo = userDatas.substring(0,6);
					AppContext.systemTrackingNumber = userDatas.substring(6,12);
					settle();
				}
			}, 6000);
		} 
		else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
			AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback(){
    			@Override
    			public void onError(int errCode, String errDesc) {
    				UIHelper.sendMsgToHandler(
							handler,
							DEV_INTERACT_ERR,
							":E62" + errCode);
    			}
    			@Override
    			public void onGetDataOneSuc(String datas) {
    				AppContext.batchNo = datas.substring(0,6);
					AppContext.systemTrackingNumber = datas.substring(6,12);
					settle();
    			}
    		});
		}else if(AppContext.getCurrDevizeType() == DevizeType.ME30){
			AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
				
				@Override
				public void result(String result, int eventId) {
					if (eventId==0) {
						AppContext.batchNo = result.substring(0,6);
						AppContext.systemTrackingNumber = result.substring(6,12);
						settle();
					}else{
						// ME30 error text is looked up from msgCodeMap by event id under
						// CodeType.NL.
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E63"+AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
					}
				}
			});
		}
		else if(AppContext.getCurrDevizeType() == DevizeType.TY){
			AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {
				
				@Override
				public void onGetUserDataSucc(String userDatas) {
					LefuLogger.i("读取批次号流水号成功"+userDatas);
					if (TextUtils.isEmpty(userDatas)) {
						// Default for an empty read. Split at half its length of 12, it gives
						// batch 000001 and trace 000001.
						userDatas="000001000001";
					}
					int size=userDatas.length();
					// Halving sends the extra character to the trace when the length is odd. For
					// example, 13 characters split into a batch of 6 and a trace of 7.
					size=size/2;
					AppContext.batchNo = userDatas.substring(0,size);
					AppContext.systemTrackingNumber = userDatas.substring(size,userDatas.length());
					settle();
				}
				
				@Override
				public void onError(int errCode, String errDesc) {
					UIHelper.sendMsgToHandler(
							handler,
							DEV_INTERACT_ERR,
							":E62" + errCode);
				}
			},6000);
		}
		else if(AppContext.getCurrDevizeType() == DevizeType.MF){
			AppContext.mfapi.MfgetUserData(0, new com.mf.mpos.lefu.GetUserDataListener() {
				
				@Override
				public void onGetUserDataSucc(String userDatas) {
					LefuLogger.i("读取批次号流水号成功"+userDatas);
					if(TextUtils.isEmpty(userDatas)){
						userDatas="000001000001";
					}
					int batch = userDatas.length();
					batch = batch / 2;
					AppContext.batchNo = userDatas.substring(0, batch);
					AppContext.systemTrackingNumber = userDatas.substring(batch, userDatas.length());
					settle();
					
				}
				
				@Override
				public void onError(int errCode, String errDesc) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							":E62" + errCode);					
				}
			}, 6000);
		}		
		else if(AppContext.getCurrDevizeType() == DevizeType.Qpos){
			  // The listener must be registered before getQposId, because the answer arrives in
			  // onQposIdResult, which does the split and calls settle.
			  AppContext.qpos.initListener(initlistener);
		      AppContext.qpos.getQposId();      
		}
		else if(AppContext.getCurrDevizeType() == DevizeType.IC){
			  AppContext.AcApi.acI21bGetUserData(0, new com.dornenex.pos.listener.GetUserDataListener() {
				
				@Override
				public void onGetUserDataSucc(String userDatas) {
					LefuLogger.i("读取批次号流水号成功"+userDatas);
					if(TextUtils.isEmpty(userDatas)){
						userDatas="000001000001";
					}
					int batch = userDatas.length();
					batch = batch / 2;
					AppContext.batchNo = userDatas.substring(0, batch);
					AppContext.systemTrackingNumber = userDatas.substring(batch, userDatas.length());
					settle();
					
				}
				
				@Override
				public void onError(int errCode, String errDesc) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							":E62" + errCode);					
				}
			}, 6000);
		}
		else if(AppContext.getCurrDevizeType() == DevizeType.DL){
			  AppContext.dlController.getUserData(0, new com.zaldalia.p27.lib.lefu.GetUserDataListener() {
				
				@Override
				public void onGetUserDataSucc(String userDatas) {
					LefuLogger.i("读取批次号流水号成功"+userDatas);
					if(TextUtils.isEmpty(userDatas)){
						userDatas="000001000001";
					}
					int batch = userDatas.length();
					batch = batch / 2;
					AppContext.batchNo = userDatas.substring(0, batch);
					AppContext.systemTrackingNumber = userDatas.substring(batch, userDatas.length());
					settle();
				}
				
				@Override
				public void onError(int errCode, String errDesc) {
					LefuLogger.i("读取批次号失败errCode:"+errCode+",errDesc:"+errDesc);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							":E62" + errCode);					
				}
			}, 6000);
		}
	}
	/**
	 * Sends the settle-list request synchronously on its own thread. Code 00 opens Payment with
	 * the returned order list, 01 or 02 show the phone-MAC error, and any other code or an
	 * exception shows request_failed. The finally block closes the dialog whichever way it ends.
	 */
	private void settle() {
		LefuLogger.i(" 结算。  #READ BATCH NO FOR REQUEST PAYING LIST:" + AppContext.batchNo);
		new Thread() {

			@Override
			public void run() {
				RequestOrderSettleListBean requestOrderSettleListBean = new RequestOrderSettleListBean();
				requestOrderSettleListBean.field5 = AppContext.getDevUniqueID();
				requestOrderSettleListBean.loginKey = AppContext.getLoginKey();
				requestOrderSettleListBean.macKey = AppContext.getMacKey();
				requestOrderSettleListBean.operatorCode = AppContext.getOperatorCode();
				// Uses the batch number just stored by readBatchNoSysNo, so settle must only run
				// after that read has finished.
				requestOrderSettleListBean.setData(AppContext.getTerminalCode(), AppContext.batchNo);
				try {
					BusinessOrderSettleListImpl businessOrderSettleListImpl = new BusinessOrderSettleListImpl();
					LefuLogger.i("debug-1 order");
					ResponseOrderSettleListBean responseOrderSettleListBean = businessOrderSettleListImpl
							.send(requestOrderSettleListBean);
					LefuLogger.i("debug-1 order,responseCode"+ responseOrderSettleListBean.responseCode);

					// Response codes are compared as exact strings. For example, 00 opens Payment,
					// while 0 or 000 would fall through to the generic failure.
					if ("00".equals(responseOrderSettleListBean.responseCode)) {

						OrderSettleListBean orderBean = responseOrderSettleListBean.orderListBean;
						LefuLogger.i("debug-1 order,OrderSettleListBean"+ orderBean);
						Intent i = new Intent(OrderScreen.this, Payment.class);
						i.putExtra("orders", orderBean);
						startActivity(i);
					} else if ("01".equals(responseOrderSettleListBean.responseCode) || "02".equals(responseOrderSettleListBean.responseCode)) {
						// 异常
						Tools.showToast(OrderScreen.this,
								getString(R.string.error_phone_mac));
					} else {
						// 请求失败
						LefuLogger.i("结算请求失败返回---"
								+ responseOrderSettleListBean.responseCode);
						Tools.showToast(OrderScreen.this,
								getString(R.string.request_failed));
					}
				} catch (Exception e) {
					LefuLogger.i("结算请求异常---" + e);
					Tools.showToast(OrderScreen.this,
							getString(R.string.request_failed));
				} finally {
					// Closing in finally covers success, server refusal and exceptions alike.
					Tools.closeDialog();
				}
			}
		}.start();
	}
	/**
	 * Footer entry point. It applies the same network and init checks as a full reload but does
	 * not read or set isLoading.
	 */
	private void startMoreOrder() {
		if(Tools.isNetAvail(this)){
			if(AppContext.isInitSuccess()){
				Tools.showDialog(OrderScreen.this);
				moreOrder();							
			}else{
				Tools.showToast(this, getString(R.string.init_device_tips));
			}	
		}else{
			Tools.toastNoNetWork(this);
		}
	}
	/**
	 * 第一次获取交易记录后，接着再获取更多交易记录信息
	 */
	public void moreOrder() {
		// Pages by the orderId of the last row shown, sent with the terminal and login
		// identifiers. At least one loaded row with a non-empty orderId is needed; otherwise only
		// the failure toast appears.
		if (infos != null && !infos.isEmpty() && !TextUtils.isEmpty(infos.get(infos.size() - 1).orderId)&& !TextUtils.isEmpty(AppContext.getCustomerNo())&& !TextUtils.isEmpty(AppContext.getTerminalCode())) {
			try {
				LefuLogger.i("orderId---->"
						+ infos.get(infos.size() - 1).orderId
						+ "merchantCode" + AppContext.getCustomerNo()
						+ "terminalNO" + AppContext.getTerminalCode()
						+ "phoneMAC" + AppContext.getDevUniqueID()
						+ "operatorCode" + AppContext.getOperatorCode());

				// The identifiers are concatenated into the query string as they are, without URL
				// encoding.
				OkHttpUtils
						.get()
						.url("https://v.pay-service.example/mes/queryOrdersMore"
								+ "?orderId="
								+ infos.get(infos.size() - 1).orderId
								+ "&merchantCode=" + AppContext.getCustomerNo()
								+ "&terminalNO=" + AppContext.getTerminalCode()
								+ "&loginKey=" + AppContext.getLoginKey()
								+ "&phoneMAC=" + AppContext.getDevUniqueID()
								+ "&operatorCode="+ AppContext.getOperatorCode()).build()
						.execute(
								new GenericsCallback<queryOrdersDealerBan>(
										new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call, Exception e,int id) {
										Tools.closeDialog();
										LefuLogger.e("StateInfo,failed:",e);
										UIHelper.sendMsgToHandler(handler,
												REQUEST_FAILED);
									}

									@Override
									public void onResponse(queryOrdersDealerBan response,int id) {		
										Tools.closeDialog();
										// The same errCode, errMsg and success checks as the
										// first-page query. Here, though, an error message only
										// shows a toast and ends the footer without posting to the
										// handler.
										if (TextUtils.isEmpty(response.errCode)&& TextUtils.isEmpty(response.errMsg)) {
											if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
												// Only a non-empty page reaches the handler. A
												// missing or empty orderTodayMoreInfo list just
												// stops the footer animation.
												if (response != null&& response.orderTodayMoreInfo != null) {
													if (response.orderTodayMoreInfo.orderList != null) {
														if (response.orderTodayMoreInfo.orderList.size() > 0) {
															// The handler appends this page to infos, so the
															// next footer pull pages from its last order id.
															infoMores = response.orderTodayMoreInfo.orderList;
															UIHelper.sendMsgToHandler(handler,GET_MORE_SUCCESS);
														} else {
															mPullToRefreshView.onFooterRefreshComplete();
														}
													} else {
														mPullToRefreshView.onFooterRefreshComplete();
													}
												} else {
													mPullToRefreshView.onFooterRefreshComplete();
												}

											} else {
												UIHelper.sendMsgToHandler(
														handler, REQUEST_FAILED);
											}

										} else {
											String s = "";
											if (!TextUtils.isEmpty(response.errMsg)) {
												s = response.errMsg;
											} else {
												s = "系统异常!";
											}
											Toast.makeText(OrderScreen.this, s,Toast.LENGTH_LONG).show();
											mPullToRefreshView.onFooterRefreshComplete();
										}

									}
								});
			} catch (Exception e) {
				// As in queryOrders, a thrown exception closes the dialog and is only logged.
				Tools.closeDialog();
				LefuLogger.e("queryOrders--error--" + e);
			}
		} else {
			// Reached when nothing is loaded yet or identifiers are missing.
			Tools.closeDialog();
			Tools.showToast(this, "获取数据失败");
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// A footer pull starts the next page request.
		startMoreOrder();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The header spinner ends after a fixed one second, stamped with the current time,
		// regardless of when the query actually finishes.
		startQueryOrders();
		// Posting to the view runs the completion on the main thread after the delay.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override 
			public void run() {
				mPullToRefreshView
						.onHeaderRefreshComplete(String
								.format(getString(R.string.refresh_at),
										new Date().toLocaleString()));
				mPullToRefreshView
						.onHeaderRefreshComplete();
			}
		}, 1000);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK counts. 201 voids and 202 re-signs the row held in busElemt, and 203
		// retries settlement.
		if (resultCode==RESULT_OK) {
			if (requestCode==201) {
				purchaseVoidProcess(busElemt.order);
			}else if(requestCode==202){
				reSign(busElemt.order);
			}else if (requestCode==203) {
				startSettle();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onDestroy() {
		// Drops the activity's handler reference on destroy. Callbacks still running afterwards
		// pass null to UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}

	// ......................Event bus callback way
	@Override
	protected void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so device status events that arrive while
		// the screen is stopped are not handled here.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering in onStop pairs with the registration in onStart, so each start registers
		// exactly once.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Receives device status events on the main thread. With one bound device, the reason text
	 * from msg.obj is shown; otherwise a generic multi-device failure is shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		String openrason;
		switch (msg.what) {
			// 设备打开失败
			case -300:
				// Opening failure only reports the reason and leaves the init state as it is.
				openrason=(String)msg.obj;
				if (AppContext.isBindOneDevice) {					
					Tools.showFailed(OrderScreen.this,"设备打开失败，原因："+openrason);
				} else {
					Tools.showFailedMultiple(OrderScreen.this);
				}	
				break;
			// 设备初始化失败
			case -100:
				// Marks init as failed, which makes queries, the pay button and order actions here
				// show the init prompt until init succeeds again.
				AppContext.setInitSuccess(OrderScreen.this,false);
				String initfailereason=(String)msg.obj;
				if (AppContext.isBindOneDevice) {
					Tools.showFailed(OrderScreen.this,"设备初始化失败，原因："+initfailereason);
				} else {
					Tools.showFailedMultiple(OrderScreen.this);
				}
				break;
			// 签到失败
			case -2:
				AppContext.setInitSuccess(OrderScreen.this,false);
				String signfailereason=(String)msg.obj;
				if (AppContext.isBindOneDevice) {
					Tools.showFailed(OrderScreen.this,"签到失败原因"+signfailereason);
				} else {
					Tools.showFailedMultiple(OrderScreen.this);
				}
				break;
			// Success event, shown with no change to state.
			case 100:
				Tools.showSuc(OrderScreen.this);
				break;
			// 蓝牙连接失败
			case 818:
				String failrason=(String)msg.obj;
				if (AppContext.isBindOneDevice) {					
					Tools.showFailed(OrderScreen.this,"蓝牙连接失败，原因："+failrason);
				} else {
					Tools.showFailedMultiple(OrderScreen.this);
				}
				break;
			default:
				break;
		}
	}
//////Qpos
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		/**
		 * Only onError and onQposIdResult act. This listener is registered only for the id read in
		 * readBatchNoSysNo, so every other callback is left empty.
		 */
		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {
		}

		@Override
		public void onRequestNoQposDetected() {

		}

		@Override
		public void onError(QPOSService.Error errorState) {
			// Errors are forwarded as :E62 followed by the error enum's string form.
			UIHelper.sendMsgToHandler(
					handler,
					DEV_INTERACT_ERR,
					":E62" + errorState);
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {

		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onRequestSetAmount() {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {

		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestQposConnected() {

		}

		@Override
		public void onSetParamsResult(boolean arg0,
				Hashtable<String, Object> arg1) {

		}


		@Override
		public void onRequestIsServerConnected() {

		}

		@Override
		public void onGetCardNoResult(String arg0) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {

		}

		@Override
		public void onRequestOnlineProcess(String arg0) {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onReturnReversalData(String arg0) {

		}

		@Override
		public void onRequestFinalConfirm() {

		}

		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {

		}
		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
			
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {

		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result,
				Hashtable<String, String> decodeData) {
			
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onRequestSetPin() {

		}

		@Override
		public void onRequestCalculateMac(final String arg0) {
		}
			@Override
		    public void onRequestBatchData(String tlv) {
		    }

			@Override
			public void onEmvICCExceptionData(String arg0) {

			}

			@Override
			public void onRequestTransactionLog(String arg0) {
				
			}

			@Override
			public void onQposInfoResult(Hashtable<String, String> posInfoData) {
				
			}

			@Override
			public void onQposIdResult(final Hashtable<String, String> posIdTable) {
				// Stores the keyboard flag from the id table along with the batch data.
				AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
				String merchantId = posIdTable.get("merchantId");
				if(merchantId!=null&&!"".equals(merchantId)){
					// merchantId holds batch in characters 0 to 6 and trace in 6 to 12. For
					// example, 000010000020 gives batch 000010 and trace 000020.
					AppContext.batchNo = merchantId.substring(0, 6);
					AppContext.systemTrackingNumber = merchantId.substring(6,12);
					LefuLogger.i("batchno--结算--"+AppContext.batchNo);
					LefuLogger.i("systemTrackingNumber--结算--"+AppContext.systemTrackingNumber);
					settle();
				}
				else{
					// With no merchantId, both numbers become six zeros and settlement still goes
					// ahead.
					AppContext.batchNo = "000000";
					AppContext.systemTrackingNumber = "000000";
					settle();
				}
			}

			@Override
			public void onRequestTime() {
				
			}

			@Override
			public void onCbcMacResult(String cbcMac) {
				
			}

			@Override
			public void onRequestSelectEmvApp(ArrayList<String> appList) {
				
			}

			@Override
			public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

			}

			@Override
			public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

			}

			@Override
			public void onConfirmAmountResult(boolean b) {
				
			}

		}
	
}
