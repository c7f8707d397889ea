/*
 * Completes a card payment in two server calls. getOrder places an order with the payer and card
 * details passed in the intent and keeps the returned outOrderId. sendMsg then pays that order
 * with the SMS verification code the user typed. Both calls run on background threads and post
 * results to one handler, which closes the progress dialog, clears the shared isSending flag and
 * shows or navigates on the outcome. Because isSending is shared, only one of the two requests can
 * be pending at a time. The same handler also drives a 60-second countdown on the get-code link
 * through messages whose what is 99.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.KjfkPayResult;
import com.bramelin.mobile.client.bean.lefut.KjskSetOderResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIKjskAddCardPay extends Activity implements View.OnClickListener {

	private String phoneNum;
	private String cerNo;
	private String amount;
	private String payerName;
	private String bankCardNo;
	private String bankTpe;
	private String CVN2;
	private String expireYear;
	private String expireMonth;
	private String erroMsg = "";
	private String outOrderId;
	private EditText verifyCode;
	private boolean isSending = false;
	private static final int SEND_SUCCESS = 25105;
	private static final int SEND_FAIL = 25106;
	private static final int SETORDER_SUCCESS = 25107;
	private static final int SETORDER_FAIL = 25108;
	private TextView getShorMsg;
	private long time = 0;

	/**
	 * Maps the bank code passed as bankTpe to the drawable name of that bank's logo. initViews
	 * looks that name up in this package's resources.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_sk_third);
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

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.kjsk_sk_third_name)).setText(payerName);
		((TextView) findViewById(R.id.kjsk_sk_third_amount)).setText(amount);
		ImageView iam = (ImageView) findViewById(R.id.kjsk_sk_third_iam);
		int amaId = getResources().getIdentifier(banks.get(bankTpe), "drawable",
				"com.bramelin.mobile");
		iam.setImageResource(amaId);
		((TextView) findViewById(R.id.kjsk_sk_third_cardtype)).setText("信用卡");
		String bank_last = "";
		// Only the last four digits are shown; for example "123456789" gives "6789". A number of
		// four digits or fewer shows nothing.
		if (bankCardNo.length() > 4) {
			bank_last = bankCardNo.substring(bankCardNo.length() - 4,
					bankCardNo.length());
		}
		((TextView) findViewById(R.id.kjsk_sk_third_cardnum))
				.setText(bank_last);
		verifyCode = (EditText) findViewById(R.id.kjsk_sk_third_simcode);
		getShorMsg = (TextView) findViewById(R.id.kjsk_sk_third_get_simcode);
		getShorMsg.setOnClickListener(UIKjskAddCardPay.this);
		findViewById(R.id.kjsk_sk_third_btn).setOnClickListener(this);
	}

	private void sendMsg() {
		if (!Tools.isNetAvail(UIKjskAddCardPay.this)) {
			Tools.showToast(UIKjskAddCardPay.this,
					getString(R.string.network_not_connected));
			return;
		} else {
			Tools.showDialog(UIKjskAddCardPay.this);
		}
		// A tap while any request is pending only shows the dialog and returns. The handler clears
		// isSending when the reply arrives.
		if (isSending) {
			return;
		}
		isSending = true;
		new Thread() {
			public void run() {
				try {
					Map<String, String> parS = new HashMap<String, String>();
					parS.put("customerNo", AppContext.getCustomerNo());
					// outOrderId is set only by a successful order reply, so payment refers to the
					// order from the latest code request that succeeded.
					parS.put("outOrderId", outOrderId);
					parS.put("verifyCode", verifyCode.getText().toString());
					String msg = Caller.doPost1(parS, AppContext
							.getLtLoginKey(), "https://v.payapp.example/customerapp/fastPay/fastPay");
					KjfkPayResult bean = LefuTMsgParser
							.parseKjfkPayResult(msg);
					UIHelper.sendMsgToHandler(handler, SEND_SUCCESS, bean);
				} catch (WSError ews) {	
					UIHelper.sendMsgToHandler(handler,
							A.HANDLE_ERR, ews);					

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, SEND_FAIL);
				}

			}
		}.start();

	}

	/**
	 * Only checks that a code was entered. The failure message is left in erroMsg for onClick to
	 * show.
	 */
	private boolean checkMsg() {
		if (TextUtils.isEmpty(verifyCode.getText().toString())) {
			erroMsg = getString(R.string.err_58);
			return false;
		}
		return true;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_SUCCESS:
				isSending = false;
				Tools.closeDialog();
				KjfkPayResult bean = (KjfkPayResult) msg.obj;
				// On SUCCESS this screen finishes after opening UIKjskSuccess. On FAILED,
				// UIKjskFail gets the server's response and error messages, but this screen stays
				// underneath it. Any other result only shows a toast.
				if ("SUCCESS".equals(bean.handlerResult)) {
					Intent it = new Intent(UIKjskAddCardPay.this,
							UIKjskSuccess.class);
					startActivity(it);
					finish();
				} else if ("FAILED".equals(bean.handlerResult)) {
					Intent it = new Intent(UIKjskAddCardPay.this,
							UIKjskFail.class);
					it.putExtra("errcode", bean.responseMsg);
					it.putExtra("errmsg", bean.errorMsg);
					startActivity(it);
				} else {
					Tools.showToast(UIKjskAddCardPay.this, "付款失败!");
				}

				break;
			case SEND_FAIL:
				isSending = false;
				Tools.closeDialog();
				Tools.showToast(UIKjskAddCardPay.this, "付款失败!!!");
				break;
			case SETORDER_SUCCESS:
				isSending = false;
				Tools.closeDialog();
				KjskSetOderResult result = (KjskSetOderResult) msg.obj;
				// Any handlerResult other than SUCCESS or FAILED is ignored without a toast.
				if ("SUCCESS".equals(result.handlerResult)) {
					outOrderId = result.outOrderId;
					Tools.showToast(UIKjskAddCardPay.this, "发送验证码成功");
				} else if ("FAILED".equals(result.handlerResult)) {
					Tools.showToast(UIKjskAddCardPay.this, result.errorMsg);
				}
				break;
			case SETORDER_FAIL:
				isSending = false;
				Tools.closeDialog();
				Tools.showToast(UIKjskAddCardPay.this, "下单失败");
				break;
			// Countdown tick: each message shows arg1 seconds and, while arg1 is above zero, posts
			// the next tick a second later with arg1 minus one. Starting from 60, the link counts
			// down to 0 over about a minute. It then gets its normal background and text and is
			// enabled again.
			case 99:			
				getShorMsg.setText(msg.arg1 + "秒");
				if (msg.arg1 <= 0) {
					getShorMsg
							.setBackgroundResource(R.drawable.kjsk_code_bg);
					getShorMsg.setText("获取");
					getShorMsg.setEnabled(true);
				} else {
					Message it = new Message();
					it.arg1 = msg.arg1 - 1;
					msg.arg2 = 0;
					it.what = 99;
					handler.sendMessageDelayed(it, 1000);
				}
				break;
			case A.HANDLE_ERR:
				isSending = false;
				Tools.closeDialog();
				WSError ews = (WSError) msg.obj;
				// Codes 1080 and 1090 go to UIHelper.commErrProcess. Other errors are first
				// offered to Tools.showCommonErr, and their message is toasted only if that
				// returns false.
				if (ews.getErrCode() == 1080) {					
					UIHelper.commErrProcess(UIKjskAddCardPay.this,
							ews);
				} else if (ews.getErrCode() == 1090) {					
					UIHelper.commErrProcess(UIKjskAddCardPay.this,
							ews);
				} else if (!Tools.showCommonErr(UIKjskAddCardPay.this, ews)) {
					Tools.showToast(UIKjskAddCardPay.this,
							ews.getMessage());
				}
				break;
			default:
				break;
			}
		}
	};

	private void getOrder() {
		if (!Tools.isNetAvail(UIKjskAddCardPay.this)) {
			Tools.showToast(UIKjskAddCardPay.this,
					getString(R.string.network_not_connected));
			return;
		} else {
			Tools.showDialog(UIKjskAddCardPay.this);
		}
		if (!isSending) {
			isSending = true;
		} else {
			return;
		}
		new Thread() {
			public void run() {
				try {
					Map<String, String> parS = new HashMap<String, String>();
					parS.put("customerNo", AppContext.getCustomerNo());
					parS.put("amount", amount);
					parS.put("payerMobNo", phoneNum);
					parS.put("certNo", cerNo);
					parS.put("payerName", payerName);
					parS.put("CVN2", CVN2);
					parS.put("bankCardNo", bankCardNo);
					parS.put("expireYear", expireYear);
					parS.put("expireMonth", expireMonth);
					String msg = Caller.doPost1(parS, AppContext
							.getLtLoginKey(), "https://v.payapp.example/customerapp/fastPay/fastPayPlaceOrder");
					KjskSetOderResult result = LefuTMsgParser
							.parseKjskSetOderResult(msg);
					UIHelper.sendMsgToHandler(handler, SETORDER_SUCCESS, result);
				} catch (WSError ews) {
					UIHelper.sendMsgToHandler(handler,
							A.HANDLE_ERR, ews);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, SETORDER_FAIL);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_sk_third_get_simcode:
			// time is 0 until the first tap, so the first difference is the whole current epoch
			// time and passes the 60-second check. After that, a new countdown starts only once 60
			// whole seconds have passed since the last one. removeMessages drops any pending tick,
			// so two countdowns never run at once.
			long co = System.currentTimeMillis() - time;
			if (60L <= co/1000) {
				Message msg = new Message();
				msg.what = 99;
				msg.arg1 = 60;
				handler.removeMessages(99);
				handler.sendMessage(msg);
				time = System.currentTimeMillis();
				getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg_select);
			}
			// The link is disabled on every tap and re-enabled only when the countdown reaches
			// zero. An order is requested on every tap.
			getShorMsg.setEnabled(false);
			getOrder();
			break;
		case R.id.kjsk_sk_third_btn:
			if (checkMsg()) {
				sendMsg();
			} else {
				Tools.showToast(UIKjskAddCardPay.this, erroMsg);
			}
			break;
		default:
			break;

		}
	}

	@Override
	protected void onDestroy() {
		// Removes the pending countdown tick, so the chain of delayed messages ends with the
		// activity instead of updating its views afterwards.
		handler.removeMessages(99);
		super.onDestroy();
	}
}
