/*
 * Takes an amount and a mobile number, checks them, and asks the service which bank cards are
 * bound to that phone. AmountTextWatcher filters the amount field as the user types: it keeps the
 * last valid text in newamount and puts it back when an edit breaks the pattern. sendMsg runs the
 * request on a worker thread and reports through handler. The handler opens UIKjskHaveCard when
 * cards are returned and otherwise opens UIkjakAddBankCard in "NoCard" mode.
 */
package com.lansavex.bramelin.mobile.ui;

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
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *@Description:   快捷收款界面
 */
public class UIkjskSK extends Activity implements View.OnClickListener{

	private static final int SEND_SUCCESS = 25089;
	
	private static final int SEND_FAIL = 25090;
	
	private EditText amount ,cellPhone;
	//手机号
	
	private boolean isSending = false;
	
	/**
	 * Last amount text that matched regEx. AmountTextWatcher writes it and uses it to restore the
	 * field.
	 */
	private String newamount = "";
	private String sendErroMsg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_sk);
		initViews();
	}

	private void initViews(){
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		amount = (EditText) findViewById(R.id.kjsk_sk_amount);
		//输入过滤，只允许输入正确的金额
		amount.addTextChangedListener(new AmountTextWatcher(amount));
		
		cellPhone = (EditText) findViewById(R.id.kjsk_sk_cellphones);
		findViewById(R.id.kjsk_sk_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.kjsk_sk_ok:
			if (!MeTools.isNetAvail(UIkjskSK.this)) {
				MeTools.showToast(UIkjskSK.this,
						getString(R.string.network_not_connected));
			}else {
				if (checkSendMsg()) {
					// checkSendMsg catches empty fields first. Only then is the number tested with
					// isMobileNO, which has its own message.
					if(isMobileNO(cellPhone.getText().toString())){
						sendMsg();
					}else {
						MeTools.showToast(UIkjskSK.this, getString(R.string.kjsk_check_cellphone_type));
					}
				}else {
					MeTools.showToast(UIkjskSK.this, sendErroMsg);
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
		// Accepts 11 digits starting with 1, with the second character from the class [345789],
		// e.g. "13800000000".
		String telRegex = "^[1][345789][0-9]{9}$";
		Pattern pattern = Pattern.compile(telRegex); 
		Matcher matcher = pattern.matcher(mobiles); 
		// matches() needs the whole string to fit, so a valid number followed by a space fails.
		return matcher.matches(); 
	}
	/**
	 * @Description : 检查金额和手机号是否为空，不通过时设置 sendErroMsg
	 * @return
	 */
	private boolean checkSendMsg(){
		boolean isValid = false;
		if(TextUtils.isEmpty(amount.getText().toString())){
			sendErroMsg = getString(R.string.kjsk_check_amount);
		}else if (TextUtils.isEmpty(cellPhone.getText().toString())) {
			sendErroMsg = getString(R.string.kjsk_check_cellphone);
		}else {
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * @Description : 按手机号查询已绑定的银行卡
	 */
	private void sendMsg(){
		if(!MeTools.isNetAvail(UIkjskSK.this)){
			MeTools.showToast(UIkjskSK.this, getString(R.string.network_not_connected));
		}else {
			MeTools.showDialog(UIkjskSK.this);
			if(!isSending){
				isSending = true;
				
					new Thread(){
						@Override
						public void run() {
							try {
								// Posts the customer number and phone. A parsed list goes to
								// SEND_SUCCESS, a WSError to HANDLE_ERR, and any other exception
								// to SEND_FAIL.
								Map<String, String> params = new HashMap<String, String>();
								params.put("customerNo",AppContext.getCustomerNo());
								params.put("phone",cellPhone.getText().toString());
								String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),"https://merchant.example/customerapp/fastPay/queryCardByPhone");
								String jsolist = LefuTMsgParser.parseKjfkBankCardListResult(rev);
								UIHelper.sendMsgToHandler(handler,SEND_SUCCESS,jsolist);
							} catch (WSError e) {
								UIHelper.sendMsgToHandler(handler,
										MeA.HANDLE_ERR, e);
							}catch (Exception e){
								UIHelper.sendMsgToHandler(handler,SEND_FAIL);
							}
						}
					}.start();
			}
		}
	}
	
	//放数字的正则表达式
	private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
	
	//数字输入限制
	private class AmountTextWatcher implements TextWatcher{
		private EditText et;
		String amouts = "";
		private Pattern pat;

		public AmountTextWatcher(EditText et){
    		pat = Pattern.compile(regEx);
    		this.et = et;
    	}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before,
				int count) {
			// Empty text clears newamount, so after the field is cleared an invalid key leaves it
			// empty.
			if(!TextUtils.isEmpty(charSequence)){
				// The pattern is anchored at both ends, so find() accepts only whole-text matches:
				// "12", "12." and "12.3" pass, while "12.345" and ".5" fail.
				Matcher matcher = pat.matcher(charSequence.toString());
			
				if(matcher.find()){
					//如正确输入的内容，则记录到临时变量
					newamount = charSequence.toString();
				}
				else{
					// Putting newamount back fires this watcher again with the restored text,
					// which either matches or is empty, so the loop ends. For example, typing a
					// third decimal on "12.34" restores "12.34" with the cursor at the end.
					et.setText(newamount);
					//设置焦点到最后一位
					et.setSelection(newamount.length());			
				}
			}else{
				newamount = "";
			}
		}
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error code 1078 is passed to UIHelper.commErrProcess. Other codes try
				// MeTools.showCommonErr and fall back to a toast of the error message.
				if(err.getErrCode() == 1078){
					UIHelper.commErrProcess(UIkjskSK.this, err);
				}else {
					if (!MeTools.showCommonErr(UIkjskSK.this, err)) {
						MeTools.showToast(UIkjskSK.this, err.getMessage());
					}
				}
				
				break;
			case SEND_SUCCESS:
				String rev = (String)msg.obj;
				// An empty result sends the user to card entry in "NoCard" mode, where name and ID
				// are typed. Otherwise the card list text is passed on to UIKjskHaveCard.
				if(!TextUtils.isEmpty(rev)){
					Intent intent = new Intent(UIkjskSK.this,UIKjskHaveCard.class);
					intent.putExtra("bankcardjso", rev);
					intent.putExtra("phoneNum", cellPhone.getText().toString());
					intent.putExtra("amount", amount.getText().toString());
					startActivity(intent);
				}else {
					Intent intent = new Intent(UIkjskSK.this,UIkjakAddBankCard.class);
					intent.putExtra("phoneNum", cellPhone.getText().toString());
					intent.putExtra("amount", amount.getText().toString());
					intent.putExtra("flog", "NoCard");
					startActivity(intent);
				}
				
				break;
			case SEND_FAIL:
				MeTools.showToast(UIkjskSK.this, getString(R.string.kjsk_check_bank_err));
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Clearing the field means a query still running when the screen closes hands null to
		// UIHelper.sendMsgToHandler instead of this handler.
		handler = null;
		super.onDestroy();
	}
}
