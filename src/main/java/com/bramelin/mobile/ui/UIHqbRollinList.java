/*
 * Fragment that lists buy-in orders page by page in an AutoRefreshListView, with a cancel action
 * on each item. Refresh and load-more both call loadLvData, which fetches a page of 10 on a worker
 * thread and posts to listDataHandler; that handler merges the page via handleLvData, reports the
 * result size and stops the list's indicators. The adapter sends cancel requests to the second
 * handler as message 1, which opens a reason dialog; cancelOrder then posts the cancellation, and
 * its success message 1029 triggers a refresh. The isSending flag is shared by both request paths,
 * so while one is running the other is skipped.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.HqbRollinListAdapter;
import com.bramelin.mobile.client.bean.lefut.HqbCancelOrderResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollinVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIHqbRollinList extends Fragment implements AutoRefreshListView.IAutoListListener {

	private Activity activity;

	private AutoRefreshListView lvDepositOrders;

	private HqbRollinListAdapter depositAdapter;

	private Handler listDataHandler;
	
	private Dialog dialog;

	/**
	 * The adapter is built on this list, and handleLvData changes it in place for init and refresh
	 * so the adapter keeps seeing the same object.
	 */
	private List<HqbRollinVO> orderList = new ArrayList<HqbRollinVO>();

	/**
	 * Set when the reason dialog opens and read by the cancel thread.
	 */
	private String cancelOrderCode;

	/**
	 * Starts as the "cancelreason" Intent extra and is replaced by the dialog text, or a default
	 * string, before cancelOrder runs.
	 */
	private String cancelreason;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hqb_fragment_deposit, null);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		cancelreason = activity.getIntent().getStringExtra("cancelreason");
			initListViews();
	}

	private void initListViews() {
		// Gets the item handler, not listDataHandler, so adapter events go to the cancel path.
		depositAdapter = new HqbRollinListAdapter(activity, orderList,
				R.layout.hqb_frg_deposit_listitem, handler);
		lvDepositOrders = (AutoRefreshListView) this.getView().findViewById(
				R.id.huoqibao_deposit_listview);
		lvDepositOrders.enablePullLoad(true);
		lvDepositOrders.setAdapter(depositAdapter);
		lvDepositOrders.setAutoListListener(this);
		// Page size 10 is used here, for getLvHandler and as the "length" request parameter in
		// fetchOrdersData.
		lvDepositOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvDepositOrders, depositAdapter,
				10);
		// The first fetch happens only while orderList is empty; a recreated view that still has
		// orders shows them without loading.
		if (orderList.isEmpty()) {
			lvDepositOrders.startRefresh(false);
		}
	}

	private boolean isSending = false;

	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		// A call made while another request is running is dropped, and no message is posted for
		// it.
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					// Only these three actions fetch; A.LISTVIEW_ACTION_REFRESH is refresh and
					// A.LISTVIEW_ACTION_SCROLL is load more.
					if (action == A.LISTVIEW_ACTION_REFRESH
							|| action == A.LISTVIEW_ACTION_SCROLL
							|| action == A.LISTVIEW_ACTION_INIT) {
						try {
							UIHelper.sendMsgToHandler(handler,
									A.HQB_ROLL_IN_LIST_SUCCESS, action,
									fetchOrdersData(indexId));
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, action, e);
						} catch (Exception e) {
							LefuLogger.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, action,
									new WSError(A.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}

	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Cleared for both outcomes. stopRefresh and notifyDataSetChanged run for every
				// message, so the spinner stops even on an error.
				isSending = false;
				if (msg.what == A.HQB_ROLL_IN_LIST_SUCCESS) {
					// arg1 carries the action passed into loadLvData, which tells handleLvData
					// whether to append or replace.
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					lvDepositOrders.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					// An error reports -1 as the result size, unlike a fetched count of 0 or more.
					lvDepositOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Code 786 goes to UIHelper.commErrProcess; other errors get the common error
					// display or a toast.
					if (err.getErrCode() == 786) {
						UIHelper.commErrProcess(activity, err);
						} else {
							if (!Tools.showCommonErr(activity, err)) {
								Tools.showToast(activity, err.getMessage());
							}
					}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Merges a page into orderList and returns the number fetched, not the number added. An empty
	 * page returns 0 and clears orderList only on refresh.
	 */
	private int handleLvData(Object obj, int actiontype) {
		int sum = 0;
		List<HqbRollinVO> newOrderList = (List<HqbRollinVO>) obj;
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case A.LISTVIEW_ACTION_SCROLL:
				// Load-more skips orders whose orderCode is already listed. With A,B,C listed, a
				// page C,D,E adds only D and E, yet the method still returns 3.
				if (orderList.size() > 0) {
					for (HqbRollinVO newOrder : newOrderList) {
						boolean existFlag = false;
						for (HqbRollinVO os : orderList) {
							if (os.orderCode.equals(newOrder.orderCode)) {
								existFlag = true;
								break;
							}
						}
						if (!existFlag) {
							orderList.add(newOrder);
						}
					}
				} else {
					orderList = newOrderList;
				}
				break;
			case A.LISTVIEW_ACTION_INIT:
				orderList.clear();
				orderList.addAll(newOrderList);
				break;
			case A.LISTVIEW_ACTION_REFRESH:
				orderList.clear();
				orderList.addAll(newOrderList);
				break;
			default:
				break;
			}
		} else if (actiontype == A.LISTVIEW_ACTION_REFRESH || actiontype == A.LISTVIEW_ACTION_INIT) {
			orderList.clear();
		}
		return sum;
	}

	@Override
	public void onRefresh() {
		loadLvData("-1", listDataHandler, A.LISTVIEW_ACTION_REFRESH);

	}

	@Override
	public void onLoadMore() {
		// The last orderCode is the cursor for the next page, so load-more does nothing while the
		// list is empty.
		if (orderList.size() > 0) {
			String lastOrderId = orderList.get(orderList.size() - 1).orderCode;
			loadLvData(lastOrderId, listDataHandler,
					A.LISTVIEW_ACTION_SCROLL);
		}
	}

	private List<HqbRollinVO> fetchOrdersData(String lastOrderId)
			throws WSError {

		if (!Tools.isNetAvail(activity)) {
			throw new WSError(A.NET_UNAVAILABLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		// "-1" leaves out orderCode, which requests the first page.
		if (!"-1".equals(lastOrderId)) {
			params.put("orderCode", lastOrderId);
		}
		String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
				"https://v.payapp.example/customerapp/fund/getincomelist");

		return LefuTMsgParser
				.praseHqbRollinListResult(rev).orderList;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// Closes the progress dialog and clears the shared flag for request results, but not
			// for the item message that came from no request.
			if (msg.what != 1) {
				Tools.closeDialog();
				isSending = false;
			}

			HqbRollinVO depositVO = null;

			switch (msg.what) {
			// Posted by cancelOrder after a successful call; the list is reloaded and the parsed
			// result is not read.
			case 1029:
				onRefresh();
				break;

			case 1:
				// 列表项请求撤单，弹出撤单原因对话框
				Bundle bundle = msg.getData();
				// The adapter puts the tapped item in the message bundle under "lidata".
				depositVO = (HqbRollinVO) bundle.getSerializable("lidata");
				cancelOrderCode = depositVO.orderCode;
				dialog = new Mydialog(activity, R.style.MyDialogs);
				dialog.show();
				break;

			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Code 1030 reloads the list before handing the error to UIHelper.commErrProcess.
				if (err.getErrCode() == 1030) {
					onRefresh();
					UIHelper.commErrProcess(activity, err);
				} else {
					if (!Tools.showCommonErr(activity, err)) {
						Tools.showToast(activity, err.getMessage());
					}
				}
				break;

			}
		}
	};

	class Mydialog extends Dialog implements View.OnClickListener {
		public Mydialog(android.content.Context context) {
			super(context);
		}

		public Mydialog(Context context, int theme) {
			super(context, theme);
		}

		protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.cancelreason);
			findViewById(R.id.cancle_ok).setOnClickListener(this);
			findViewById(R.id.cancle_cancle).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancle_ok:

				EditText ed = (EditText) findViewById(R.id.cancelreason_editext);
				cancelreason = ed.getText().toString();
				boolean isEmpty = "".equals(cancelreason);
				// An empty reason becomes a default string resource, so revokeReason is never sent
				// empty.
				if (cancelreason == null | isEmpty) {
					cancelreason = getString(R.string.hqb_cancle_xtreason);
				}
				// The dialog is dismissed even when cancelOrder returns early because there is no
				// network.
				cancelOrder();
				dialog.dismiss();
				break;

			case R.id.cancle_cancle:
				dialog.dismiss();
				break;

			default:
				break;
			}
		}
	}

	private void cancelOrder() {
		getActivity().getIntent().getStringExtra("cancelreason");
		if (!Tools.isNetAvail(activity)) {
			Tools.showNetUnavailable(activity);
			return;
		}
		AppContext.isNeedLoad = true;
		// If a list load is running, the cancel is dropped silently after the dialog has closed.
		if (!isSending) {
			isSending = true;
			Tools.showDialog(activity);
			new Thread() {
				public void run() {

					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo",
							AppContext.getCustomerNo());
					params.put("orderCode", cancelOrderCode);
					params.put("revokeReason", cancelreason);
					HqbCancelOrderResult result = null;
					try {
						String rev = Caller.doPost1(params,
								AppContext.getLtLoginKey(),
								"https://v.payapp.example/customerapp/fund/cancelorder");
						result = LefuTMsgParser.praseHQBCancelOrder(rev);
						UIHelper.sendMsgToHandler(handler,
								1029, result);

					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler,
								A.HANDLE_ERR, e);
					} catch (Exception e) {
						LefuLogger.e("final err,", e);
						UIHelper.sendMsgToHandler(handler,
								A.HANDLE_ERR, new WSError(
										A.FINAL_ERR));
					}
				}
			}.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
		handler = null;
	}

}
