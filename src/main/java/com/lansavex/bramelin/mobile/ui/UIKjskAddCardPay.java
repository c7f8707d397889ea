/*
 * Final step of a quick card payment. It shows the payer, amount, bank logo and last card digits
 * received as intent extras, then runs a two-request exchange with the server. Tapping the
 * get-code control places an order with the full card details, stores the returned outOrderId and
 * starts a 60-second countdown on the control. Tapping the pay button sends that order id with the
 * SMS verification code the user typed. Both requests run on background threads, report through
 * one handler by message code, and share isSending, so only one runs at a time. Success opens
 * UIKjskSuccess, FAILED opens UIKjskFail with the server code and message, and other outcomes show
 * toasts.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.KjfkPayResult;
import com.bramelin.mobile.client.bean.lefut.KjskSetOderResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIKjskAddCardPay extends Activity implements OnClickListener {
	private EditText verifyCode;
	private TextView getShorMsg;

	private String payerName;// 持卡人姓名
	private String amount;// 支付金额
	private String phoneNum;// 手机号
	private String bankTpe;// 银行卡类型
	private String bankCardNo; // 银行卡号
	private String CVN2; // 安全校验码
	private String expireYear; // 年
	private String expireMonth; // 月
	private String cerNo; // 身份证号码
	/**
	 * Filled only by a SUCCESS reply to the place-order request. It is null until then, and
	 * sendMsg posts whatever value it holds.
	 */
	private String outOrderId;// 订单号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_sk_third);
		// Every extra is read once at creation; an extra that is missing leaves its field null.
		phoneNum = getIntent().getStringExtra("phoneNum");
		cerNo = getIntent().getStringExtra("cerNo");
		amount = getIntent().getStringExtra("amount");
		payerName = getIntent().getStringExtra("payerName");
		bankCardNo = getIntent().getStringExtra("bankCardNo");
		bankTpe = getIntent().getStringExtra("bankTpe");
		CVN2 = getIntent().getStringExtra("CVN2");
		expireYear = getIntent().getStringExtra("expireYear");
		expireMonth = getIntent().getStringExtra("expireMonth");
		initViews();
	}

	/**
	 * Maps the bank code passed in bankTpe to a lowercase drawable name. For example, "ICBC"
	 * becomes "icbc", which initViews then resolves to a logo resource.
	 */
	private static Map<String, String> banks = new HashMap<String, String>();
	static {
		banks.put("CMB", "cmb");
		banks.put("BOC", "boc");
		banks.put("ICBC", "icbc");
		banks.put("CCB", "ccb");
		banks.put("GDC", "gdc");
		banks.put("CNCB", "cncb");
		banks.put("ABC", "abc");
		banks.put("PAB", "pab");
		banks.put("CMBC", "cmbc");
		banks.put("CIB", "cib");
		banks.put("BCM", "bcm");
		banks.put("CEB", "ceb");
		banks.put("PSBC", "psbc");
		banks.put("HXB", "hxb");
		banks.put("SPDB", "spdb");
		banks.put("SHB", "shb");
		banks.put("BOB", "bob");
		banks.put("BSB", "bsb");
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.kjsk_sk_third_name)).setText(payerName);
		((TextView) findViewById(R.id.kjsk_sk_third_amount)).setText(amount);
		ImageView imageView = (ImageView) findViewById(R.id.kjsk_sk_third_iam);
		// getIdentifier returns 0 when no drawable with that name exists in the app package.
		int amaId = getResources().getIdentifier(banks.get(bankTpe), "drawable", "com.bramelin.mobile");
		imageView.setImageResource(amaId);
		((TextView) findViewById(R.id.kjsk_sk_third_cardtype)).setText("信用卡");// 目前默认信用卡
		String cardNumSuffix = "";
		// Only card numbers longer than four characters show a suffix. For example, "123456789"
		// shows "6789", while a four-character number shows an empty string.
		if (bankCardNo.length() > 4) {
			cardNumSuffix = bankCardNo.substring(bankCardNo.length() - 4, bankCardNo.length());
		}
		((TextView) findViewById(R.id.kjsk_sk_third_cardnum)).setText(cardNumSuffix);
		verifyCode = (EditText) findViewById(R.id.kjsk_sk_third_simcode);
		getShorMsg = (TextView) findViewById(R.id.kjsk_sk_third_get_simcode);
		getShorMsg.setOnClickListener(this);
		findViewById(R.id.kjsk_sk_third_btn).setOnClickListener(this);
	}

	/**
	 * checkMsg fills this in, and onClick shows it when validation fails.
	 */
	private String erroMsg = "";
	private boolean isSending = false;// 是否正在网络请求
	/**
	 * Start time of the last countdown in milliseconds. It begins at 0, so the first tap always
	 * starts a countdown.
	 */
	private long time = 0;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Countdown tick: each message shows arg1 seconds and schedules the next with arg1 - 1
			// after 1000 ms. Starting at 60, the chain shows 60, 59 … 1. At 0 it restores the
			// background, the text and the enabled state, which takes about 60 seconds.
			case 99:
				UIKjskAddCardPay.this.getShorMsg.setText(msg.arg1 + "秒");
				if (msg.arg1 <= 0) {
					UIKjskAddCardPay.this.getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg);
					UIKjskAddCardPay.this.getShorMsg.setText("获取");
					UIKjskAddCardPay.this.getShorMsg.setEnabled(true);
				} else {
					Message msgTem = new Message();
					msgTem.arg1 = (msg.arg1 - 1);
					msg.arg2 = 0;
					msgTem.what = 99;
					UIKjskAddCardPay.this.handler.sendMessageDelayed(msgTem, 1000L);
				}
				break;
			// Both requests report WSError with this one code, so the handling is the same
			// whichever call failed. Codes 1080 and 1090 go to UIHelper.commErrProcess; other
			// errors try showCommonErr, then fall back to a toast.
			case MSG_ERR:
				UIKjskAddCardPay.this.isSending = false;
				MeTools.closeDialog();
				WSError err = (WSError) msg.obj;
				if (err.getErrCode() == 1080) {
					UIHelper.commErrProcess(UIKjskAddCardPay.this, err);
				} else if (err.getErrCode() == 1090) {
					UIHelper.commErrProcess(UIKjskAddCardPay.this, err);
				} else if (!MeTools.showCommonErr(UIKjskAddCardPay.this, err)) {
					MeTools.showToast(UIKjskAddCardPay.this, err.getMessage());
				}
				break;
			case SEND_FAIL:// 付款失败
				UIKjskAddCardPay.this.isSending = false;
				MeTools.closeDialog();
				MeTools.showToast(UIKjskAddCardPay.this, "付款失败!!!");
				break;

			case SETORDER_FAIL:// 下单失败
				UIKjskAddCardPay.this.isSending = false;
				MeTools.closeDialog();
				MeTools.showToast(UIKjskAddCardPay.this, "下单失败");
				break;
			case SETORDER_SUCCESS:// 下单成功
				UIKjskAddCardPay.this.isSending = false;
				MeTools.closeDialog();
				KjskSetOderResult setOrderResult = (KjskSetOderResult) msg.obj;
				// A SUCCESS reply stores the order id needed by sendMsg, and a FAILED reply shows
				// the server's errorMsg. Any other handlerResult only closes the dialog.
				if ("SUCCESS".equals(setOrderResult.handlerResult)) {
					UIKjskAddCardPay.this.outOrderId = setOrderResult.outOrderId;
					MeTools.showToast(UIKjskAddCardPay.this, "发送验证码成功");
				} else if ("FAILED".equals(setOrderResult.handlerResult)) {
					MeTools.showToast(UIKjskAddCardPay.this, setOrderResult.errorMsg);
				}
				break;
			case SEND_SUCCESS:// 付款成功
				UIKjskAddCardPay.this.isSending = false;
				MeTools.closeDialog();
				KjfkPayResult payResult = (KjfkPayResult) msg.obj;
				// SUCCESS finishes this screen after opening the success page. FAILED opens the
				// failure page without finishing, so back returns here. Any other value shows a
				// toast.
				if ("SUCCESS".equals(payResult.handlerResult)) {
					Intent intent = new Intent(UIKjskAddCardPay.this, UIKjskSuccess.class);
					startActivity(intent);
					finish();
				} else if ("FAILED".equals(payResult.handlerResult)) {
					Intent intent = new Intent(UIKjskAddCardPay.this, UIKjskFail.class);
					intent.putExtra("errcode", payResult.responseMsg);
					intent.putExtra("errmsg", payResult.errorMsg);
					startActivity(intent);
				} else {
					MeTools.showToast(UIKjskAddCardPay.this, "付款失败!");
				}
				break;

			}
		};
	};
	private static final int MSG_ERR = 512;
	private static final int SEND_SUCCESS = 25105;
	private static final int SEND_FAIL = 25106;

	private static final int SETORDER_SUCCESS = 25107;
	private static final int SETORDER_FAIL = 25108;

	/**
	 * Sends the stored order id and the typed verification code to the payment endpoint; checkMsg
	 * has already confirmed the code is not empty.
	 */
	private void sendMsg() {
		if (!MeTools.isNetAvail(UIKjskAddCardPay.this)) {
			MeTools.showToast(UIKjskAddCardPay.this, getString(R.string.network_not_connected));
		} else {
			MeTools.showDialog(UIKjskAddCardPay.this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> pambundle = new HashMap<String, String>();
							pambundle.put("customerNo", AppContext.getCustomerNo());
							pambundle.put("outOrderId", outOrderId);
							// The code is read when the thread runs, so it is the text present at
							// that moment.
							pambundle.put("verifyCode", verifyCode.getText().toString());
							// 连接外网
							String rev = Caller.doPost1(pambundle, AppContext.getLtLoginKey(),
									"https://v.paydemo.example/customerapp/fastPay/fastPay");
							KjfkPayResult bean = LefuTMsgParser.parseKjfkPayResult(rev);
							UIHelper.sendMsgToHandler(handler, SEND_SUCCESS, bean);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MSG_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, SEND_FAIL);
						}
					};
				}.start();
			}
		}
	}

	/**
	 * Validation only checks that the verification code is not empty; an empty code sets erroMsg
	 * and returns false.
	 */
	private boolean checkMsg() {
		boolean vaile = true;
		if (TextUtils.isEmpty(verifyCode.getText().toString())) {
			vaile = false;
			erroMsg = getString(R.string.err_58);
		}
		return vaile;
	}

	/**
	 * Places the order with the card and payer details from the intent. The reply's outOrderId is
	 * what sendMsg later posts with the SMS code.
	 */
	private void getOrder() {

		if (!MeTools.isNetAvail(UIKjskAddCardPay.this)) {
			MeTools.showToast(UIKjskAddCardPay.this, getString(R.string.network_not_connected));
		} else {
			MeTools.showDialog(UIKjskAddCardPay.this);
			// As in sendMsg, the dialog is shown before the busy check; a tap while a request runs
			// only waits for that reply to close it.
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> pambundle = new HashMap<String, String>();
							pambundle.put("customerNo", AppContext.getCustomerNo());
							pambundle.put("amount", amount);
							pambundle.put("payerMobNo", phoneNum);
							pambundle.put("certNo", cerNo);
							pambundle.put("payerName", payerName);
							pambundle.put("CVN2", CVN2);
							pambundle.put("bankCardNo", bankCardNo);
							pambundle.put("expireYear", expireYear);
							pambundle.put("expireMonth", expireMonth);
							// 连接外网
							String rev = Caller.doPost1(pambundle, AppContext.getLtLoginKey(),
									"https://v.paydemo.example/customerapp/fastPay/fastPayPlaceOrder");
							KjskSetOderResult bean = LefuTMsgParser.parseKjskSetOderResult(rev);
							UIHelper.sendMsgToHandler(handler, SETORDER_SUCCESS, bean);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MSG_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, SETORDER_FAIL);
						}

					};
				}.start();
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kjsk_sk_third_get_simcode:
			// A new countdown starts only when at least 60 whole seconds have passed since the
			// last one. The division truncates, so after 59.9 s the value is 59 and no restart
			// happens. The control is still disabled, and an order is requested on every tap.
			if (60 <= (System.currentTimeMillis() - this.time) / 1000L) {
				Message msg = new Message();
				msg.what = 99;
				msg.arg1 = 60;
				// Pending ticks are removed before the new one is sent, so two countdown chains
				// never run at once.
				this.handler.removeMessages(99);
				this.handler.sendMessage(msg);
				this.time = System.currentTimeMillis();
				this.getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg_select);
			}
			// The control stays disabled until the countdown handler reaches 0 and re-enables it.
			getShorMsg.setEnabled(false);
			getOrder();
			break;
		case R.id.kjsk_sk_third_btn:
			if (checkMsg()) {
				sendMsg();
			} else
				MeTools.showToast(UIKjskAddCardPay.this, erroMsg);

			break;
		case R.id.main_head_back:
			finish();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Removing the pending countdown ticks stops the handler from updating views after the
		// activity is destroyed.
		handler.removeMessages(99);
		super.onDestroy();
	}
}
