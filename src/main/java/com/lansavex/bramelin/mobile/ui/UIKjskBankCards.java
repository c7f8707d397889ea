/*
 * Asks for a phone number, queries the server on a worker thread for the fast-pay cards tied to
 * it, and opens UIKjskBankCardGL with the returned JSON. initViews shows the fixed codes in
 * arrayList through KjfkUcardAdapter and wires the back and query buttons to onClick. The worker
 * posts CHECK_SUCCESS, CHECK_FAIL or MeA.HANDLE_ERR to handler, which closes the dialog, clears
 * isSending and then shows a toast or starts the card screen.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.KjfkUcardAdapter;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UIKjskBankCards extends Activity implements View.OnClickListener {
	private ListView listView;
	private KjfkUcardAdapter adapter;
	/**
	 * Static and filled once per class load by the block below, so every instance shares the same
	 * 17 codes in this order.
	 */
	private static ArrayList<String> arrayList = new ArrayList<String>();
	private static final int CHECK_SUCCESS = 0x6301;
	private static final int CHECK_FAIL = 0x6302;

	static {
		arrayList.add("abc");
		arrayList.add("bob");
		arrayList.add("boc");
		arrayList.add("bsb");
		arrayList.add("ccb");
		arrayList.add("ceb");
		arrayList.add("cib");
		arrayList.add("cmb");
		arrayList.add("cmbc");
		arrayList.add("cncb");
		arrayList.add("gdc");
		arrayList.add("hxb");
		arrayList.add("icbc");
		arrayList.add("pab");
		arrayList.add("psbc");
		arrayList.add("shb");
		arrayList.add("spdb");
	}

	/**
	 * Set when a query thread starts and cleared by handler on every message, so repeated taps
	 * while a query is pending start no extra thread.
	 */
	private boolean isSending = false;
	private EditText cellphone;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// This one error code goes to UIHelper.commErrProcess and returns; other errors
				// try showCommonErr, then fall back to a toast of the error message.
				if (err.getErrCode() == 0x348) {
					UIHelper.commErrProcess(UIKjskBankCards.this, err);
					return;
				}
				if (!MeTools.showCommonErr(UIKjskBankCards.this, err)) {
					MeTools.showToast(UIKjskBankCards.this, err.getMessage());
				}
				break;
			case CHECK_SUCCESS:
				String jsolist = (String) msg.obj;
				// A null or empty result means no cards and keeps the user here; any other text is
				// passed unchanged as "jsolist", which UIKjskBankCardGL parses as a JSON array.
				if (TextUtils.isEmpty(jsolist)) {
					MeTools.showToast(UIKjskBankCards.this, getString(R.string.kjsk_nocard));
				} else {
					Intent intent = new Intent(UIKjskBankCards.this, UIKjskBankCardGL.class);
					intent.putExtra("jsolist", jsolist);
					startActivity(intent);
				}
				break;
			case CHECK_FAIL:
				MeTools.showToast(UIKjskBankCards.this, "查询失败");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_bankcard_main);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_yhkgl));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.kjsk_banks_main_listview);
		adapter = new KjfkUcardAdapter(this, arrayList, R.layout.me_kjsk_banks_listitem);
		listView.setAdapter(adapter);
		cellphone = (EditText) findViewById(R.id.kjsk_bank_main_cellphones);
		findViewById(R.id.jksk_bank_main_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.jksk_bank_main_btn:
			// Only emptiness is checked here; any non-empty text is sent as the phone number.
			if (!TextUtils.isEmpty(cellphone.getText().toString())) {
				checkBankByPhoneNum();
			} else {
				MeTools.showToast(UIKjskBankCards.this, getString(R.string.regist_phone_num_tips));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 通过手机号查询银行卡
	 */
	private void checkBankByPhoneNum() {
		if (!MeTools.isNetAvail(UIKjskBankCards.this)) {
			MeTools.showToast(UIKjskBankCards.this, getString(R.string.network_not_connected));
			return;
		} else {
			MeTools.showDialog(UIKjskBankCards.this);
			// A tap while a query is pending still opens the dialog but starts no new thread.
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						Map<String, String> params;
						try {
							params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							// The phone text is read when the thread runs, not when the button was
							// tapped.
							params.put("phone", cellphone.getText().toString());
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
									"https://v.merchant.example/customerapp/fastPay/queryCardByPhone");
							// Parsed result forwarded as is; handler decides between the no-card
							// toast and opening the card screen.
							String jsolist = LefuTMsgParser.parseKjfkBankCardListResult(rev);
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS, jsolist);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, CHECK_FAIL);
						}
					}
				}.start();
			}
		}
	}
}
