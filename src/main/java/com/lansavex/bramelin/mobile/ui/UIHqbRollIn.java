/*
 * Lets the user move an amount into a fund product and can offer to switch on automatic roll-in.
 * The amount is checked against the total passed in the launching Intent, then posted to the buy
 * endpoint on a worker thread. The handler receives the outcome: code 839 carries the buy result
 * and opens the success or fail screen, code 1056 carries the auto-roll-in result, and
 * MeA.HANDLE_ERR carries a WSError. Both request paths share isSending and the progress dialog,
 * and every handler message clears both.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.lefu.mobile.parentActivity.ParentActivity;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.HqbAtRollinResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollInResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * Description:转入
 * 
 */

public class UIHqbRollIn extends ParentActivity<ParentActivity> implements View.OnClickListener {
	private WebView webView;

	private TextView talAmount;// 总额

	private EditText rollInAmount;// 转入输入金额

	private String sum = null;// 总额显示
	/**
	 * Raw totalAmount extra, kept apart from the display string so checSend can parse it as a
	 * double and use it as the upper bound for the input.
	 */
	private String sums;// 总额金额 yuan
	/**
	 * Last input that matched the watcher pattern. A rejected edit restores it, so it starts
	 * empty: a rejected first keystroke clears the field.
	 */
	private String amount = "";

	/**
	 * Set on the UI thread before a worker starts and cleared only by the handler, so a second tap
	 * does not start a second request while one is in flight.
	 */
	private boolean isSending = false;
	
	private String earningsTime;// 上年化收益率发布日
	private String autoStatus;// 自动转入状态
	
	private Dialog dialog;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread and may touch views and start activities.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			MeTools.closeDialog();
			switch (msg.what) {
			// "SUCCESS" opens the success screen with earningsTime, "ERROR" opens the fail screen
			// with the server's reason, and any other value opens it with no reason extra. This
			// activity finishes in every branch.
			case 839:
				HqbRollInResult result = (HqbRollInResult) msg.obj;

				if ("SUCCESS".equals(result.result)) {

					rollInAmount.setText("");

					Intent intent = new Intent(UIHqbRollIn.this,
							UIHqbRollInSuccess.class);
					intent.putExtra("earningsTime", earningsTime);
					startActivity(intent);
					finish();
				} else if ("ERROR".equals(result.result)) {

					MeA.i(UIHqbRollIn.this.getResources().getString(
							R.string.hqb_roll_in_fail));

					Intent intent = new Intent(UIHqbRollIn.this,
							UIHqbRollInFail.class);

					intent.putExtra("reason", result.reason);

					startActivity(intent);

					finish();
				} else {

					Intent intent = new Intent(UIHqbRollIn.this,
							UIHqbRollInFail.class);

					startActivity(intent);

					finish();
				}

				break;

			// Both worker threads report failures here. Exceptions that are not WSError arrive
			// wrapped as WSError(FINAL_ERR).
			case MeA.HANDLE_ERR:
				// Code 840 goes to the shared error process and 1113 to parseStade. Any other code
				// goes to showCommonErr, and only when that returns false is the raw message shown
				// as a toast.
				WSError err = (WSError) msg.obj;
				if (err.getErrCode() == 840) {
					UIHelper.commErrProcess(UIHqbRollIn.this, err);
				} else if(err.getErrCode() == 1113){
					parseStade(UIHqbRollIn.this);
				} else {
					if (!MeTools.showCommonErr(UIHqbRollIn.this, err)) {
						MeTools.showToast(UIHqbRollIn.this, err.getMessage());
					}
				}
				break;

				//设置自动转入
			case 1056:
				// On success the app-wide flag is cleared, so openDialog will not offer auto
				// roll-in again.
				HqbAtRollinResult results = (HqbAtRollinResult) msg.obj;
				
				if (results.result.equals("SUCCESS"))
				{
					AppContext.setNeedShowAutoRollinDialog(UIHqbRollIn.this, false);
					MeTools.showToast(UIHqbRollIn.this, getString(R.string.hqb_at_open_success));
				}else {
					MeTools.showToast(UIHqbRollIn.this, getString(R.string.hqb_at_open_fail));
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

		this.setContentView(R.layout.me_hqb_roll_in);
		
		Intent intent = getIntent();
		// Both extras are read before initViews and openDialog, which use them.
		earningsTime = intent.getStringExtra("earningsTime");
		autoStatus = intent.getStringExtra("autoStatus");
		
		initViews();
		
		/**
		 * 弹出自动转入窗口
		 */
		openDialog();
	}

	public void initViews() {

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_text_deposit);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		findViewById(R.id.main_head_back).setOnClickListener(this);

		((TextView)findViewById(R.id.hqb_rollin_profit)).setText(earningsTime);//年化收益率

		// The same extra fills both fields; only sum gets the currency suffix for display.
		sums = getIntent().getStringExtra("totalAmount");
		sum = getIntent().getStringExtra("totalAmount");
		sum = sum + getString(R.string.rmb);

		talAmount = (TextView) findViewById(R.id.hqb_rollin_sum_01);
		talAmount.setText(sum);

		// 金额输入框
		rollInAmount = (EditText) findViewById(R.id.hqb_rollin_amount);
		rollInAmount.addTextChangedListener(new AmountTextWatcher(
				rollInAmount));
		findViewById(R.id.hqb_rollin_btn).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.hqb_rollin_web);
		webView.loadUrl(ServerAddress.url("http://app.merchant.example/customerapp/assets/lixibao_buy_state.html"));

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.main_head_back:

