/*
 * Shows a credit card holder's details and collects a phone number and SMS code, then submits them
 * for credit card verification. onCreate starts a background request for the holder's name, ID
 * number and bank code. Typing an 11-digit phone number starts a carrier check, the code button
 * requests an SMS and starts a 60-second countdown, and the next button submits everything. Each
 * worker thread stores response fields in instance fields and posts a message constant to handler,
 * which updates the views on the UI thread. getDataInfo, confirmInfo and checkPhonenum share the
 * isSending flag, which handler clears on every message except COUNT_DOWN.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UIRzInfoActivity extends Activity implements OnClickListener {
	/**
	 * Filled from the verification response. return_msg is added to the failure toast, and rstcode
	 * is passed on when verification succeeds.
	 */
	private String return_msg,return_code;
	private String rstcode;
	private TextView cardno;
	private RelativeLayout remind_content;// 提醒内容
	/**
	 * Written by worker threads before they post to handler, and read by handler once the message
	 * arrives.
	 */
	private String phoneno, returnKey, validno, customerName, identityCard, bankCode,
			returnMsg;
	/**
	 * cardTag is "2" for an IC card and "1" for a magnetic-stripe card. It is set only when holder
	 * info loads and is sent as "tag" by confirmInfo, so it stays null until GETINFO_SUCCESS.
	 */
	private String code, cardTag;
	private String resultCode;
	private RelativeLayout rl_rz_next, re_veri_code;
	private TextView bank_name, card_type, user_name, ident_num;
	private TextView main_head_title, card_num;
	private EditText phone_num;
	private EditText yanzheng_num;
	private ImageView main_head_back;

	/**
	 * Set before getDataInfo, confirmInfo or checkPhonenum start a request, so another of them
	 * cannot start until handler clears it on a non-countdown message.
	 */
	private boolean isSending = false;
	/**
	 * Seconds left before the code button is re-enabled. It drops by one on each COUNT_DOWN tick
	 * and is reset to 60 when it reaches zero.
	 */
	private int mCount = 60;// 倒计时秒数

	/**
	 * Read only by handler on GETINFO_SUCCESS to choose the card type. Any value other than "Y" or
	 * "IC_CARD", including null, counts as magnetic stripe.
	 */
	private String ICFlag="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_rzinfo);
		AppManager.getInstance().putAct(this);
		setupView();
		getDataInfo();
		
		// Assigned after getDataInfo has started its request. This still works because handler
		// runs on this same main thread and cannot process GETINFO_SUCCESS until onCreate returns.
		ICFlag=getIntent().getStringExtra("ICFlag");
		A.e("ICFlag----------------->"+ICFlag);
	}

	private void setupView() {
		bank_name = (TextView) findViewById(R.id.bank_name);
		card_type = (TextView) findViewById(R.id.card_type);
		user_name = (TextView) findViewById(R.id.user_name);
		ident_num = (TextView) findViewById(R.id.ident_num);
		cardno = (TextView) findViewById(R.id.re_veri_codeshow);
		remind_content = (RelativeLayout) findViewById(R.id.remind_content);
		rl_rz_next = (RelativeLayout) findViewById(R.id.rl_rz_next);
		re_veri_code = (RelativeLayout) findViewById(R.id.re_veri_code);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		card_num = (TextView) findViewById(R.id.card_num);
		phone_num = (EditText) findViewById(R.id.phone_num);
		phone_num.setInputType(InputType.TYPE_CLASS_PHONE);
		phone_num.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires whenever the text length is exactly 11 after a change, such as typing the
				// 11th digit or deleting one digit from a 12-digit entry.
				if (s.length() == 11) {
					checkPhonenum();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		yanzheng_num = (EditText) findViewById(R.id.yanzheng_num);
		yanzheng_num.setInputType(InputType.TYPE_CLASS_PHONE);
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("信用卡认证提额");

		// Detail views stay blank until GETINFO_SUCCESS fills them.
		card_type.setText("");
		card_num.setText("");
		user_name.setText("");
		ident_num.setText("");
		bank_name.setText("");

		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		rl_rz_next.setOnClickListener(this);
		re_veri_code.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re_veri_code:
			sendAuthCode();
			break;
		case R.id.rl_rz_next:
			checkInfo();
			break;
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	/**
	 * Validation runs in order: phone present, phone format, code present. The first failure shows
	 * a toast and stops, and confirmInfo runs only when all three pass.
	 */
	private void checkInfo() {
		phoneno = phone_num.getText().toString();
		if (TextUtils.isEmpty(phoneno)) {
			Tools.showToastLong(this, "手机号不能为空");
			return;
		} else if (!Tools.isMobileNo(phoneno)) {
			Tools.showToastLong(this,
					getString(R.string.fu_new_phone_err_tips));
			return;
		}
		validno = yanzheng_num.getText().toString();
		if(TextUtils.isEmpty(validno)){
			Tools.showToastLong(this, "验证码不能为空");
			return;
		}
		confirmInfo();
	}

	/**
	 * Runs on the main thread and handles the message constants posted by the worker threads and
	 * by the countdown.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every result message closes the dialog and releases isSending. Countdown ticks are
			// excluded so they cannot unlock a request that is still pending.
			if (msg.what != COUNT_DOWN) {
				Tools.closeDialog();
				isSending = false;
			}
			switch (msg.what) {
			case REQUEST_FAILED:
				Tools.closeDialog();
				Tools.showToastLong(UIRzInfoActivity.this, "获取持卡人信息失败");
				// The screen closes, because without holder data nothing can be submitted.
				finish();
				break;
			case GETINFO_SUCCESS:// 获取信息
				if("Y".equals(ICFlag)||"IC_CARD".equals(ICFlag)){
					card_type.setText("IC卡");
					cardTag = "2";
				}else{
					card_type.setText("磁条卡");
					cardTag = "1";
				}

				card_num.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
				ident_num.setText(Tools.hideCardNo(identityCard));
				user_name.setText(customerName);
				bank_name.setText(Tools.getBankNameByCode(bankCode));
				Tools.closeDialog();
				break;
			case SENDVALIDNUM_SUCC:// 发送验证码成功
				Tools.showToastLong(UIRzInfoActivity.this,
						getString(R.string.fu_veri_code_succ_tip));
				break;
			case SENDVALIDNUM_FAILED:
				Tools.showToastLong(UIRzInfoActivity.this,
						getString(R.string.fu_veri_code_fail_tip));
				break;
			case COUNT_DOWN: { // 计算60秒倒计时

				// Trace: sendAuthCode posts the first tick after one second. Ticks one to sixty
				// take mCount from 60 to 0, showing 59 down to 0 followed by the resend text. Tick
				// sixty-one finds 0, resets the count and re-enables the button, so the button is
				// locked for about 61 seconds.
				if (mCount == 0) {
					mCount = 60;
					re_veri_code.setClickable(true);
					cardno.setText(getString(R.string.t0_int_qp_get));
				} else {
					--mCount;
					cardno.setText(mCount
							+ getString(R.string.t0_int_qp_rsend));
					// handler is null after onDestroy, so the countdown stops rescheduling once
					// the screen is gone.
					if (handler != null) {
						handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
					}
				}
				break;
			}
			case SEND_SUCCESS:
				Tools.showToastLong(UIRzInfoActivity.this,
						getString(R.string.fu_rz_info_succ_tip));
				Tools.T0SkipProcess(UIRzInfoActivity.this, "SMALL",rstcode);
				break;
			case SEND_FAILED:
				Tools.showToastLong(UIRzInfoActivity.this,
						getString(R.string.fu_rz_info_fail_tip)
								+ "," + return_msg);
				break;
			case CHECKPHONE_SUCCESS:
				// Only resultCode "00" enables the code button; any other value shows the
				// virtual-operator toast and keeps it disabled.
				if (!"00".equals(resultCode)) {
					Tools.showToastLong(UIRzInfoActivity.this, "虚拟运营商");
					re_veri_code.setClickable(false);
				} else {
					re_veri_code.setClickable(true);
				}
				break;
			case CHECKPHONE_FAILED:
				Tools.showToastLong(UIRzInfoActivity.this, "手机运营商验证失败");
				re_veri_code.setClickable(false);
				break;
			}

		};
	};

	/**
	 * If a request is already in flight, the dialog is still shown but no new request starts.
	 */
	private void getDataInfo() {
		Tools.showDialog(UIRzInfoActivity.this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					final Map<String, String> map = new HashMap<String, String>();
					map.put("customerNo", AppContext.getCustomerNo());
					map.put("cardNo", AppContext.debitCardNoField2);
					A.i("");
					try {
						String rev = Caller.doPost1(map, "", "Android",
								"http://service.example/customerapp//getCustomerInfo");
						JSONObject jsonObject = new JSONObject(rev);
						code = jsonObject.optString("code");
						customerName = jsonObject.optString("customerName");
						identityCard = jsonObject.optString("identityCard");
						bankCode = jsonObject.optString("bankCode");
						// Only code "00" counts as success; anything else, including a missing
						// code, closes the screen through REQUEST_FAILED.
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(
									UIRzInfoActivity.this.handler,
									GETINFO_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(
									UIRzInfoActivity.this.handler,
									REQUEST_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(UIRzInfoActivity.this.handler,
								REQUEST_FAILED, e);
					}
				};
			}.start();
		}
	}

	/**
	 * Unlike the other requests, this one does not check or set isSending. The countdown starts as
	 * soon as the number passes validation, whatever the SMS request returns.
	 */
	private void sendAuthCode() {
		phoneno = phone_num.getText().toString();
		if (!Tools.isMobileNo(phoneno)) {
			Tools.showToastLong(this,
					getString(R.string.fu_new_phone_err_tips));
			return;
		}
		remind_content.setVisibility(View.VISIBLE);
		// Keeps the button locked until the countdown reaches zero.
		re_veri_code.setClickable(false);
		handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
		new Thread() {
			@Override
			public void run() {
				final Map<String, String> map = new HashMap<String, String>();
				map.put("customerNo", AppContext.getCustomerNo());
				map.put("phone", phoneno);
				try {
					String rev = Caller.doPost1(map, "", "Android",
							"http://service.example/customerapp//sendValidNum");
					JSONObject jsonObject = new JSONObject(rev);
					returnKey = jsonObject.optString("returnKey");
					returnMsg = jsonObject.optString("returnMsg");
					if ("TRUE".equals(returnKey)) {
						UIHelper.sendMsgToHandler(UIRzInfoActivity.this.handler,
								SENDVALIDNUM_SUCC);
					} else {
						UIHelper.sendMsgToHandler(UIRzInfoActivity.this.handler,
								SENDVALIDNUM_FAILED);
						Tools.showToastLong(UIRzInfoActivity.this,
								getString(R.string.fu_veri_code_fail_tip));
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(UIRzInfoActivity.this.handler,
							SENDVALIDNUM_FAILED, e);
				}
			};
		}.start();
	}

	/**
	 * Reads both fields again and sends them together with the holder data loaded earlier.
	 * customerName, identityCard, bankCode and cardTag come from the GETINFO_SUCCESS response.
	 */
	private void confirmInfo() {
		phoneno = phone_num.getText().toString();
		validno = yanzheng_num.getText().toString();
		if (!isSending) {
			isSending = true;
			Tools.showDialog(this);
			new Thread() {
				public void run() {
					final Map<String, String> map = new HashMap<String, String>();
					map.put("customerNo", AppContext.getCustomerNo());
					map.put("code", validno);
					map.put("customerName", customerName);
					map.put("identityCard", identityCard);
					map.put("bankName", bankCode);
					map.put("cardNo", AppContext.debitCardNoField2);
					map.put("phone", phoneno);
					map.put("currentPosType", "SMALL");
					map.put("tag", cardTag);
					// 验证码不写入日志
					String str = "customerNo---" + AppContext.getCustomerNo()
							+ ";"
							+ "bankName---" + bankCode + ";" + "cardNo---"
							+ AppContext.debitCardNoForShow + ";"
							+ "currentPosType---"
							+ "SMALL" + ";" + "tag---"
							+ cardTag;
					// The logged line uses the display form of the card number and leaves out the
					// code, name, ID number and phone.
					A.i(str);
					try {
						String rev = Caller.doPost1(map, "", "Android",
								"https://service.example/customerapp//validCredit");
						JSONObject jsonObject = new JSONObject(rev);
						return_code = jsonObject.optString("code");
						return_msg = jsonObject.optString("msg");
						rstcode = jsonObject.optString("resultCode");
						// "00" leads to SEND_SUCCESS; any other code, or an exception, leads to
						// SEND_FAILED, which shows msg from the response in the toast.
						if ("00".equals(return_code)) {
							UIHelper.sendMsgToHandler(
									UIRzInfoActivity.this.handler,
									SEND_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(
									UIRzInfoActivity.this.handler, SEND_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(UIRzInfoActivity.this.handler,
								SEND_FAILED, e);
					}
				};
			}.start();
		}
	}

	/**
	 * Sends only the phone number. The resultCode read back decides in handler whether the code
	 * button becomes clickable.
	 */
	protected void checkPhonenum() {
		phoneno = phone_num.getText().toString();
		Tools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					final Map<String, String> map = new HashMap<String, String>();
					map.put("phone", phoneno);
					try {
						String rev = Caller.doPost1(map, "", "Android",
								"http://service.example/customerapp//validVirtualOperator");
						JSONObject jsonObject = new JSONObject(rev);
						code = jsonObject.optString("code");
						resultCode = jsonObject.optString("resultCode");
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(
									UIRzInfoActivity.this.handler,
									CHECKPHONE_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(
									UIRzInfoActivity.this.handler,
									CHECKPHONE_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(UIRzInfoActivity.this.handler,
								CHECKPHONE_FAILED, e);
					}
				};
			}.start();
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen and is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Message codes for handler. They must stay distinct, because handler treats every code except
	 * COUNT_DOWN as the end of a request.
	 */
	private static final int REQUEST_FAILED = 0x0002;
	private static final int GETINFO_SUCCESS = 0x0003;
	private static final int SENDVALIDNUM_SUCC = 0x0004;
	private static final int SENDVALIDNUM_FAILED = 0x0005;
	private static final int SEND_SUCCESS = 0x0006;
	private static final int SEND_FAILED = 0x0007;
	private static final int CHECKPHONE_SUCCESS = 0x0008;
	private static final int CHECKPHONE_FAILED = 0x0009;
	private static final int COUNT_DOWN = 0x0001;
	
	/** 销毁 */
	@Override
	protected void onDestroy() {
		Tools.closeDialog();
		// Drops any queued countdown tick and pending results. Setting handler to null also stops
		// the countdown case from rescheduling.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}
	

}
