/*
 * Shows the quick-pay bank cards passed in as a JSON array string, lets the user highlight one,
 * and deletes the chosen card through a remote call. onCreate parses the JSON into list on the
 * main thread and posts PARSE_SUCCESS or PARSE_FAIL to handler, so views and the adapter are built
 * only after parsing has succeeded. A long press stores the row in positionid and opens a popup
 * whose delete action reaches deletBankCard through onClick. The request runs on a background
 * thread and reports back to handler, which removes the row on success. isSengding is set before
 * the thread starts and cleared by every handler message.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.KjfkCardAdapter;
import com.bramelin.mobile.client.bean.lefut.KjskBankCardVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.MyPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UIKjskBankCardGL extends Activity implements View.OnClickListener {

	/**
	 * Message codes that handler dispatches on; WSError failures arrive as A.HANDLE_ERR instead.
	 */
	private static final int DELETE_CARD_SUCCESS = 0x6230;
	private static final int DELETE_CARD_FAIL = 0x6231;
	private static final int PARSE_SUCCESS = 0x6234;
	private static final int PARSE_FAIL = 0x6235;
	private ListView listView;
	/**
	 * Raw JSON array text from the "jsolist" intent extra, parsed once in onCreate.
	 */
	private String jsolist;
	private MyPopupWindow myPopupWindow;
	/**
	 * Backing data for the adapter; a successful delete removes the entry at positionid from it.
	 */
	private ArrayList<KjskBankCardVO> list = new ArrayList<KjskBankCardVO>();
	private KjfkCardAdapter adapter;
	/**
	 * Stops a second delete thread from starting while one is running; only handler resets it.
	 */
	private boolean isSengding = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_bancard_gl_have_nane);
		jsolist = getIntent().getStringExtra("jsolist");
		// Parsing only posts a message, so initViews and the adapter setup run later in handler,
		// after onCreate has returned.
		parseJSO(jsolist);
	}
	
	/**
	 * Runs only from PARSE_SUCCESS handling, with the precondition that list holds at least one
	 * card, because the header reads list.get(0).
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("银行卡管理");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.kjsk_bankcard_havename_listview);
		((TextView)findViewById(R.id.kjsk_bank_card_have_name)).setText(list.get(0).payerName);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// adapter.indext marks the highlighted row, and notifyDataSetChanged redraws the
				// rows so the highlight moves.
				adapter.indext = position;
				adapter.notifyDataSetChanged();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.indext = position;
				// positionid fixes which card the popup acts on; deletBankCard and
				// DELETE_CARD_SUCCESS both read it.
				positionid = position;
				adapter.notifyDataSetChanged();
				myPopupWindow = new MyPopupWindow(UIKjskBankCardGL.this,UIKjskBankCardGL.this);
				// The popup is anchored at the bottom centre of the kjsk_bankcard_gl_textview
				// view.
				myPopupWindow.showAtLocation((View) findViewById(R.id.kjsk_bankcard_gl_textview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				// Returning false leaves the long press unconsumed, so the list may also dispatch
				// a normal item click.
				return false;
			}
		});
	}

	private int positionid;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply ends the in-flight state: the dialog is closed and the flag reset before
			// the switch.
			Tools.closeDialog();
			isSengding = false;
			switch (msg.what) {
			
			case PARSE_SUCCESS:
				// The views are created here rather than in onCreate, so listView exists before
				// setAdapter is called.
				initViews();
				adapter = new KjfkCardAdapter(UIKjskBankCardGL.this, list, R.layout.kjfk_card_listitem);
				listView.setAdapter(adapter);
				break;
				
			case PARSE_FAIL:
				Tools.showToast(UIKjskBankCardGL.this, "解析出错");
				finish();
				break;
			case DELETE_CARD_FAIL:
				myPopupWindow.dismiss();
				Tools.showToast(UIKjskBankCardGL.this,
						getString(R.string.kjsk_delete_card_fail));
				break;

			// request error
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// A WSError with code 0x0444 goes to UIHelper.commErrProcess. Other codes are
				// first offered to Tools.showCommonErr, and a toast of the message is shown only
				// when that returns false.
				if (err.getErrCode() == 0x0444) {
					UIHelper.commErrProcess(UIKjskBankCardGL.this, err);
				} else {
					if (Tools.showCommonErr(UIKjskBankCardGL.this, err)) {

					} else {
						Tools.showToast(UIKjskBankCardGL.this, err.getMessage());
					}
				}
				break;

			case DELETE_CARD_SUCCESS:
				String result = (String) msg.obj;
				// Only the exact string "SUCCESS" counts. Any other result, including null, leaves
				// the list and popup as they were and shows nothing.
				if ("SUCCESS".equals(result)) {
					Tools.showToast(UIKjskBankCardGL.this,
							getString(R.string.kjsk_delete_card_success));
					myPopupWindow.dismiss();
					// Removal is by index, so it relies on list being unchanged since the long
					// press; for example, a long press on row 2 followed by success removes
					// list.get(2).
					list.remove(positionid);
					adapter.notifyDataSetChanged();
				}
				// 删除卡
				break;
			}
		}
	};

	private void deletBankCard() {
		// Without a network, only a toast is shown; no dialog or request is made.
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
		} else {
			Tools.showDialog(this);
			// The dialog is shown before this check, so a tap during a running request shows the
			// dialog again but sends nothing.
			if (!isSengding) {
				isSengding = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							// The card number is read from list at positionid on the background
							// thread.
							params.put("bankCardNo", list.get(positionid).ebankCardNo);
							String jso = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.pay.example/customerapp/fastPay/deleteFastPayCard");
							// The field "result" is pulled from the response JSON and passed to
							// handler as is.
							String result = LefuTMsgParser.paraseObjectKey(jso, "result");
							UIHelper.sendMsgToHandler(handler,DELETE_CARD_SUCCESS, result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler,DELETE_CARD_FAIL);
						}
					}
				}.start();

			}
		}
	}

	/**
	 * Each array element becomes a KjskBankCardVO through optString, so a missing key yields an
	 * empty string rather than an error. A null or non-array msg, or an element that is not an
	 * object, throws, and the catch posts PARSE_FAIL.
	 */
	private void parseJSO(String msg) {
		try {
			JSONArray array = new JSONArray(msg);
			for (int i = 0; i < array.length(); i++) {
				JSONObject orderObj = (JSONObject) array.opt(i);
				KjskBankCardVO bankCardVO = new KjskBankCardVO();
				bankCardVO.certNo = orderObj.optString("certNo");
				bankCardVO.CVN2 = orderObj.optString("CVN2");
				// The JSON key "bankCardNo" fills ebankCardNo, which deletBankCard later sends
				// back as "bankCardNo".
				bankCardVO.ebankCardNo = orderObj.optString("bankCardNo");
				bankCardVO.expireMonth = orderObj.optString("expireMonth");
				bankCardVO.expireYear = orderObj.optString("expireYear");
				bankCardVO.payerName = orderObj.optString("payerName");
				bankCardVO.bankCode = orderObj.optString("bankCode");
				list.add(bankCardVO);
			}
			LefuLogger.i("解析完成");
			UIHelper.sendMsgToHandler(handler, PARSE_SUCCESS);
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, PARSE_FAIL);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_card_delete:
			deletBankCard();
			break;
		case R.id.kjsk_card_alert_cancle:
			// Cancel only dismisses the popup; positionid and the row highlight stay as they were.
			myPopupWindow.dismiss();
			break;

		default:
			break;
		}
	}

}