			finish();

			break;

		case R.id.hqb_rollin_btn:// 转入按钮

			checSend();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its toast and stops: empty field,
	 * zero value, more than the total, no network. Example with total "100.00": "100.5" parses to
	 * 100.5 > 100.0 and is refused; "0." parses to 0.0 and gets the zero message. The watcher's
	 * pattern keeps non-numeric text out of the field, so the parse here sees only digit strings.
	 */
	private void checSend() {
		// 验证输入金额是有效
		// 如果为空提示金额不能为空，请重新输入！

		if (TextUtils.isEmpty(rollInAmount.getText().toString())) {
			MeTools.showToast(this, getString(R.string.hqb_text_hintin_tips));
		}

		else {
			// 考虑到0.00情况
			double input = Double.parseDouble(rollInAmount.getText().toString());
			if (0 == input) {
				MeTools.showToast(this, getString(R.string.hqb_money_text1));
			} else {
			
			// 总额度sums跟转入金额和比较
			Double total = Double.parseDouble(sums);

			if (input > total) {
				MeTools.showToast(this, getString(R.string.hqb_money_text2));
			} else {

				// 检查是否有网络
				if (!MeTools.isNetAvail(this)) {

					MeTools.showToast(UIHqbRollIn.this,
							getString(R.string.no_net_conn));

				} else {

					// Set before the isSending check, so it is set even when no new request
					// starts.
					AppContext.isNeedLoad = true;

					if (!isSending) {
						isSending = true;
						MeTools.showDialog(UIHqbRollIn.this);
						// Read on the UI thread before the worker starts, so the worker never
						// touches the view.
						final String buyAmount = rollInAmount.getText().toString().trim();
						new Thread() {

							@Override
							public void run() {
								try {
									// The buy request carries the customer number, the configured
									// product code and the trimmed amount, and is signed with the
									// login key.
									Map<String, String> params = new HashMap<String, String>();
									params.put("customerNo",
											AppContext.getCustomerNo());
									params.put("productCode",
											AppConfig.productCode);
									params.put("buyAmount", buyAmount);
									String rev = Caller.doPost1(params,
											AppContext.getLtLoginKey(),
											"https://app.merchant.example/customerapp/fund/tobuy");
									HqbRollInResult result = LefuTMsgParser
											.parseHQBRollInData(rev);
									UIHelper.sendMsgToHandler(
											handler,
											839,
											result);

								} catch (WSError e) {
									UIHelper.sendMsgToHandler(
											handler,
											MeA.HANDLE_ERR,
											e);
								} catch (Exception e) {
									MeA.e("final err,", e);
									UIHelper.sendMsgToHandler(
											handler,
											MeA.HANDLE_ERR,
											new WSError(MeA.FINAL_ERR));
								}
							}

						}.start();
					}
				}
			}
			}
		}

	}

