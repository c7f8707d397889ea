/*
 * Collects bank card details for a quick collection and forwards them to UIKjskAddCardPay, along
 * with the amount and phone number from the starting intent. The "flog" extra chooses the layout:
 * "AddNewCard" shows the payer name and ID passed in, and "NoCard" lets the user type them. When
 * the card number field loses focus, chekBankCard posts the number on a background thread. The
 * handler then stores the returned bank code in bankTpe and shows the bank name. Submission is
 * accepted only when every field is filled and bankTpe is set, so a successful card check must
 * come before the pay screen opens.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.KJCardVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 *@Description:   银行卡信息添加界面
 */
public class UIkjakAddBankCard extends Activity implements View.OnClickListener{
	
	/**
	 * What codes are sent to the handler below. CHEKBANK_SUCCESS, CHEKBANK_FAIL and
	 * ADDCARD_SUCCESS have their own case there; CHEKBANK_FAIL clears bankTpe and shows a toast.
	 */
	private static final int CHEKBANK_SUCCESS = 25106;
	
	private static final int CHEKBANK_FAIL = 25107;
	
	private static final int ADDCARD_SUCCESS = 25104;
	
	private static final int ADDCARD_FAIL = 25105;
	
	private static final int GETBANK_TYPE_SUCCESS = 25096;
	
	private static final int GETBANK_TYPE_FAIL = 25097;
	
	/**
	 * Bank code from the last successful card check. Every failure path sets it back to null, so
	 * checkSendMsgHaveCard rejects the form until the card checks out again.
	 */
	private String bankTpe;//银行卡类型
	private String bankSpecies;
	private String usernametextview;
	private String uidTtextview;
	private String amount;
	/**
	 * Read once from the intent. Only "AddNewCard" and "NoCard" change what is shown and checked;
	 * any other value leaves username and uid null and makes the add button do nothing.
	 */
	private String flog;
	private String phoneNum;
	
	//新用户没有卡的信息
	private EditText username,uid,bankcode,cardYear;
	
