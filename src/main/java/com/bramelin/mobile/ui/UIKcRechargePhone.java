/*
 * Recharges a mobile number with a chosen face value of 30, 50 or 100, paid from a balance passed
 * in the starting intent. Each edit that leaves a valid number, and each radio change while the
 * number is valid, calls getTrueMoney, which asks the server on a worker thread for the price of
 * that face value; the handler keeps the reply in trueMoney. The recharge button checks the
 * number, a known price and the balance before loadData sends the order; the handler then opens
 * UIKcSuccessOrFail with "succ" or "fail" and closes this screen. Both requests share isSending,
 * so while one runs the other is not sent.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIKcRechargePhone extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Face value sent as "parValue"; "50" until a radio button is checked.
	 */
	private String selsectMoney = "50";
	private EditText cellPhone;
	/**
	 * Price of the current face value from the last accepted lookup; empty while unknown, which
	 * blocks the recharge button.
	 */
	private String trueMoney;
	private TextView trueMoneyTextview;
	private RadioGroup mRadioGroup;
	/**
	 * From the intent extra "balance", 0 if absent; compared with trueMoney before recharging.
	 */
	private double balance;
	/**
	 * Message codes the worker threads post to handler.
	 */
	private static final int LOAD_SUCCESS = 0x6001;
	private static final int LOAD_FAIL = 0x6002;
	private static final int GET_TRUE_SUCCESS = 0x6003;
	private static final int GET_TRUE_FAIL = 0x6004;

	/**
	 * Set when loadData or getTrueMoney starts a thread and cleared by the handler on any message;
	 * while set, neither method starts another request.
	 */
	private boolean isSending = false;

	/** Face value and number of the most recently sent price lookup. */
	private String priceParValue;
	private String pricePhone;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message closes the progress dialog and frees isSending, whichever request it
			// answers.
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case A.HANDLE_ERR:
				WSError err = ((WSError) msg.obj);
				if (err != null) {
					// Error code 1104 goes to UIHelper.commErrProcess; other errors go to
					// Tools.showCommonErr, or to a toast when that returns false.
					if (err.getErrCode() == 1104) {
						UIHelper.commErrProcess(UIKcRechargePhone.this, err);
					} else if (!Tools.showCommonErr(UIKcRechargePhone.this, err)) {
						Tools.showToast(UIKcRechargePhone.this, err.getMessage());
					}
				}
				break;
			case LOAD_SUCCESS:
				ResponseKcBean result = (ResponseKcBean) msg.obj;
				if ("0".equals(result.resultCode)) {
					// A "0" result sets this AppContext flag before the result screen opens.
					AppContext.KCisNeedLoad = true;
					Intent intent = new Intent(UIKcRechargePhone.this, UIKcSuccessOrFail.class);
					intent.putExtra("state", "succ");
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(UIKcRechargePhone.this, UIKcSuccessOrFail.class);
					intent.putExtra("state", "fail");
					intent.putExtra("errMsg", result.resultMsg);
					startActivity(intent);
					finish();
				}

				break;
			case LOAD_FAIL:
				// Reached when the request or its parsing throws; this screen stays open, so the
				// user can press recharge again.
				Tools.showToast(UIKcRechargePhone.this, getString(R.string.recharge_status_03) + "E0");
				break;
			case GET_TRUE_SUCCESS:
				ResponseKcBean priceResult = (ResponseKcBean) msg.obj;
				// A reply for a face value or number that is no longer current is dropped and the
				// lookup is sent again for the current ones.
				if (!selsectMoney.equals(priceParValue) || !cellPhone.getText().toString().equals(pricePhone)) {
					// Example: the user picks 100 while the lookup for 50 runs; getTrueMoney skips
					// it because isSending is set, so when the reply for 50 arrives priceParValue
					// "50" differs from selsectMoney "100" and a lookup for 100 is sent.
					trueMoney = "";
					getTrueMoney(selsectMoney);
					break;
				}
				// Only a "0" result sets trueMoney; otherwise the price is cleared.
				if ("0".equals(priceResult.resultCode)) {
					trueMoney = priceResult.resultValue;
					trueMoneyTextview.setText(trueMoney);
				} else {
					trueMoney = "";
					Tools.showToast(UIKcRechargePhone.this, "" + priceResult.resultMsg);
				}
				break;
			case GET_TRUE_FAIL:
				// A failed lookup leaves trueMoney empty, so recharging stays blocked until a
				// later lookup succeeds.
				trueMoney = "";
				Tools.showToast(UIKcRechargePhone.this, getString(R.string.please_recharge_amount) + " 或 " + getString(R.string.kc_gettrue_monty_fail));
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_recharge_phone);
		balance = getIntent().getDoubleExtra("balance", 0);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_phone_money));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_recharge_phone_btn).setOnClickListener(this);
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text)).setText(R.string.hqb_head_histoty);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);
		cellPhone = (EditText) findViewById(R.id.kc_cz_phonenum);
		trueMoneyTextview = (TextView) findViewById(R.id.kc_recharge_phone_truemoney);
		mRadioGroup = (RadioGroup) findViewById(R.id.kc_recharge_radiogroup);
		mRadioGroup.setOnCheckedChangeListener(this);
		cellPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit that leaves a valid number starts a lookup; otherwise only the shown
				// price is cleared.
				if (Tools.isMobileNo(cellPhone.getText().toString())) {
					getTrueMoney(selsectMoney);
				} else {
					trueMoneyTextview.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void loadData() {
		// No network shows a toast and sends nothing.
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(UIKcRechargePhone.this, getString(R.string.network_not_connected));
		} else {
			Tools.showDialog(UIKcRechargePhone.this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("phone", cellPhone.getText().toString());
							params.put("parValue", selsectMoney);
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.example/customerapp/vas/recharge");
							ResponseKcBean result = LefuTMsgParser.parseResponseKcBean(rev);
							UIHelper.sendMsgToHandler(handler, LOAD_SUCCESS, result);
						} catch (Exception e) {
							// Any failure, including a parse error, is reported as LOAD_FAIL
							// without details.
							UIHelper.sendMsgToHandler(handler, LOAD_FAIL);

						}
					}
				}.start();
			}
		}
	}

	private void getTrueMoney(final String msg) {
		// No lookup is made until the entered number is a valid mobile number.
		if (!Tools.isMobileNo(cellPhone.getText().toString())) {
			return;
		}
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(UIKcRechargePhone.this, getString(R.string.network_not_connected));
		} else {
			Tools.showDialog(UIKcRechargePhone.this);
			if (!isSending) {
				isSending = true;
				// Stored only when a request is really sent, so the handler can tell whether its
				// reply still matches the screen.
				priceParValue = msg;
				pricePhone = cellPhone.getText().toString();
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("phone", pricePhone);
							params.put("parValue", msg);
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.example/customerapp/vas/getprice");
							ResponseKcBean result = LefuTMsgParser.parseResponseKcBean(rev);
							UIHelper.sendMsgToHandler(handler, GET_TRUE_SUCCESS, result);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, GET_TRUE_FAIL);

						}
					}
				}.start();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kc_recharge_phone_btn:
			if (!TextUtils.isEmpty(cellPhone.getText().toString())) {
				if (Tools.isMobileNo(cellPhone.getText().toString())) {
					if (TextUtils.isEmpty(trueMoney)) {
						// price not known yet or its lookup failed
						Tools.showToast(this, getString(R.string.kc_gettrue_monty_fail));
					} else if (balance < Double.parseDouble(trueMoney)) {
						Tools.showToast(this, getString(R.string.kjsk_check_money_err));
					} else {
						loadData();
					}

				} else {
					Tools.showToast(this, getString(R.string.kjsk_check_cellphone_type));
				}
			} else {
				Tools.showToast(this, getString(R.string.kjsk_check_cellphone));
			}
			break;
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.main_head_right_text:
			// Opens the charge history screen on top of this one.
			Intent intent = new Intent(UIKcRechargePhone.this, UIKcPhoneRecorder.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unknown id keeps the previous amount. The lookup runs on every change once a valid
		// number is entered.
		switch (checkedId) {
		case R.id.kc_recharge_30:
			selsectMoney = "30";
			break;
		case R.id.kc_recharge_50:
			selsectMoney = "50";
			break;
		case R.id.kc_recharge_100:
			selsectMoney = "100";
			break;

		default:
			break;
		}
		// The old price is dropped so the button waits for the price of the new amount.
		trueMoney = "";
		getTrueMoney(selsectMoney);

	}

}