	// 输入框里数次输入错误监听器，用于检查是否是0并且小数点不超过2
	private class AmountTextWatcher implements TextWatcher {

		/**
		 * Matches one or more digits, optionally followed by a lone dot or a dot with one or two
		 * digits. "12", "12." and "12.34" pass; "12.345", ".5" and "1a" fail.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		private Pattern pat = Pattern.compile(regEx);
		private EditText et;

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start,
				int before, int count) {

			// An accepted text is saved as amount; a rejected one is replaced by amount with the
			// cursor at its end. That setText fires this method again with the accepted text,
			// which matches. Example: "12.34" followed by a typed "5" gives "12.345", which fails,
			// so the field goes back to "12.34". An empty field is skipped and does not reset
			// amount, so a rejected edit after clearing brings back the value from before the
			// clear.
			if (!TextUtils.isEmpty(charSequence)) {

				if (pat.matcher(charSequence.toString()).find()) {
					amount = charSequence.toString();
				} else {
					if ("0.00".equals(charSequence.toString())) {
						et.setText("0.0");
						et.setSelection(3);
					} else {
						et.setText(amount);
						et.setSelection(amount.length());
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	/**
	 * Runs on every resume, including the first start, so the field always opens empty. The
	 * watcher ignores the empty text.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 清空输入框时进入当前页面
		rollInAmount.setText("");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK)

			finish();

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 自动转入
	 */
	class Mydialog extends Dialog implements View.OnClickListener{

		public Mydialog(Context context) {
			super(context);

		}

		public Mydialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.me_hqb_check_dialog);
			findViewById(R.id.hqb_open_tv_1).setOnClickListener(this);
			findViewById(R.id.hqb_open_tv_2).setOnClickListener(this);
			findViewById(R.id.hqb_open_tv_3).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The first option turns automatic roll-in on and closes the dialog, the second only
			// closes it, and the third clears the app flag so the offer is not shown again.
			switch (v.getId()) {
			case R.id.hqb_open_tv_1:
				//开启自动转入功能的接口
				setopenstates();
				// Closes this dialog through the activity's dialog field, which openDialog set to
				// this instance.
				dialog.dismiss();
				break;
			case R.id.hqb_open_tv_2:
				dialog.dismiss();
				break;
			case R.id.hqb_open_tv_3:
				AppContext.setNeedShowAutoRollinDialog(UIHqbRollIn.this, false);
				dialog.dismiss();
				break;

			default:
				break;
			}
			
		}

		
	}
	
	/**
	 * 
	 * 判断是不是提示弹出框
	 */
	private void openDialog(){
		// The offer appears only when the app flag is set and autoStatus is exactly "OFF"; a null
		// or any other value shows nothing.
		if (AppContext.getNeedShowAutoRollinDialog()) {

			//文字显示判断
			if (!TextUtils.isEmpty(autoStatus) && autoStatus.equals("OFF")) {					
				
				dialog = new Mydialog(this, R.style.MyDialogs);
				dialog.show();			
			}
			
		}
	}
	
	/**
	 * 开启自动转入
	 */
	private void setopenstates() {
		// Without a network it shows a toast and closes the dialog. While another request is in
		// flight it does nothing. Otherwise it posts autoStatus "ON", and the handler handles the
		// result under code 1056.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			dialog.dismiss();

		} else {
			if (!isSending) {
				AppContext.isNeedLoad = true;
				MeTools.showDialog(this);
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("autoStatus", "ON");
							String rev = Caller.doPost1(params,
									AppContext.getLtLoginKey(),
									"https://app.merchant.example/customerapp/fund/setautobuy");
							HqbAtRollinResult result = LefuTMsgParser.praseHqbAtRollinResult(rev);
							UIHelper.sendMsgToHandler(
									handler,
									1056,
									result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(
									handler,
									MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR,
									new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}
}
