/*
 * Credit card authentication screen for the "BIG" POS type, where the customer enters a card
 * number, a phone number and an SMS code. On creation it loads the customer's name, identity card
 * and bank code from the server. Typing or leaving the card and phone fields starts background
 * checks. Every worker thread posts its parsed bean or exception to the single handler, which
 * closes the progress dialog and clears isSending before dispatching, so isSending keeps the
 * dialog-backed requests to one at a time. Confirming posts all collected fields and, on code
 * "00", passes the result code to MeTools.T0SkipProcess.
 */
package com.lansavex.bramelin.mobile.ui;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.ishua.MerchantInfoBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.QueryIsSupportBean;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UIRzBigPosInfoActivity extends Activity implements OnClickListener {

	private UIMoneyBean bean;
	private String ICFlag = "";

	private TextView user_name;
	private TextView ident_num;
	private TextView bank_name;
	private EditText bank_num;
	private EditText phone_num;
	private TextView remind_content;
	private TextView card_num;
	private TextView main_head_title;
	private ImageView main_head_back;
	private EditText yanzheng_num;
	private TextView cardno;
	private RelativeLayout re_veri_code;
	private RelativeLayout rl_rz_next;

	/**
	 * Set true by getDataInfo, isVPhone, confirmInfo and the card focus listener before their
	 * thread starts, and reset by the handler on any non-countdown message, so a result or failure
	 * is what unblocks the next request.
	 */
	private boolean isSending = false;
	/**
	 * Worker threads can outlive the activity; once onDestroy sets this, any message they still
	 * post is ignored instead of touching released views.
	 */
	private boolean destroyed = false;
	private String phoneno;
	/**
	 * Seconds left on the resend countdown; the handler decrements it once per tick and resets it
	 * to 60 when it reaches 0.
	 */
	private int mCount = 60;

	private String bankCode;
	/**
	 * Keeps the full identity number, because the view shows only the hideCardNo form and
	 * confirmInfo must send the real value.
	 */
	private String identityCard;
	/**
	 * Written by checkInfo on the UI thread and read later by the confirmInfo worker thread.
	 */
	private String validno;

	/**
	 * Message codes shared by the worker threads and the handler; GETINFO_SUCCESS is handled as a
	 * no-op.
	 */
	private static final int COUNT_DOWN = 1;
	private static final int REQUEST_FAILED = 2;
	private static final int GETINFO_SUCCESS = 3;
	private static final int GET_USER_INFO_SUCCESS = 4; // 获取用户信息成功
	private static final int GET_SUPPORT_BANK_INFO_SUCCESS = 5;
	private static final int GET_SUPPORT_PHONE_INFO_SUCCESS = 6;
	private static final int RZ_INFO_SUCCESS = 7;
	private String returnKey;
	private String returnMsg;
	/**
	 * Created on the UI thread, so messages posted from worker threads are handled on that thread,
	 * where views may be changed.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}
			// Countdown ticks leave the dialog and the single-request guard alone.
			if (msg.what != COUNT_DOWN) {
				MeTools.closeDialog();
				isSending = false;
			}
			switch (msg.what) {
			case RZ_INFO_SUCCESS:
				QueryIsSupportBean rzInfo = (QueryIsSupportBean) msg.obj;
				if (rzInfo != null) {
					processInfoSucc(rzInfo);
				}
				break;
			case COUNT_DOWN:
				// 做验证码倒计时
				if (mCount == 0) {
					mCount = 60;
					re_veri_code.setClickable(true);
					cardno.setText(getString(R.string.t0_int_qp_get));
				} else {
					--mCount;
					cardno.setText(mCount + getString(R.string.t0_int_qp_rsend));
					// The literal 1 equals COUNT_DOWN, so each tick schedules the next one until
					// mCount reaches 0.
					handler.sendEmptyMessageDelayed(1, 1000);
				}
				break;
			case REQUEST_FAILED:
				// Failures are logged and the user is told the request failed.
				Exception exception = (Exception) msg.obj;
				// Any exception from a worker thread lands here, whether it came from the network
				// call or from parsing.
				MeA.e("exception" + exception.getMessage());
				MeTools.showToastLong(UIRzBigPosInfoActivity.this, "网络请求失败，请稍后重试");
				break;

			case GETINFO_SUCCESS:
				break;

			case GET_USER_INFO_SUCCESS:
				MerchantInfoBean merchantInfoBean = (MerchantInfoBean) msg.obj;
				// A null bean only shows a toast; the dialog and isSending were already reset
				// above.
				if (merchantInfoBean == null) {
					MeTools.showToastLong(UIRzBigPosInfoActivity.this, "获取用户信息失败");
					return;
				}
				processMerchantData(merchantInfoBean);
				break;
			case GET_SUPPORT_BANK_INFO_SUCCESS:
				QueryIsSupportBean queryIsSupportBean = (QueryIsSupportBean) msg.obj;
				if (queryIsSupportBean != null) {
					processIsSupportBank(queryIsSupportBean);
				}
				break;
			case GET_SUPPORT_PHONE_INFO_SUCCESS:
				QueryIsSupportBean QueryIsSupportPhoneBean = (QueryIsSupportBean) msg.obj;
				if (QueryIsSupportPhoneBean != null) {
					processPhoneSupport(QueryIsSupportPhoneBean);
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_rz_big_pos_info);
		setupView();
		// An empty card number makes getDataInfo omit the cardNo parameter, so this first call
		// asks only by customer number; setupView must run first because the result fills its
		// views.
		getDataInfo("");
	}

	private void setupView() {
		// The layout is shared with other flows, so only the big-POS bank-code section is left
		// visible.
		findViewById(R.id.ll_card_type).setVisibility(View.GONE);
		findViewById(R.id.ll_big_pos_bank_code).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_i_shua_bank_code).setVisibility(View.GONE);
		bank_name = (TextView) this.findViewById(R.id.bank_name);
		bank_num = (EditText) this.findViewById(R.id.bank_num);
		// The watcher and focus listener split the card checks: while typing it reloads customer
		// info, and on focus loss it asks whether the card is supported.
		bank_num.addTextChangedListener(new BankTextWatcher());//对银行代码进行动态检测
		bank_num.setOnFocusChangeListener(new BankFocusChangeListener());//对银行判断是否支持
		user_name = (TextView) this.findViewById(R.id.user_name);
		ident_num = (TextView) this.findViewById(R.id.ident_num);
		cardno = (TextView) this.findViewById(R.id.re_veri_codeshow);
		remind_content = (TextView) this.findViewById(R.id.remind_content);
		rl_rz_next = (RelativeLayout) this.findViewById(R.id.rl_rz_next);
		re_veri_code = (RelativeLayout) this.findViewById(R.id.re_veri_code);
		main_head_back = (ImageView) this.findViewById(R.id.main_head_back);
		phone_num = (EditText) this.findViewById(R.id.phone_num);
		phone_num.setInputType(InputType.TYPE_CLASS_PHONE);
		phone_num.addTextChangedListener(new PhoneWatcherListener());
		yanzheng_num = (EditText) this.findViewById(R.id.yanzheng_num);
		yanzheng_num.setInputType(InputType.TYPE_CLASS_PHONE);
		main_head_title = (TextView) this.findViewById(R.id.main_head_title);
		main_head_title.setText("信用卡认证提额");
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		rl_rz_next.setOnClickListener(this);
		re_veri_code.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.re_veri_code:
			sendAuthCode();
			break;
		case R.id.rl_rz_next:
			confirmInfo();
			break;
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	/**
	 * 检查用户填写的信息是否正确
	 * 
	 * @return
	 */
	private boolean checkInfo() {
		boolean isOk = false;
		// Checks run in a fixed order: card empty, card invalid, phone empty, phone invalid, code
		// empty. The first failure shows its toast and returns false. validno is only updated once
		// card and phone pass.
		String bankNum = bank_num.getText().toString().trim();
		if (TextUtils.isEmpty(bankNum)) {
			MeTools.showToastLong(this, "信用卡号不能为空");
		} else if (!MeTools.checkCreditCard(bank_num.getText().toString()
				.trim())) {
			MeTools.showToastLong(this, "信用卡号不正确");
		} else {
			String phoneNum = phone_num.getText().toString().trim();
			if (TextUtils.isEmpty(phoneNum)) {
				MeTools.showToastLong(this, "手机号不能为空");
			} else if (!MeTools.isMobileNo(phone_num.getText().toString()
					.trim())) {
				MeTools.showToastLong(this, getString(R.string.fu_new_phone_err_tips));
			} else {
				validno = yanzheng_num.getText().toString();
				if (TextUtils.isEmpty(validno)) {
					MeTools.showToastLong(this, "验证码不能为空");
				} else {
					isOk = true;
				}
			}
		}
		return isOk;
	}

	// 获取用户信息
	private void getDataInfo(final String bankCode) {
		// Called from onCreate with "" and from BankTextWatcher with the typed card number. The
		// reply goes through processMerchantData, which may replace bankCode and the displayed
		// bank name.
		MeTools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					if (!TextUtils.isEmpty(bankCode)) {
						params.put("cardNo", bankCode);
					}
					try {
						String rev = Caller.doPost1(params, "", "Android",
								"https://v.service.example/customerapp//getCustomerInfo");
                        MerchantInfoBean merchantInfoBean = LefuTMsgParser.parseT0MerchantInfo(rev);
						UIHelper.sendMsgToHandler(handler,GET_USER_INFO_SUCCESS,merchantInfoBean);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
					}
				}
			}.start();
		}
	}

	protected void processMerchantData(MerchantInfoBean merchantInfoBean) {
		// "00" marks success. Fields that arrive empty leave the current view text and stored
		// values as they were. Any other code shows the server's msg.
		if (TextUtils.equals(merchantInfoBean.code, "00")) {
			// 取到数据
			if (bank_name != null
					&& !TextUtils.isEmpty(merchantInfoBean.bankCode)) {
				bankCode = merchantInfoBean.bankCode;
				// The displayed name is looked up locally from the code, while the code itself is
				// what confirmInfo sends as bankName.
				String bank = MeTools.getBankNameByCode(merchantInfoBean.bankCode);
				bank_name.setText(bank);
			}
			if (user_name != null
					&& !TextUtils.isEmpty(merchantInfoBean.customerName)) {
				user_name.setText(merchantInfoBean.customerName);
			}
			if (ident_num != null
					&& !TextUtils.isEmpty(merchantInfoBean.identityCard)) {
				identityCard = merchantInfoBean.identityCard;
				ident_num.setText(MeTools
						.hideCardNo(merchantInfoBean.identityCard));
			}
		} else {
			// 需要提示
			MeTools.showToastLong(this, merchantInfoBean.msg);
		}

	}

	protected void processIsSupportBank(QueryIsSupportBean queryIsSupportBean) {
		if (TextUtils.equals(queryIsSupportBean.code, "00")) {
			// Result codes "01" and "02" both show a rejection toast and clear the card number and
			// bank name; any other result code keeps the input.
			if (TextUtils.equals(queryIsSupportBean.resultCode, "01")) {
				// 不是信用卡
				MeTools.showToastLong(this,
						getString(R.string.t0_credit_not_support));
				if (bank_num != null) {
					bank_num.setText("");
				}
				if (bank_name != null) {
					bank_name.setText("");
				}
			} else if (TextUtils.equals(queryIsSupportBean.resultCode, "02")) {
				// 不支持的信用卡
				MeTools.showToastLong(this,
						getString(R.string.t0_credit_not_credit));
				if (bank_num != null) {
					bank_num.setText("");
				}
				if (bank_name != null) {
					bank_name.setText("");
				}
			}
		} else if (!TextUtils.equals(queryIsSupportBean.code, "00")) {
			MeTools.showToastLong(this, queryIsSupportBean.msg);
		}

	}

	protected void processPhoneSupport(QueryIsSupportBean queryIsSupportPhoneBean) {
		if (TextUtils.equals(queryIsSupportPhoneBean.code, "00")) {
			// Inside a successful reply, any result code other than "00" means the number is
			// rejected as virtual, and the field is cleared so the user must re-enter it.
			if (!TextUtils.equals(queryIsSupportPhoneBean.resultCode, "00")) {
				// 不支持的情况
				MeTools.showToastLong(this,"此手机号是虚拟手机号，请更换手机号");
				phone_num.setText("");
			}
		} else {
			MeTools.showToastLong(this, queryIsSupportPhoneBean.msg);
		}
	}

	// 获取验证码
	private void sendAuthCode() {
		// Copied into a field so the worker thread sends the number as it was when the button was
		// pressed.
		phoneno = phone_num.getText().toString();
		if (TextUtils.isEmpty(phoneno)) {
			MeTools.showToastLong(this, "请输入手机号");
		} else if (!MeTools.isMobileNo(phoneno)) {
			MeTools.showToastLong(this, getString(R.string.fu_new_phone_err_tips));
		} else {
			// The button stays unclickable until the countdown handler re-enables it at 0; the
			// countdown starts at once, regardless of the request's outcome.
			re_veri_code.setClickable(false);
			handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					params.put("phone", phoneno);
					try {
						String json = Caller.doPost1(params, "", "Android",
								"https://v.service.example/customerapp//sendValidNum");
						JSONObject jo = new JSONObject(json);
						// Only "TRUE" and "FALSE" produce a toast; any other returnKey finishes
						// silently, and this request does not use the dialog or isSending.
						String retkey = jo.optString("returnKey");
						jo.optString("returnMsg");
			if (TextUtils.equals(retkey, "TRUE")) {
			    MeTools.showToastLong(UIRzBigPosInfoActivity.this,getString(R.string.fu_veri_code_succ_tip));
			} else if (TextUtils.equals(retkey, "FALSE")) {
			    MeTools.showToastLong(UIRzBigPosInfoActivity.this, "获取验证码失败");
			}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
					}
				}
			}.start();
		}
	}

	private void isVPhone(final String phoneNum) {
		MeTools.showDialog(this);
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					// The number sent is read from the field at send time on the worker thread.
					params.put("phone", phone_num.getText().toString().trim());
					try {
						String rev = Caller.doPost1(params, "", "Android",
								"https://v.service.example/customerapp//validVirtualOperator");
						QueryIsSupportBean queryIsSupportBean = LefuTMsgParser.parseT0IsSupport(rev);
						UIHelper.sendMsgToHandler(handler,
								GET_SUPPORT_PHONE_INFO_SUCCESS,queryIsSupportBean);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
					}
				}
			}.start();
		}

	}

	/**
	 * 验证信息是否正确，进入下一步
	 */
	private void confirmInfo() {
		if (checkInfo()) {
			if (!isSending) {
				isSending = true;
				MeTools.showDialog(UIRzBigPosInfoActivity.this);
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							// The request combines the checked input with values stored earlier:
							// validno from checkInfo, and identityCard and bankCode from the
							// customer-info reply.
							params.put("code", validno);
							params.put("customerName", user_name.getText().toString()
									.trim());
							params.put("identityCard", identityCard);
							params.put("bankName", bankCode);
							params.put("cardNo", bank_num.getText().toString().trim());
							params.put("phone", phone_num.getText().toString().trim());
							params.put("currentPosType", "BIG");
							params.put("tag", "0");
							String rev = Caller.doPost1(params, "", "Android",
									"https://v.service.example/customerapp//validCredit");
                            QueryIsSupportBean queryIsSupportBean = LefuTMsgParser.parseT0IsSupport(rev);
							UIHelper.sendMsgToHandler(handler,
									RZ_INFO_SUCCESS,queryIsSupportBean);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
						}
					}

				}.start();
			}
		}
	}

	protected void processInfoSucc(QueryIsSupportBean rzInfo) {
		if (TextUtils.equals(rzInfo.code, "00")) {
            // The activity is registered with AppManager before the next screen is chosen from the
            // result code.
            AppManager.getInstance().putAct(this);
            MeTools.T0SkipProcess(this, "BIG",rzInfo.resultCode);
		} else {
			MeTools.showToastLong(this, rzInfo.msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back both finishes the activity and still passes the event to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		MeTools.closeDialog();
		// Removing queued messages stops the countdown loop, and the destroyed flag covers
		// messages that threads post afterwards.
		handler.removeCallbacksAndMessages(null);
		destroyed = true;
		super.onDestroy();
	}

	private class BankFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// 卡号为空时已在动态检测中处理
			if (!hasFocus && (bank_num == null || !TextUtils.equals((bank_num.getText().toString().trim()), ""))) {
					if (!MeTools.checkCreditCard(bank_num.getText().toString()
							.trim())  ) {
						MeTools.showToastLong(UIRzBigPosInfoActivity.this, "请输入有效卡号");
					}else{
						MeTools.showDialog(UIRzBigPosInfoActivity.this);
						// The dialog is shown even when another request is running, since that
						// request's result will close it.
						if (!isSending) {
							isSending = true;
							new Thread() {
								public void run() {
									Map<String, String> params = new HashMap<String, String>();
									params.put("customerNo", AppContext.getCustomerNo());
									params.put("cardNo", bank_num.getText().toString().trim());
									try {
										String rev = Caller.doPost1(params, "", "Android",
												"https://v.service.example/customerapp//validCreditAndBank");
                                        QueryIsSupportBean queryIsSupportBean = LefuTMsgParser.parseT0IsSupport(rev);
										UIHelper.sendMsgToHandler(handler,
												GET_SUPPORT_BANK_INFO_SUCCESS,queryIsSupportBean);
									} catch (Exception e) {
										UIHelper.sendMsgToHandler(handler,
												REQUEST_FAILED, e);
									}
								}

							}.start();
						}

					}

			}
		}
	}

	private class PhoneWatcherListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// The check fires each time the text length becomes exactly 11, for example after
			// typing the eleventh digit or trimming a longer entry back to 11.
			if (s.length() == 11) {// 输入满11位时校验是否为虚拟手机号
				if (TextUtils.isEmpty(s)) {
					MeTools.showToastLong(UIRzBigPosInfoActivity.this, "请输入手机号");
				} else if (!MeTools.isMobileNo(s.toString())) {
					MeTools.showToastLong(UIRzBigPosInfoActivity.this,
							getString(R.string.fu_new_phone_err_tips));
				} else {
					isVPhone(s.toString());
				}
			}
		}
	}

	private class BankTextWatcher implements TextWatcher {//信用卡号处理（动态监测输入）

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			if (TextUtils.isEmpty(s)) {
				return;
			} else {
				// Lengths 14 to 20 inclusive are checked, so a 16-digit card is tested at 14, 15
				// and 16 characters. Each length that passes checkCreditCard calls getDataInfo,
				// and isSending skips calls while an earlier one is still pending.
				if (s.length() >= 14) {
					if (s.length() <= 20) {
						if (MeTools.checkCreditCard(s.toString())) {
							getDataInfo(s.toString());
						}
					}
				}

			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

}
