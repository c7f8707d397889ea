/*
 * Fragment listing savings profit records ten at a time in a pull-to-refresh list. Refresh
 * requests the newest records; load-more sends the incomeDate of the last shown record as
 * startDate, so paging follows a date cursor rather than a page number. Each request runs on a
 * worker thread in loadLvData and posts its rows, or a WSError, to the handler from getLvHandler.
 * That handler updates orderList through handleLvData on the main thread and stops the list's
 * spinners. isSending keeps a single request in flight.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.HqbProfitListAdapter;
import com.bramelin.mobile.client.bean.lefut.HqbProfitVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 活期宝收益记录
 */
public class UIHqbProfitList extends Fragment implements AutoRefreshListView.IAutoListListener{

	/**
	 * Host activity, cached in onActivityCreated and used for strings, toasts and the network
	 * check, including from the worker thread.
	 */
	private Activity activity;
	/**
	 * Shared with the adapter; each record's incomeDate also serves as the paging cursor.
	 */
	private List<HqbProfitVO> orderList = new ArrayList<HqbProfitVO>();// 数据集合
	private Handler listDataHandler;
	private AutoRefreshListView lvhisOrders;
	private HqbProfitListAdapter profityAdapter;
	private boolean isSending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.me_hqb_fragment_history, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();
		// Set up here rather than in onCreateView, because getView() returns the inflated layout
		// only after onCreateView has returned.
		initListViews();
	}

	private void initListViews() {
		
		profityAdapter = new HqbProfitListAdapter(this, orderList,
				R.layout.me_hqb_frg_history_item);
		
		lvhisOrders = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_history_listview);

		lvhisOrders.setAdapter(profityAdapter);
		lvhisOrders.enablePullLoad(true);
		lvhisOrders.setAutoListListener(this);
		// Ten matches the length sent with each request.
		lvhisOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvhisOrders, profityAdapter, 10);
		if (orderList.isEmpty()) {
			lvhisOrders.startRefresh(false);
		} 
	}
	
	
	/**
	 * 获取网络数据
	 * 
	 * @param indexId
	 * @param handler
	 * @param action
	 */
	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		// Calls made while a request is pending are ignored; the handler clears the flag when the
		// reply arrives.
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					if (action == MeA.LISTVIEW_ACTION_REFRESH
							|| action == MeA.LISTVIEW_ACTION_SCROLL
							|| action == MeA.LISTVIEW_ACTION_INIT) {
						try {							
							// Success is posted with code 1041 and the action in arg1.
							UIHelper.sendMsgToHandler(handler,
									1041, action, fetchOrdersData(indexId));
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
						}
					} 
				}
			}.start();
		}
	}
	
	
	/**
	 * 获取ListView的Handler对象
	 * 
	 * @param lv
	 * @param adapter
	 * @return
	 */
	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {

			public void handleMessage(Message msg) {

				// Cleared for both outcomes, so the next pull or scroll can start a request.
				isSending = false;
				if (msg.what == 1041) {
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					lvhisOrders.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());

				} else if (msg.what == MeA.HANDLE_ERR) {
					lvhisOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Error code 1042 goes to the shared UIHelper handling; other errors show the
					// common message or, failing that, a toast of the error text.
					if (err.getErrCode() == 1042) {
						UIHelper.commErrProcess(activity, err);
					} else {
						if (!MeTools.showCommonErr(activity, err)) {
							MeTools.showToast(activity, err.getMessage());
						}
					}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();

			}
		};
	}
	
	
	/*
	 * 接收成功回调函数
	 * 
	 * */
	@SuppressWarnings("unchecked")
	private int handleLvData(Object obj, int actiontype) {

		int sum = 0;
		List<HqbProfitVO> newOrderList = (List<HqbProfitVO>) obj;

		// An empty reply returns 0 and leaves the list as it was.
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case MeA.LISTVIEW_ACTION_INIT:
				orderList.clear();
				orderList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				orderList.clear();
				orderList.addAll(newOrderList);
			case MeA.LISTVIEW_ACTION_SCROLL:
				// On load-more, a record whose incomeDate is already listed is skipped, so a
				// record returned again at the start date is not shown twice; each new record is
				// checked against the whole list.
				if (orderList.size() > 0) {
					for (HqbProfitVO newOrder : newOrderList) {
						boolean exist = false;
						for (HqbProfitVO order : orderList) {
							if (order.incomeDate.equals(newOrder.incomeDate)) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							orderList.add(newOrder);
						}
					}
				}else {
					orderList=newOrderList;
				}
				break;
			default:
				break;
			}
		}

		return sum;
	}

	@Override
	public void onRefresh() {
		// "-1" marks a request without a cursor; fetchOrdersData then leaves startDate out of the
		// parameters.
		loadLvData("-1", listDataHandler,
				MeA.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// With no records shown there is no cursor, so load-more does nothing.
		if (orderList.size() > 0) {
			String lastOrderId = orderList.get(orderList.size() - 1).incomeDate;
			loadLvData(lastOrderId, listDataHandler,
					MeA.LISTVIEW_ACTION_SCROLL);
		}

	}
	
	/**
	 * 从网络端获取数据
	 * 
	 * @param lastOrderId
	 * @return
	 * @throws WSError
	 */
	private List<HqbProfitVO> fetchOrdersData(String lastOrderId) throws WSError {

		if (!MeTools.isNetAvail(activity)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		// Each request asks for 10 records of the configured product code.
		params.put("length", String.valueOf(10));
		params.put("productCode", AppConfig.productCode);
		if(!"-1".equals(lastOrderId)){			
			params.put("startDate", lastOrderId);
		}
		String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
				"http://v.payapp.example/customerapp/fund/userprofitlist");
		return LefuTMsgParser.praseHqbProfitListResult(rev).orderList;

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}

}
