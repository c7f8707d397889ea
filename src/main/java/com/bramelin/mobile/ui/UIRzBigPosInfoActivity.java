/*
 * Collects and submits a credit-card verification form for the "BIG" POS type. On start it loads
 * the customer's bank code, name and ID card number from the server. It then checks the card
 * number as it is typed and when the field loses focus, checks that the phone number is not
 * virtual, and sends an SMS code with a 60-second resend countdown. Each request runs on a worker
 * thread and posts its result to the handler, which runs on the main thread and updates the views.
 * The isSending flag lets one request run at a time, and the destroyed flag stops the handler once
 * the activity is torn down.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.ishua.MerchantInfoBean;
import com.bramelin.mobile.client.bean.ishua.QueryIsSupportBean;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;

public class UIRzBigPosInfoActivity extends Activity implements View.OnClickListener{
	private TextView bank_name,remind_content,ident_num,user_name;
	private EditText bank_num;
	private TextView cardno;
	private RelativeLayout re_veri_code,rl_rz_next;
	private ImageView main_head_back;
	private EditText phone_num,yanzheng_num;
	/**
	 * bankCode and identityCard stay null until processMerchantData fills them from a successful
	 * customer-info reply, and confirmInfo sends both. phoneno is set in sendAuthCode and validno
	 * in checkInfo, just before the worker threads read them.
	 */
	private String phoneno,validno,returnKey,returnMsg,bankCode = null,identityCard = null;
	/**
	 * Set to true before a request thread starts and cleared by the handler for every message
	 * other than COUNT_DOWN, so getDataInfo, isVPhone, confirmInfo and the card check never start
	 * a second request while one is pending.
	 */
	private boolean isSending = false;
	private boolean destroyed = false;
	private TextView card_num,main_head_title;
	/**
	 * Seconds left before the verification-code button is enabled again. Each COUNT_DOWN tick
	 * lowers it by one, and it goes back to 60 once it reaches 0.
	 */
	private int mCount=60;
	private static final int REQUEST_FAILED = 2;
	private static final int COUNT_DOWN = 1;
	private static final int GETINFO_SUCCESS = 3 ;
	private static final int GET_USER_INFO_SUCCESS = 4 ;
	private static final int GET_SUPPORT_BANK_INFO_SUCCESS = 5 ;
	private static final int GET_SUPPORT_PHONE_INFO_SUCCESS = 6 ;
	private static final int RZ_INFO_SUCCESS = 7 ;
	private String ICFlag = "";
	private UIMoneyBean bean;
	
	
	
	/**
	 * Created on the main thread while the activity is built, so handleMessage runs there and may
	 * touch views even though the messages come from worker threads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}
			// Every reply message ends the pending request, so the progress dialog is closed and
			// the flag is cleared here. Countdown ticks are left out because they run alongside
			// requests.
			if (msg.what != COUNT_DOWN) {
				Tools.closeDialog();
				isSending = false;
			}
			switch (msg.what) {
				case COUNT_DOWN:
					// Worked example: the first tick comes 1 s after the tap and turns 60 into 59,
					// showing 59 with the resend text, then schedules the next tick. After 60
					// ticks the count is 0, and the 61st tick resets it and makes the button
					// clickable again.
					if (mCount == 0) {
						mCount = 60;
						re_veri_code.setClickable(true);
						cardno.setText(getString(R.string.t0_int_qp_get));
					} else {
						mCount--;
						cardno.setText(mCount+getString(R.string.t0_int_qp_rsend));
						handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
					}
					break;
				case REQUEST_FAILED:
					// obj holds the exception caught on the worker thread; only its message is
					// logged.
					Exception e = (Exception) msg.obj;
					A.e("exception" + e.getMessage());
					Tools.showToastLong(UIRzBigPosInfoActivity.this, "网络请求失败，请稍后重试");
					break;	
				case GET_USER_INFO_SUCCESS:
					MerchantInfoBean merchantInfoBean = (MerchantInfoBean)msg.obj;
					if (merchantInfoBean != null){
						processMerchantData(merchantInfoBean);
					}else{
						Tools.showToastLong(UIRzBigPosInfoActivity.this, "获取用户信息失败");
					}
					break;
					
				// A null bean here is ignored silently, unlike the customer-info case above.
				case GET_SUPPORT_BANK_INFO_SUCCESS:
					QueryIsSupportBean queryIsSupportBean = (QueryIsSupportBean)msg.obj;
					if (queryIsSupportBean != null){
						processIsSupportBank(queryIsSupportBean);
					}
					break;
				case GET_SUPPORT_PHONE_INFO_SUCCESS:
					QueryIsSupportBean QueryIsSupportPhoneBean = (QueryIsSupportBean)msg.obj;
					if (QueryIsSupportPhoneBean != null){
						processPhoneSupport(QueryIsSupportPhoneBean);
					}
					break;
					
					
				case RZ_INFO_SUCCESS:
					QueryIsSupportBean rzInfo = (QueryIsSupportBean)msg.obj;
					if (rzInfo != null){
						processInfoSucc(rzInfo);
					}
					break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_big_pos_info);
		setupView();
		// An empty string adds no cardNo parameter, so the first query asks for customer info
		// without a card number.
		getDataInfo("");
	}
	
	
	private void setupView(){
		findViewById(R.id.ll_card_type).setVisibility(View.GONE);
		findViewById(R.id.ll_big_pos_bank_code).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_i_shua_bank_code).setVisibility(View.GONE);
		
		bank_name = (TextView)findViewById(R.id.bank_name);
		bank_num = (EditText)findViewById(R.id.bank_num);
		bank_num.addTextChangedListener(new BankTextWatcher());
		bank_num.setOnFocusChangeListener(new BankFocusChangeListener());
		
		user_name = (TextView)findViewById(R.id.user_name);
		ident_num  = (TextView)findViewById(R.id.ident_num);
		cardno= (TextView)findViewById(R.id.re_veri_codeshow);
		remind_content= (TextView)findViewById(R.id.remind_content);
		rl_rz_next= (RelativeLayout)findViewById(R.id.rl_rz_next);
		
		re_veri_code= (RelativeLayout)findViewById(R.id.re_veri_code);
		main_head_back= (ImageView)findViewById(R.id.main_head_back);
		phone_num= (EditText)findViewById(R.id.phone_num);
		phone_num.setInputType(InputType.TYPE_CLASS_PHONE);
		
		phone_num.addTextChangedListener(new PhoneWatcherListener());
		yanzheng_num= (EditText)findViewById(R.id.yanzheng_num);
		yanzheng_num.setInputType(InputType.TYPE_CLASS_PHONE);
		
		
		
		
		
		main_head_title= (TextView)findViewById(R.id.main_head_title);
		main_head_title.setText("信用卡认证提额");
		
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
			confirmInfo();
			break;
			
		case R.id.main_head_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	// 校验输入信息
	private boolean checkInfo() {
		// The checks run in order (card empty, card format, phone empty, phone format, code
		// empty), and the first one that fails shows its toast and returns false.
		if (TextUtils.isEmpty(bank_num.getText().toString().trim())) {
			Tools.showToastLong(UIRzBigPosInfoActivity.this, "信用卡号不能为空");
			return false;
		}
		else if (!Tools.checkCreditCard(bank_num.getText().toString().trim())) {
			Tools.showToastLong(UIRzBigPosInfoActivity.this, "信用卡号不正确");
			return false;
		}
		else if (TextUtils.isEmpty(phone_num.getText().toString().trim())) {
			Tools.showToastLong(UIRzBigPosInfoActivity.this, "手机号不能为空");
			return false;
		} 
		else if (!Tools.isMobileNo(phone_num.getText().toString().trim())) {
			Tools.showToastLong(UIRzBigPosInfoActivity.this,
					getString(R.string.fu_new_phone_err_tips));
			return false;
		}
		else {
			// validno is not trimmed, unlike the card and phone values above.
			validno = yanzheng_num.getText().toString();
			if (TextUtils.isEmpty(validno)) {
				Tools.showToastLong(UIRzBigPosInfoActivity.this, "验证码不能为空");
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * The parameter hides the bankCode field; the field is only set from the server reply in
	 * processMerchantData. The dialog is shown before the isSending check, so when a request is
	 * already pending no thread starts and the dialog closes when that pending reply arrives.
	 */
	private  void getDataInfo(final String bankCode) {
		Tools.showDialog(this);
		// 改变发送标签的状态，防止用户发多次请求
		if (!isSending) {
			isSending = true;
			
			// 开启子线程访问网络资源
			new Thread() {
				public void run() {
					// 准备要发送的post数据
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					// BankTextWatcher passes the typed card number here, so the reply can carry
					// the bank code for that card.
					if(!TextUtils.isEmpty(bankCode)){
						params.put("cardNo", bankCode);
					}

					try {
						// 发送
						String rev = Caller
								.doPost1(params, "", "Android",
										"http://app.example/customerapp//getCustomerInfo");
						MerchantInfoBean merchantInfoBean= LefuTMsgParser.parseT0MerchantInfo(rev);
						UIHelper.sendMsgToHandler(handler, GET_USER_INFO_SUCCESS, merchantInfoBean);
					} catch (Exception e) {
						// 返回网络资源时异常
						UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
					}
				}

			}.start();
		}
		
		
		
	}

	//获取信息
	protected void processMerchantData(MerchantInfoBean merchantInfoBean) {
		// "00" marks success. Each view is updated only when its value is non-empty, so values
		// shown earlier remain if a later reply leaves them out.
		if(TextUtils.equals(merchantInfoBean.code , "00")){
			if(bank_name != null && !TextUtils.isEmpty(merchantInfoBean.bankCode)){
				// Kept for confirmInfo, which sends it under the "bankName" key.
				bankCode = merchantInfoBean.bankCode;
				String bank = Tools.getBankNameByCode(merchantInfoBean.bankCode);
				bank_name.setText(bank);
			}
			if(user_name != null && !TextUtils.isEmpty(merchantInfoBean.customerName)){
				user_name.setText(merchantInfoBean.customerName);
			}
			if(ident_num != null && !TextUtils.isEmpty(merchantInfoBean.identityCard)){
				identityCard = merchantInfoBean.identityCard;
				// The view shows a masked number, while the full number stays in identityCard for
				// submission.
				ident_num.setText(Tools.hideCardNo(merchantInfoBean.identityCard));
			}
		}else {
			Tools.showToastLong(this, merchantInfoBean.msg);
		}
	}

	protected void processIsSupportBank(QueryIsSupportBean queryIsSupportBean) {
		if(TextUtils.equals(queryIsSupportBean.code , "00")){
			// Result codes "01" and "02" each show their own message and clear the card number and
			// bank name; any other result code leaves the input as it is.
			if(TextUtils.equals(queryIsSupportBean.resultCode , "01")){
				Tools.showToastLong(this, getString(R.string.t0_credit_not_support));
				if(bank_num != null){
					bank_num.setText("");
				}
				if(bank_name != null){
					bank_name.setText("");
				}
			}else if(TextUtils.equals(queryIsSupportBean.resultCode , "02")){
				Tools.showToastLong(this, getString(R.string.t0_credit_not_credit));
				if(bank_num != null){
					bank_num.setText("");
				}
				if(bank_name != null){
					bank_name.setText("");
				}
			}
		}else if(!TextUtils.equals(queryIsSupportBean.code , "00")){
			Tools.showToastLong(this, queryIsSupportBean.msg);
		}
	}
	
