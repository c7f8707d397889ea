/*
 * Sells part of a holding. The screen shows the sellable total passed in the launching Intent and
 * filters typed input to at most two decimals. On a tap it checks the amount against that total
 * and posts the sell request on a worker thread. The result comes back through a main-thread
 * Handler, which closes the progress dialog and opens the success or failure screen, forwarding
 * accountTime or the failure reason as extras. The isSending flag is shared by the click path and
 * the handler, so only one request is in flight at a time.
 */
package com.bramelin.mobile.ui;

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

import com.dornenex.mobile.parentActivity.ParentActivity;
import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIHqbRollOut extends ParentActivity<ParentActivity> implements View.OnClickListener{
	
	private WebView webView;

	private EditText rollOutAmount;   //卖出金额

	/**
	 * Holds the "totalAmount" extra as received. It feeds both the label and the upper limit in
	 * checSend, which parses it with Double.parseDouble.
	 */
	private String sums = "";
	
	/**
	 * The last input that matched the amount pattern; AmountTextWatcher restores it when an edit
	 * fails to match. It starts empty, so a bad first keystroke such as "." clears the field.
	 */
	private String amount = "";
	
	/**
	 * Read once from the launching Intent and forwarded unchanged to UIHqbRollOutSuccess.
	 */
	private String accountTime;   //到帐时间
	
	private String failreason;  //失败原因

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_rollout);
		initViews();
	}

	public  void initViews(){
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.hqb_text_rollout);
		((TextView)findViewById(R.id.main_head_title)).setTextColor(getResources().getColor(R.color.swip_card_acc));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		sums = getIntent().getStringExtra("totalAmount");
		accountTime = getIntent().getStringExtra("accountTime");     //到帐时间
		String sum = sums+getString(R.string.rmb);
		((TextView)findViewById(R.id.hqb_rollout_sum_01)).setText(sum);
		rollOutAmount = (EditText) findViewById(R.id.hqb_rollout_amount);
		// The watcher gets the EditText itself so it can rewrite the text it is watching.
		rollOutAmount.addTextChangedListener(new AmountTextWatcher(rollOutAmount));
		findViewById(R.id.hqb_rollout_btn).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.hqb_rollout_web);
		webView.loadUrl(ServerAddress.url("https://v.payapp.example/customerapp/assets/lixibao_sell_state.html"));
	}
	
	/**
	 * Set before the worker thread starts and cleared by the handler on every message, so taps
	 * while a request is outstanding do nothing.
	 */
	private boolean isSending= false;
	
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.hqb_rollout_btn:
			checSend();
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks run in order: empty input, zero, above the total, no network; each failure shows a
	 * toast and sends nothing. Only a strictly greater amount is refused, e.g. total "100.00"
	 * rejects 100.01 but accepts 100.
	 */
	private void checSend(){
		if(TextUtils.isEmpty(rollOutAmount.getText().toString())){
			Tools.showToast(this, getString(R.string.hqb_text_hintin_tips));
		}else{
			// The watcher allows a trailing dot, and Double.parseDouble accepts it: "12." parses
			// to 12.0.
			double input = Double.parseDouble(rollOutAmount.getText().toString());   //输入卖出金额
			if(0 == input){
				Tools.showToast(this, getString(R.string.hqb_money_text1));
			}else{
				Double total = Double.parseDouble(sums);   //可赎回金额
				if(input > total){
					Tools.showToast(this, getString(R.string.hqb_money_text2));
				}else{
					if(!Tools.isNetAvail(this)) {
						Tools.showToast(this, getString(R.string.no_net_conn));
						return ;
					}else{
					
					// Raised before the isSending check, so it is set by every tap that passes
					// validation, even while a request is running.
					AppContext.isNeedLoad = true;
					if (!isSending) {
						isSending = true;
						Tools.showDialog(this);
						// Read on the main thread and kept final for the worker. The trimmed text
						// is sent as typed, e.g. "12.5", not the parsed double.
						final String sellAmount = rollOutAmount.getText().toString().trim();
						new Thread() {
							public void run() {
								try {
									Map<String, String> params = new HashMap<String, String>();
									params.put("customerNo",
											AppContext.getCustomerNo());
									params.put("productCode",
											AppConfig.productCode);
									params.put("sellAmount", sellAmount);
									// Runs on a worker thread. Every outcome reaches the handler
									// so the dialog closes; unexpected exceptions arrive as error
									// FINAL_ERR.
									String rev = Caller
											.doPost1(
													params,
													AppContext
															.getLtLoginKey(),
													"https://v.payapp.example/customerapp/fund/tosell");
									// Reaching this message only means the call and the parse
									// succeeded; whether the sale went through is decided in the
									// handler from result.result.
									HqbRollOutResult result = LefuTMsgParser.parseHQBRollOutData(rev);
									UIHelper.sendMsgToHandler(handler,A.HQB_ROLL_OUT_SUCCESS,result);

								} catch (WSError e) {
									UIHelper.sendMsgToHandler(handler,A.HANDLE_ERR, e);
								} catch (Exception e) {
									LefuLogger.e("final err,", e);
									UIHelper.sendMsgToHandler(handler,A.HANDLE_ERR, new WSError(
											A.FINAL_ERR));
								}
							}
						}.start();
					} 
					}
				
				}
		}
	}
}
	
	/**
	 * Runs on the main thread. HQB_ROLL_OUT_SUCCESS carries the parsed result, HANDLE_ERR a WSError.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared before any branch, so an error also leaves the button usable again.
			isSending = false;
			Tools.closeDialog();
			switch (msg.what) {
			case A.HQB_ROLL_OUT_SUCCESS:
				HqbRollOutResult result = (HqbRollOutResult) msg.obj;
				// There are three outcomes: "SUCCESS" opens the success screen with accountTime,
				// "ERROR" opens the fail screen with the server's reason, and anything else opens
				// the fail screen with no reason. Each one finishes this activity.
				if("SUCCESS".equals(result.result)){
					//卖出成功，跳到卖出成功页面
					Intent intent = new Intent(UIHqbRollOut.this, UIHqbRollOutSuccess.class);    
					intent.putExtra("accountTime", accountTime);
			        startActivity(intent);  
			        finish();
				}else if("ERROR".equals(result.result)){
					failreason = result.reason;    //该失败原因在接口中回调
					//卖出失败，跳到系统提示失败页面
					Intent intent = new Intent(UIHqbRollOut.this,UIHqbRollOutFail.class);
					intent.putExtra("reason", failreason);
				    startActivity(intent);
				    finish();
				}else{
					// No "reason" extra is added here, so UIHqbRollOutFail reads null for it.
					Intent intent = new Intent(UIHqbRollOut.this,UIHqbRollOutFail.class);
				    startActivity(intent);
				    finish();
				}
				break;
			case A.HANDLE_ERR: 
				WSError err = (WSError) msg.obj;
				// Codes 840 and 1113 go to dedicated handlers. Any other error goes to
				// Tools.showCommonErr and falls back to a toast of the error message when that
				// returns false.
				if(err.getErrCode() == 840){
						UIHelper.commErrProcess(UIHqbRollOut.this, err);
				}else if(err.getErrCode() == 1113){
					parseStade(UIHqbRollOut.this);
				}else{
				if (!Tools.showCommonErr(UIHqbRollOut.this, (WSError) msg.obj)) {
					Tools.showToast(UIHqbRollOut.this, err.getMessage());
				  }
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back calls finish() and still passes the event on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();

		}

		return super.onKeyDown(keyCode, event);

	}
	
	/**
	 * Rejects an edit by putting back the last accepted text instead of blocking the keystroke.
	 */
	private class AmountTextWatcher implements TextWatcher{
		/**
		 * Digits, then optionally a dot alone or a dot with one or two digits: "12", "12.", "12.3"
		 * and "12.34" pass, while "12.345", ".5" and "1.2.3" fail.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";   //小数点后只能输入2位小数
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
		public void onTextChanged(CharSequence charSequence, int start,      //输入金额检查
				int before, int count) {
			if (!TextUtils.isEmpty(charSequence)) {
				Matcher matcher = pat.matcher(charSequence.toString());
				if (matcher.find()) {
					amount = charSequence.toString(); 
				} else if("0.00".equals(charSequence.toString())){
					et.setText("0.0");
					et.setSelection(3);
				}else {
					// Setting the text fires onTextChanged again. The restored value matches or is
					// empty, so this repeats only once. Example: amount "12.34", typing "5" gives
					// "12.345", which is reset to "12.34" with the cursor at 5.
					et.setText(amount);
					et.setSelection(amount.length());
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}
}
