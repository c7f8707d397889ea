/*
 * Queries, by a phone number the user enters, the quick-pay cards on the server and opens
 * UIKjskBankCardGL with the returned JSON list. A fixed static list of short codes is shown
 * through KjfkUcardAdapter. The button checks that the number is not empty, then
 * checkBankByPhoneNum sends the request on a background thread. The result comes back to handler
 * as CHECK_SUCCESS, CHECK_FAIL or A.HANDLE_ERR, and every handler message clears isSending.
 */
package com.bramelin.mobile.ui;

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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.KjfkUcardAdapter;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UIKjskBankCards extends Activity implements View.OnClickListener {
	private ListView listView;
	private KjfkUcardAdapter adapter;
	private EditText cellphone;
	/**
	 * This static list is filled once per class load by the block below and shared by all
	 * instances; nothing here changes it afterwards.
	 */
	private static ArrayList<String> arrayList = new ArrayList<String>();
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
	private static final int CHECK_SUCCESS = 0x6301;
	private static final int CHECK_FAIL = 0x6302;
	
	/**
	 * Blocks a second query thread while one is running; handler resets it on any reply.
	 */
	private boolean isSending = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_bankcard_main);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_yhkgl));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.kjsk_banks_main_listview);
		// The adapter shows the static code list with the kjsk_banks_listitem row layout.
		adapter = new KjfkUcardAdapter(this, arrayList,R.layout.kjsk_banks_listitem);
		listView.setAdapter(adapter);
		cellphone = (EditText) findViewById(R.id.kjsk_bank_main_cellphones);
		findViewById(R.id.jksk_bank_main_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jksk_bank_main_btn:
			// Only emptiness is checked here; the number's format is left to the server.
			if (!TextUtils.isEmpty(cellphone.getText().toString())) {
				checkBankByPhoneNum();
			}else {
				Tools.showToast(this, getString(R.string.regist_phone_num_tips));
			}
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			
			case CHECK_FAIL:
				Tools.showToast(UIKjskBankCards.this, "查询失败");
				break;
			// request error
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error code 0x0348 goes to UIHelper.commErrProcess. Other codes try
				// Tools.showCommonErr, then fall back to a toast of the message.
				if (err.getErrCode() == 0x0348) {
					UIHelper.commErrProcess(UIKjskBankCards.this, err);
				} else {
					if (Tools.showCommonErr(UIKjskBankCards.this, err)) {

					} else {
						Tools.showToast(UIKjskBankCards.this, err.getMessage());
					}
				}
				break;

			case CHECK_SUCCESS:
				String result = (String) msg.obj;
				// An empty or null string from the parser means no cards were found; the user
				// stays on this screen with a kjsk_nocard toast.
				if (TextUtils.isEmpty(result)) {
					Tools.showToast(UIKjskBankCards.this, getString(R.string.kjsk_nocard));
				} else {
					Intent intent = new Intent(UIKjskBankCards.this,UIKjskBankCardGL.class);
					// The JSON text is passed on unchanged as "jsolist", which UIKjskBankCardGL
					// parses as a JSON array.
					intent.putExtra("jsolist", result);
					startActivity(intent);
				}
				break;
			}
		}
	};
	
	
	private void checkBankByPhoneNum() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
		} else {
			Tools.showDialog(this);
			// The dialog is already shown at this point, so a repeated tap during a request shows
			// it again but starts no new thread.
			if (!isSending) {
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							// The EditText is read on the background thread at send time, not when
							// the button was tapped.
							params.put("phone", cellphone.getText().toString());
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.pay.example/customerapp/fastPay/queryCardByPhone");
							// The parser reduces the response to the card list's JSON string, or
							// to empty when there are none.
							String jsolist = LefuTMsgParser.parseKjfkBankCardListResult(rev);
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS, jsolist);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
						} catch (Exception e) {
							// Failures other than WSError only produce the generic failure toast.
							UIHelper.sendMsgToHandler(handler,CHECK_FAIL);
						}
					}
				}.start();
				
			}
		}
	}
}