	private EditText cardMonth;//信用卡有效月份
	private EditText CVN2;//信用卡验证码
	private String checkErroMsg = "";
	/**
	 * Set before the card-check thread starts and cleared at the top of every handler message, so
	 * a focus loss during a running check starts no second request.
	 */
	private boolean isSending = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_add_card);
		flog = getIntent().getStringExtra("flog");
		phoneNum = getIntent().getStringExtra("phoneNum");
		usernametextview = getIntent().getStringExtra("payerName");
		uidTtextview = getIntent().getStringExtra("cerNo");
		amount = getIntent().getStringExtra("amount");
		initViews();
	}
	
	private void initViews(){
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		((TextView)findViewById(R.id.kjsk_add_card_phonenum)).setText(phoneNum);
		
		findViewById(R.id.kjsk_addcard_btn).setOnClickListener(this);
		
		bankcode = (EditText) findViewById(R.id.kjsk_sk_bank_num);
		bankcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs only when focus leaves the card field. The number must pass
				// MeTools.checkCreditCard and be longer than 12 characters, so a 12-digit entry is
				// rejected here while a 16-digit one is sent for checking; a rejection also clears
				// bankTpe.
				if (!v.hasFocus()) {
					if (MeTools.checkCreditCard(bankcode.getText().toString()) && bankcode.getText().toString().length() > 12) {
						chekBankCard();
					}else {
						bankTpe = null;
						MeTools.showToast(UIkjakAddBankCard.this, getString(R.string.kjsk_chek_xyk));
					}
				}
			}
		});
		
		// In "AddNewCard" mode the editable name and ID fields are hidden and replaced by text
		// views filled from the intent, so username and uid stay null and must not be read on this
		// path.
		if("AddNewCard".equals(flog)){
			findViewById(R.id.kjsk_sk_name).setVisibility(View.GONE);
			findViewById(R.id.kjsk_add_card_username).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.kjsk_add_card_username)).setText(usernametextview);
			
			findViewById(R.id.kjsk_addnewcard_uid).setVisibility(View.GONE);
			findViewById(R.id.kjsk_addnewcard_uid_t).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.kjsk_addnewcard_uid_t)).setText(uidTtextview);
		}else if("NoCard".equals(flog)){
			username = (EditText) findViewById(R.id.kjsk_sk_name);
			uid = (EditText) findViewById(R.id.kjsk_addnewcard_uid);
		}
		cardYear = (EditText) findViewById(R.id.kjsk_sk_card_year);
		cardMonth = (EditText) findViewById(R.id.kjsk_sk_card_mounth);
		CVN2 = (EditText) findViewById(R.id.kjsk_sk_card_uid_num);
		findViewById(R.id.kjsk_addcard_btn).setOnClickListener(this);
	}
	
	/**
	 * @Description : 检查输入项是否为空，不通过时设置 checkErroMsg
	 * @return
	 */
	private boolean checkSendMsgHaveCard(){
		// Both branches test the fields in display order and stop at the first failure, so each
		// call sets one message. The bankTpe test comes last, after all text fields are filled.
		// For a flog outside the two known values, no test runs and the method returns true.
		boolean isValid = false;
		if("AddNewCard".equals(flog)){
			if(TextUtils.isEmpty(bankcode.getText().toString())){
				checkErroMsg = "银行卡号不能为空";
				return isValid;
			}
			else if(TextUtils.isEmpty(cardMonth.getText().toString())){
				checkErroMsg = "卡有效期月份不能为空";
				return isValid;
			}
			else if (TextUtils.isEmpty(cardYear.getText().toString())) {
				checkErroMsg = "卡有效期年份不能为空";
				return isValid;
			}
			else if (TextUtils.isEmpty(CVN2.getText().toString())) {
				checkErroMsg = "卡验证码不能为空";
				return isValid;
			}
			else if (TextUtils.isEmpty(bankTpe)) {
				checkErroMsg = "银行卡卡号有误";
				return isValid;
			}
			
		}else if("NoCard".equals(flog)){
			if(TextUtils.isEmpty(username.getText().toString())){
				checkErroMsg = "用户名不能为空";
				return isValid;
			}else if(TextUtils.isEmpty(uid.getText().toString())){
				checkErroMsg = "身份证号不能为空";
				return isValid;
			}else if(TextUtils.isEmpty(bankcode.getText().toString())){
				checkErroMsg = "银行卡号不能为空";
				return isValid;
			}
			else if(TextUtils.isEmpty(cardMonth.getText().toString())){
				checkErroMsg = "卡有效期月份不能为空";
				return isValid;
			}
			else if (TextUtils.isEmpty(cardYear.getText().toString())) {
				checkErroMsg = "卡有效期年份不能为空";
				return isValid;
			}
			else if (TextUtils.isEmpty(CVN2.getText().toString())) {
				checkErroMsg = "卡验证码不能为空";
				return isValid;
			}
			else if (TextUtils.isEmpty(bankTpe)) {
				checkErroMsg = "银行卡卡号有误";
				return isValid;
			}
		}
		isValid = true;
		return isValid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.kjsk_addcard_btn:
			if (checkSendMsgHaveCard()) {
				if("AddNewCard".equals(flog)){
					Intent intent = new Intent(UIkjakAddBankCard.this,UIKjskAddCardPay.class);
					intent.putExtra("amount", amount);
					// Name and ID come from the intent here because their input fields were hidden
					// for this flog.
					intent.putExtra("payerName", usernametextview);
					intent.putExtra("cerNo", uidTtextview);
					intent.putExtra("phoneNum", phoneNum);
		
					intent.putExtra("bankCardNo", bankcode.getText().toString());
					// The year field holds two digits and is widened by prefixing "20", so "27" is
					// sent as "2027"; the month is sent as typed.
					intent.putExtra("expireYear", "20"+cardYear.getText().toString());
					intent.putExtra("expireMonth", cardMonth.getText().toString());
					intent.putExtra("bankTpe", bankTpe);
					intent.putExtra("CVN2", CVN2.getText().toString());
					
					startActivity(intent);
				}else if ("NoCard".equals(flog)) {
					Intent intent = new Intent(UIkjakAddBankCard.this,UIKjskAddCardPay.class);
					intent.putExtra("amount", amount);
					intent.putExtra("phoneNum", phoneNum);
					intent.putExtra("payerName", username.getText().toString());
					intent.putExtra("cerNo", uid.getText().toString());
					intent.putExtra("bankCardNo", bankcode.getText().toString());
					intent.putExtra("expireYear", "20"+cardYear.getText().toString());
					intent.putExtra("expireMonth", cardMonth.getText().toString());
					intent.putExtra("CVN2", CVN2.getText().toString());
					intent.putExtra("bankTpe", bankTpe);
					startActivity(intent);
				}
			}else {
				MeTools.showToast(UIkjakAddBankCard.this, checkErroMsg);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Built as a field while the activity is constructed on the main thread, so its messages run
	 * on the UI thread. Every message first clears isSending and closes the progress dialog opened
	 * by chekBankCard.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			MeTools.closeDialog();
			switch (msg.what) {
			
			case MeA.HANDLE_ERR:
				
				// Code HANDLE_ERR always carries the WSError thrown by Caller.doPost1.
				WSError err = (WSError) msg.obj;
				// Any service error clears bankTpe, so the form cannot be submitted with a bank
				// code that belongs to an earlier number.
				bankTpe = null;
				// Code 1096 blanks the bank name with "***" and shows a not-supported message.
				if (err.getErrCode() == 1096) {
					MeA.e(err+"");
					((TextView)findViewById(R.id.kjsk_add_card_cardzl)).setText("***");
					MeTools.showToast(UIkjakAddBankCard.this, "此卡不支持快捷支付服务");
				}else {
					// When MeTools.showCommonErr returns false, the error's own message is shown
					// instead.
					if (!MeTools.showCommonErr(UIkjakAddBankCard.this, err)) {
						MeTools.showToast(UIkjakAddBankCard.this, err.getMessage());
					}
				}
				break;
				
			case CHEKBANK_SUCCESS:
				// The parsed card info supplies both the bank name shown to the user and the bank
				// code later sent as bankTpe.
				KJCardVO resrult = (KJCardVO) msg.obj;
				((TextView)findViewById(R.id.kjsk_add_card_cardzl)).setText(resrult.bankName);
				bankTpe = resrult.bankCode;
				break;
				
			case CHEKBANK_FAIL:
				bankTpe = null;
				MeTools.showToast(UIkjakAddBankCard.this, "银行卡校验失败，请重试");
				break;
				
			case ADDCARD_SUCCESS:
				
				Intent intent = new Intent(UIkjakAddBankCard.this,UIKjskAddCardPay.class);
				intent.putExtra("phoneNum", phoneNum);
				intent.putExtra("amount", amount);
				intent.putExtra("bankTpe", bankTpe);
				intent.putExtra("bankSpecies", bankSpecies);
				intent.putExtra("bankcode", bankcode.getText().toString());
				
				startActivity(intent);
				finish();
				break;
				
			}
		}
	};
	/**
	 * Shows a toast and sends nothing when offline. Otherwise it shows the progress dialog and, if
	 * no check is running, starts a thread that posts the customer number and the current card
	 * text. A parsed result goes to CHEKBANK_SUCCESS, a WSError to HANDLE_ERR, and any other
	 * exception to CHEKBANK_FAIL.
	 */
	private void chekBankCard(){
		if (!MeTools.isNetAvail(UIkjakAddBankCard.this)) {
			MeTools.showToast(UIkjakAddBankCard.this,
					getString(R.string.network_not_connected));
		} else {
			MeTools.showDialog(UIkjakAddBankCard.this);
			if (!isSending) {
				isSending = true;
				new Thread(){
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo",AppContext.getCustomerNo());
							params.put("bankCardNo",bankcode.getText().toString());
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),"https://merchant.example/customerapp/fastPay/checkBankMessage");
							KJCardVO result = LefuTMsgParser.parseKJCardVO(rev);
							UIHelper.sendMsgToHandler(handler,CHEKBANK_SUCCESS,result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, e);
						}catch (Exception e){
							UIHelper.sendMsgToHandler(handler,CHEKBANK_FAIL);
						}
					}
				}.start();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
