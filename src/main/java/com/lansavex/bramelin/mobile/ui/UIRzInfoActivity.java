/*
 * Shows the card holder's details for a credit card verification and lets the user confirm them
 * with an SMS code. onCreate loads the holder data from getCustomerInfo on a worker thread. Typing
 * an 11-character phone number runs a virtual-operator check that decides whether the code button
 * is enabled. The code button sends an SMS and starts a countdown, and the next button validates
 * the input and posts everything to validCredit. Each request runs on a new thread and reports
 * back through handler on the main thread, and the isSending flag is cleared by any handler
 * message except COUNT_DOWN.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UIRzInfoActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Message codes posted to handler. COUNT_DOWN is treated as a timer tick; all the others are
	 * request results.
	 */
	private static final int REQUEST_FAILED = 2;
	private static final int GETINFO_SUCCESS = 3;
	private static final int SENDVALIDNUM_SUCC = 4;
	private static final int SENDVALIDNUM_FAILED = 5;
	private static final int SEND_SUCCESS = 6;
	private static final int SEND_FAILED = 7;
	private static final int CHECKPHONE_FAILED = 9;
	private static final int CHECKPHONE_SUCCESS = 8;
	private static final int COUNT_DOWN = 1;
	/**
	 * Busy flag set by getDataInfo, confirmInfo and checkPhonenum before each starts its thread.
	 * While it is true those methods return without sending a request.
	 */
	private boolean isSending = false;
	/**
	 * Seconds left on the resend countdown. Each COUNT_DOWN tick decrements it, and it is reset to
	 * 60 once it reaches 0.
	 */
	private int mCount = 60;

	private TextView main_head_title, card_num, bank_name, card_type,
	ident_num, user_name,cardno;

	private ImageView main_head_back;

	private EditText phone_num, yanzheng_num;
	private RelativeLayout rl_rz_next, re_veri_code;
	/**
	 * Worker threads write these from the server JSON, and handler or a later request reads them.
	 * cardTag stays null until handler gets GETINFO_SUCCESS.
	 */
	private String code,customerName,identityCard,phoneno,validno,bankCode,return_code,return_msg,returnKey,returnMsg,resultCode,rstcode,cardTag;
	private RelativeLayout remind_content;
	//是否是IC卡
	private String ICFlag = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activty_rzinfo);
		AppManager.getInstance().putAct(this);
		setupView();
		// The request thread posts its result to the main looper, so handler reads ICFlag only
		// after onCreate returns, and the next line has set it by then.
		getDataInfo();
		ICFlag = getIntent().getStringExtra("ICFlag");
        MeA.e("ICFlag----------------->" + ICFlag);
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
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit that leaves exactly 11 characters, so retyping one digit of a
				// full number runs the operator check again.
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
		// Holder fields start blank until GETINFO_SUCCESS fills them.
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
		default:
			break;
		}

	}

	private void checkInfo() {
		phoneno = phone_num.getText().toString();
		// Checks run in order: empty phone, then malformed phone via MeTools.isMobileNo, then
		// empty code. Only when all pass does confirmInfo run, and it rereads both fields itself.
		if (TextUtils.isEmpty(phoneno)) {
			MeTools.showToastLong(UIRzInfoActivity.this, "手机号不能为空");
		} else {
			if (!MeTools.isMobileNo(phoneno)) {
				MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_new_phone_err_tips));
			} else {
				validno = yanzheng_num.getText().toString();
				if (TextUtils.isEmpty(validno)) {
					MeTools.showToastLong(UIRzInfoActivity.this, "验证码不能为空");
				} else {
					confirmInfo();
				}
			}
		}
	}

	/**
	 * 获取用户信息
	 */
	private void getDataInfo() {
		MeTools.showDialog(UIRzInfoActivity.this);
		if( isSending ){
			return ;
		}
		isSending = true;
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// The holder lookup is keyed by the customer number and the card number held in
				// AppContext.debitCardNoField2.
				params.put("customerNo", AppContext.getCustomerNo());
				params.put("cardNo", AppContext.debitCardNoField2);
				String strUrlAction = "http://api.example/customerapp//getCustomerInfo";
				String strFilePath="";String prifixType="Android";
				MeA.i("");
				try {
					String json = Caller.doPost1(params, strFilePath,
							prifixType, strUrlAction);
					JSONObject jsonObject = new JSONObject(json);
					code = jsonObject.optString("code");
					customerName = jsonObject.optString("customerName");
					identityCard = jsonObject.optString("identityCard");
					bankCode = jsonObject.optString("bankCode");
					// Code "00" means success. Any other code, or any exception including
					// unparsable JSON, becomes REQUEST_FAILED, which closes the screen.
					if ("00".equals(code)) {
						UIHelper.sendMsgToHandler(handler, GETINFO_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, REQUEST_FAILED);
					}

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, REQUEST_FAILED , e);
				}
			}
		}.start();

	}

	// 发送验证码
	private void sendAuthCode() {
		phoneno = phone_num.getText().toString();
		// This request does not check or set isSending, but its SENDVALIDNUM result messages still
		// clear the flag in handler.
		if (!MeTools.isMobileNo(phoneno)) {
			MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_new_phone_err_tips));
		} else {
			remind_content.setVisibility(View.VISIBLE);
			// The code button stays disabled until the countdown reaches 0, and the first tick is
			// posted one second from now.
			re_veri_code.setClickable(false);
			handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					params.put("phone", phoneno);
					String strUrlAction = "http://api.example/customerapp//sendValidNum";
					String strFilePath="";
					String prifixType="Android";
					try {
						String json = Caller.doPost1(params, strFilePath,
								prifixType, strUrlAction);
						JSONObject jsonObject = new JSONObject(json);
						returnKey = jsonObject.optString("returnKey");
						returnMsg = jsonObject.optString("returnMsg");
						// The server reports success as returnKey equal to "TRUE". Anything else,
						// or an exception, becomes SENDVALIDNUM_FAILED.
						if ("TRUE".equals(returnKey)) {
							UIHelper.sendMsgToHandler(handler, SENDVALIDNUM_SUCC);
						} else {
							UIHelper.sendMsgToHandler(handler, SENDVALIDNUM_FAILED);
							MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_veri_code_fail_tip));
						}

					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, SENDVALIDNUM_FAILED , e);
					}
				}
			}.start();
		}
	}
	
	

	// 短信信息确定
	private void confirmInfo() {
		phoneno = phone_num.getText().toString();
		validno = yanzheng_num.getText().toString();
		// The busy check comes before the dialog here, unlike in getDataInfo and checkPhonenum, so
		// a second tap while busy shows nothing.
		if( isSending ){
			return ;
		}
		isSending = true;
		MeTools.showDialog(UIRzInfoActivity.this);
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("customerNo", AppContext.getCustomerNo());
				params.put("code", validno);
				params.put("customerName", customerName);
				params.put("identityCard", identityCard);
				params.put("bankName", bankCode);
				params.put("cardNo", AppContext.debitCardNoField2);
				params.put("phone", phoneno);
				// The request combines the typed phone and code with holder data from getDataInfo
				// (customerName, identityCard, bankCode) and with the cardTag chosen in handler.
				params.put("currentPosType", "SMALL");
				params.put("tag", cardTag);
				// The log masks the code and uses the display form of the card number.
				MeA.i("customerNo---" + AppContext.getCustomerNo() + ";code---" + "******"
						+ ";bankName---" + bankCode + ";cardNo---" + AppContext.debitCardNoForShow
						+ ";currentPosType---" + "SMALL" + ";tag---"
						+ cardTag);
				String strUrlAction = "https://api.example/customerapp//validCredit";
				String strFilePath="";
				String prifixType="Android";
				try {
					String json = Caller.doPost1(params, strFilePath,
							prifixType, strUrlAction);
					JSONObject jsonObject = new JSONObject(json);
					return_code = jsonObject.optString("code");
					return_msg = jsonObject.optString("msg");
					rstcode = jsonObject.optString("resultCode");
					// On "00", resultCode is kept in rstcode for the follow-up call in handler. On
					// any other code, the server msg is kept in return_msg for the failure toast.
					if ("00".equals(return_code)) {
						UIHelper.sendMsgToHandler(handler, SEND_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, SEND_FAILED);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, SEND_FAILED , e);
				}
			}
		}.start();

	}
	// 检测手机号是否是虚拟运营商
	protected void checkPhonenum() {
		phoneno = phone_num.getText().toString();
		MeTools.showDialog(UIRzInfoActivity.this);
		if( isSending ){
			return ;
		}
		isSending = true;
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				// Only the phone is sent. The code button is enabled only when code here is "00"
				// and resultCode in handler is also "00".
				params.put("phone", phoneno);
				String strUrlAction = "http://api.example/customerapp//validVirtualOperator";
				String strFilePath="";
				String prifixType="Android";
				try {
					String json = Caller.doPost1(params, strFilePath,
							prifixType, strUrlAction);
					JSONObject jsonObject = new JSONObject(json);
					code = jsonObject.optString("code");
					resultCode = jsonObject.optString("resultCode");
					if ("00".equals(code)) {
						UIHelper.sendMsgToHandler(handler, CHECKPHONE_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, CHECKPHONE_FAILED);
					}

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, CHECKPHONE_FAILED , e);
				}
			}
		}.start();
	}



	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every result message closes the progress dialog and frees isSending. Countdown ticks
			// must not do this, or a running request would be unblocked once a second.
			if (msg.what != COUNT_DOWN) {
				MeTools.closeDialog();
				isSending = false;
			}
			switch (msg.what) {
			case REQUEST_FAILED:
				MeTools.closeDialog();
				MeTools.showToastLong(UIRzInfoActivity.this, "获取持卡人信息失败");
				// Without holder data the confirm request cannot be built, so the screen closes.
				finish();
				break;
			case GETINFO_SUCCESS:
				// ICFlag "Y" or "IC_CARD" marks an IC card and sets cardTag to "2". Any other
				// value, including null, is treated as a magnetic stripe card with cardTag "1".
				if( "Y".equals(ICFlag) || "IC_CARD".equals(ICFlag) ){
					card_type.setText("IC卡");
					cardTag = "2";
				}else{
					card_type.setText("磁条卡");
					cardTag = "1";
				}
				// Card and ID numbers are shown through MeTools.hideCardNo, and the bank name is
				// looked up from bankCode.
				card_num.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
				ident_num.setText(MeTools.hideCardNo(identityCard));
				user_name.setText(customerName);
				bank_name.setText(MeTools.getBankNameByCode(bankCode));
				MeTools.closeDialog();
				break;
			case SENDVALIDNUM_SUCC:
				MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_veri_code_succ_tip));
				break;
			case SENDVALIDNUM_FAILED:
				MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_veri_code_fail_tip));
				break;
			case SEND_SUCCESS:
				MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_rz_info_succ_tip));
				// Continues with MeTools.T0SkipProcess, passing the same "SMALL" pos type sent in
				// the request plus the server resultCode.
				MeTools.T0SkipProcess(UIRzInfoActivity.this, "SMALL", rstcode);
				break;
			case SEND_FAILED:
				MeTools.showToastLong(UIRzInfoActivity.this, getString(R.string.fu_rz_info_fail_tip) + "," + return_msg);
				break;
			case CHECKPHONE_SUCCESS:
				// A resultCode other than "00" marks a virtual operator number and keeps the code
				// button disabled.
				if("00".equals(resultCode)){
					re_veri_code.setClickable(true);
				}else{
					MeTools.showToastLong(UIRzInfoActivity.this, "虚拟运营商");
					re_veri_code.setClickable(false);
				}
			
				break;
			case CHECKPHONE_FAILED:
				MeTools.showToastLong(UIRzInfoActivity.this, "手机运营商验证失败");
				re_veri_code.setClickable(false);
				break;
			case COUNT_DOWN:
				// Trace: sendAuthCode posts the first tick, and ticks take mCount from 60 down to
				// 0, each showing the number with the resend text and posting the next tick. The
				// tick that finds 0 resets mCount to 60, shows the get-code text and re-enables
				// the button, about 61 seconds after the tap.
				if (mCount == 0) {
					mCount = 60;
					re_veri_code.setClickable(true);
					cardno.setText(getString(R.string.t0_int_qp_get));
				} else {
					mCount--;
					cardno.setText(mCount + getString(R.string.t0_int_qp_rsend));
					// handler is set to null in onDestroy, so no new tick is scheduled after that.
					if( handler != null ){
						handler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
					}
				}
				break;
			default:
				break;
			}

		}
	};
	
	//返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		MeTools.closeDialog();
		// Dropping queued messages stops the countdown and keeps pending results from touching
		// views after destruction.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}
}