protected void processPhoneSupport(QueryIsSupportBean queryIsSupportPhoneBean) {
		
		if (TextUtils.equals(queryIsSupportPhoneBean.code, "00")) {
			// resultCode 非00 表示虚拟手机号
			if (!TextUtils.equals(queryIsSupportPhoneBean.resultCode, "00")) {
				Tools.showToastLong(UIRzBigPosInfoActivity.this, "此手机号是虚拟手机号，请更换手机号");
				phone_num.setText("");
			}
		} else {
			Tools.showToastLong(this,queryIsSupportPhoneBean.msg);
		}

	}
	
	private void sendAuthCode() {
		phoneno = phone_num.getText().toString();
		if (TextUtils.isEmpty(phoneno)) {
			Tools.showToastLong(this,"请输入手机号");
		}else if (!Tools.isMobileNo(phoneno)) {
			Tools.showToastLong(this,getString(R.string.fu_new_phone_err_tips));
		} else{
			// The button is disabled and the countdown started before the request is sent, so the
			// countdown runs whether or not the request succeeds. The button is enabled again only
			// when the count reaches 0.
			re_veri_code.setClickable(false);
			handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
			new Thread(){
				public void run(){
					// 准备要发送的post数据
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					params.put("phone", phoneno);
					
					try {
						// 发送
						String rev = Caller
								.doPost1(params, "", "Android",
										"http://app.example/customerapp//sendValidNum");
						// A reply with returnKey "TRUE" or "FALSE" shows a toast, and any other
						// value shows nothing. No handler message is sent on this path unless an
						// exception occurs, so isSending is not used here.
						JSONObject jsonObject = new JSONObject(rev);
						String returnKey = jsonObject.optString("returnKey");
						jsonObject.optString("returnMsg");
						if(TextUtils.equals(returnKey,"TRUE")){
							Tools.showToastLong(UIRzBigPosInfoActivity.this,
									getString(R.string.fu_veri_code_succ_tip));
						}else if(TextUtils.equals(returnKey,"FALSE")){
							Tools.showToastLong(UIRzBigPosInfoActivity.this,"获取验证码失败");
						}
					
					} catch (Exception e) {
						// 返回网络资源时异常
						UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
					}
					
				}
			}.start();
		}
		
	}
	/**
	 * Called by PhoneWatcherListener once the number has 11 characters and passes the format
	 * check. The thread reads the phone field when it runs instead of using the phoneno argument.
	 */
	private void isVPhone(final String phoneno) {
		Tools.showDialog(UIRzBigPosInfoActivity.this);
		// 改变发送标签的状态，防止用户发多次请求
		if (!isSending) {
			isSending = true;
			// 开启子线程访问网络资源
			new Thread() {
				public void run() {
					// 准备要发送的post数据
					Map<String, String> params = new HashMap<String, String>();
					params.put("phone", phone_num.getText().toString().trim());
					try {
						// 发送
						String rev = Caller
								.doPost1(params, "", "Android",
										"http://app.example/customerapp//validVirtualOperator");

						QueryIsSupportBean queryIsSupportBean = LefuTMsgParser.parseT0IsSupport(rev);
						UIHelper.sendMsgToHandler(handler, GET_SUPPORT_PHONE_INFO_SUCCESS, queryIsSupportBean);
					} catch (Exception e) {
						// 返回网络资源时异常
						UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
					}
				}

			}.start();
		}
	}
	
	
	private void confirmInfo() {
		if(checkInfo()){
			// A tap while another request is pending is ignored without a message, since the
			// dialog is only shown once the request starts.
			if (!isSending){
				isSending = true;
				Tools.showDialog(UIRzBigPosInfoActivity.this);
				new Thread(){
					public void run(){			
						try{
							// 准备要发送的post数据
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("code", validno);
							params.put("customerName", user_name.getText().toString().trim());
							// identityCard and bankCode are still null if the customer-info reply
							// never succeeded.
							params.put("identityCard", identityCard);
							params.put("bankName", bankCode);
							params.put("cardNo", bank_num.getText().toString().trim());
							params.put("phone", phone_num.getText().toString().trim());
							// The POS type is always "BIG" and tag is "0" for this screen.
							params.put("currentPosType", "BIG");
							params.put("tag", "0");
							// 发送
							String rev = Caller
									.doPost1(params, "", "Android",
											"https://app.example/customerapp//validCredit");
							QueryIsSupportBean queryIsSupportBean = LefuTMsgParser.parseT0IsSupport(rev);
							UIHelper.sendMsgToHandler(handler, RZ_INFO_SUCCESS, queryIsSupportBean);
						}catch (Exception e){
							UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
						}
					}	
				}.start();
			}
		}
		
	}

	protected void processInfoSucc(QueryIsSupportBean rzInfo) {
		//处理跳转逻辑
		if(TextUtils.equals(rzInfo.code , "00")){
			// The activity is registered with AppManager before Tools.T0SkipProcess picks the next
			// step from resultCode.
			AppManager.getInstance().putAct(this);
			Tools.T0SkipProcess(this,"BIG",rzInfo.resultCode);
		}else{
			Tools.showToastLong(UIRzBigPosInfoActivity.this, rzInfo.msg);
		}
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity finishes, and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	protected void onDestroy() {
		Tools.closeDialog();
		// Pending countdown ticks and replies are dropped here. Replies posted later by threads
		// that are still running are then skipped through the destroyed check in handleMessage.
		handler.removeCallbacksAndMessages(null);
		destroyed = true;
		super.onDestroy();
	}
	
	private class PhoneWatcherListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// This runs each time the text becomes exactly 11 characters long, for example when
			// the 11th digit is typed or the 12th is deleted, so one number can be checked more
			// than once.
			if (s.length() == 11) {
				if (TextUtils.isEmpty(s)) {
					Tools.showToastLong(UIRzBigPosInfoActivity.this,
							"请输入手机号");
				} else if (!Tools.isMobileNo(s.toString())) {
					Tools.showToastLong(UIRzBigPosInfoActivity.this,
							getString(R.string.fu_new_phone_err_tips));
				} else {
					isVPhone(s.toString());
				}
			}
		}
	}
	
	
	private class BankFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// 失去焦点时校验卡号
			if ((!hasFocus)&&(bank_num==null||!TextUtils.equals(bank_num.getText().toString().trim(),""))) {
				
				if (!Tools.checkCreditCard(bank_num.getText().toString().trim())) {
					
					Tools.showToastLong(UIRzBigPosInfoActivity.this, "请输入有效卡号");
				} else {
					// As in getDataInfo, the dialog is shown even when a pending request stops a
					// new thread from starting, and it closes when that pending reply arrives.
					Tools.showDialog(UIRzBigPosInfoActivity.this);
					
					// 改变发送标签的状态，防止用户发多次请求
					if (!isSending) {
						isSending = true;
						// 开启子线程访问网络资源
						new Thread() {
							public void run() {
								// 准备要发送的post数据
								Map<String, String> params = new HashMap<String, String>();
								params.put("customerNo", AppContext.getCustomerNo());
								// The card number is read again on the worker thread, so an edit
								// made after focus was lost is what gets sent.
								params.put("cardNo", bank_num.getText().toString().trim());
								try {
									// 发送
									String rev = Caller
											.doPost1(params, "", "Android",
													"https://app.example/customerapp//validCreditAndBank");

									QueryIsSupportBean queryIsSupportBean = LefuTMsgParser.parseT0IsSupport(rev);
									UIHelper.sendMsgToHandler(handler, GET_SUPPORT_BANK_INFO_SUCCESS, queryIsSupportBean);
								} catch (Exception e) {
									// 返回网络资源时异常
									UIHelper.sendMsgToHandler(handler, REQUEST_FAILED, e);
								}
							}

						}.start();
					}
				}
			}

		}
	}
	
	
	private class BankTextWatcher implements TextWatcher {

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
			if (!TextUtils.isEmpty(s)) {
				// Example: a 16-digit card that passes checkCreditCard triggers getDataInfo when
				// the 16th digit is typed, and each later digit up to 20 can trigger it again if
				// the longer number also passes.
				if (s.length() >= 14 && s.length() <= 20) {
					if (Tools.checkCreditCard(s.toString()))
						getDataInfo(s.toString());
				}
			}

		}
	}

}
