/*
 * Walks the user through a four-panel form that recovers a merchant number, posting each panel's
 * input to a server endpoint on a background thread and handling every reply on the main thread
 * through one Handler. The first panel's identity fields decide the branch: a TRUE reply stores
 * the returned check key and jumps to phone verification, while a MULT reply asks for a device
 * serial, which is sent along with the same identity fields. The check key then goes with the
 * SMS-code request, the code check and the final new-password submission. The isSending flag is
 * set before each request and cleared when its reply arrives, so the next-buttons cannot fire
 * duplicate requests. The SMS button is limited instead by a 60-second timestamp and a countdown
 * driven by delayed handler messages.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.FindUsrNameResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.RegularUtil;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * @ClassName:  UIFindUserName
 * @Description: 找回商户号
 *
 */
public class UIFindUserName extends Activity implements View.OnClickListener{

	//第一步
	private LinearLayout step1Layout;//第一步 LinearLayout
	private EditText legalName;//法人姓名EditText
	private EditText certiNo;//证件号码EditText
	private EditText cardNo;//法人银行卡EditText
	private EditText goso;//银钱包账户EditText
	private Button step1;

	/**
	 * Raw text captured by checkParam1, untrimmed. doSendStep2 sends these same values again, so
	 * step 2 relies on step 1 having filled and validated them.
	 */
	private String legalNameTxt;
	private String certiNoTxt;
	private String cardNoTxt;
	private String gosoTxt;

	//第二步
	private LinearLayout step2Layout;
	private EditText devSN;//设备号EditText
	private Button step2;

	/**
	 * Filled by checkParam2 and sent as posSn alongside the step-1 identity values.
	 */
	private String devSNTxt;

	//第三步
	private LinearLayout step3Layout;
	private EditText phoneNo;//银钱包手机号EditText
	private EditText veriCode;//验证码
	private Button sendVeriCode;
	private Button step3;//验证手机号


	/**
	 * phoneNoTxt is refreshed by both isAllowSendVeriCode and checkParam3, so the code request and
	 * the code check each send whatever the field holds at that moment.
	 */
	private String phoneNoTxt;
	private String veriCodeTxt;

	//第四步
	private LinearLayout stepFinishLayout;
	private EditText newPwd;//设置新密码EditText
	private EditText newPwdAgain;//重复新密码
	private Button stepFinish;
	/**
	 * After checkParam4 passes, newPwdTxt holds MeTools.md5 of the typed text rather than the text
	 * itself. It is re-read from the field on every attempt, so a retry never hashes an already
	 * hashed value.
	 */
	private String newPwdTxt;
	private String newPwdAgainTxt;


	/**
	 * Set just before each request thread starts and cleared by the handler on any non-countdown
	 * message. onClick checks it for the four next-buttons only.
	 */
	private boolean isSending = false;//发送请求的标志
	/**
	 * Taken from resultMsg of a TRUE reply to step 1 or step 2 and null until then. It is sent
	 * with the SMS request, the code check and the new password.
	 */
	private String checkKey;//找回商户号校验码


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_find_usrname);
		setViews();
	}

	@Override
	protected void onDestroy() {
		// Drops any queued countdown tick so the countdown stops rescheduling itself once the
		// activity is destroyed.
		handler.removeMessages(0x0109);
		super.onDestroy();
	}

	/**
	 * Binds the views of all four panels. Later the handler switches the visible panel on replies
	 * 0x332, 0x333 and 0x334.
	 */
	private void setViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.login_find_username);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		//第1步
		step1Layout = (LinearLayout)findViewById(R.id.step_01_layout);
		legalName = (EditText) findViewById(R.id.fu_name_et_001);
		certiNo = (EditText) findViewById(R.id.fu_certi_et_001);
		cardNo = (EditText) findViewById(R.id.fu_card_et_001);
		goso = (EditText) findViewById(R.id.fu_goso_et_001);
		step1 = (Button) findViewById(R.id.next_btn_001);
		step1.setOnClickListener(this);

		//第2步
		step2Layout = (LinearLayout)findViewById(R.id.step_02_layout);
		devSN = (EditText) findViewById(R.id.fu_sn_et_001);
		step2 = (Button) findViewById(R.id.next_btn_002);
		step2.setOnClickListener(this);

		//第3步
		step3Layout = (LinearLayout)findViewById(R.id.step_03_layout);
		phoneNo = (EditText) findViewById(R.id.fu_phoneno_et_001);
		veriCode = (EditText) findViewById(R.id.fu_veri_code_et_001);
		sendVeriCode = (Button) findViewById(R.id.fu_veri_code_btn_001);
		sendVeriCode.setOnClickListener(this);
		step3 = (Button) findViewById(R.id.next_btn_003);
		step3.setOnClickListener(this);

		//第4步
		stepFinishLayout = (LinearLayout)findViewById(R.id.step_04_layout);
		newPwd = (EditText) findViewById(R.id.fu_pwd_et_001);
		newPwdAgain = (EditText) findViewById(R.id.fu_pwd_again_et_001);
		stepFinish = (Button) findViewById(R.id.next_btn_004);
		stepFinish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_btn_001://第1步下一步
			if (!isSending) {
				doSendStep1();
			}
			break;
		case R.id.next_btn_002://第2步下一步
			if (!isSending) {
				doSendStep2();
			}
			break;
		case R.id.next_btn_004://第4步下一步
			if (!isSending) {
				doSendStep4();
			}
			break;
		// The SMS button is gated by isAllowSendVeriCode instead of isSending, so it can be
		// pressed while another request is outstanding.
		case R.id.fu_veri_code_btn_001:
			// The countdown starts before the request, so the button shows the timer at once. If
			// the send fails or cannot go out, 0x110 stops it.
			if (isAllowSendVeriCode()) {
				//开始倒计时
				UIHelper.sendMsgToHandler(handler, 0x109, 60);
				//发送短信验证码
				doSendVeriCode();
			}
			break;
		case R.id.next_btn_003://第3步下一步
			if (!isSending) {
				doSendStep3();
			}
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}


	/**
	 *
	 * @Title:  doSendStep1
	 * @Description:  第一步点击下一步的发送事件
	 */
	private void doSendStep1() {
		// checkParam1 fills the text fields that the thread below reads, so it must run first. If
		// the network check fails, isSending stays false and no dialog opens.
		if (checkParam1()) {
			// 判断网络
			if (!MeTools.isNetAvail(UIFindUserName.this))
				MeTools.showToast(UIFindUserName.this, getString(R.string.no_net_conn));
			else {
				isSending = true;
				MeTools.showDialog(UIFindUserName.this);

				// Reply 0x332 carries the parsed result, and the handler branches on its
				// resultCode being TRUE, MULT or FALSE.
				new Thread() {
					@Override
					public void run() {
						String rev;
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("legalPerson", legalNameTxt);
							params.put("customerIdentityNo", certiNoTxt);
							params.put("bankAccountNo", cardNoTxt);
							params.put("customerNo", gosoTxt);

							rev = Caller.doPost1(params, null, "https://server.example/customerapp/findusernamestep1");
							FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
							UIHelper.sendMsgToHandler(handler, 0x332, result);

						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							// Any non-WSError failure reaches the UI as WSError(FINAL_ERR), so HANDLE_ERR
							// always receives a WSError.
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
									new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/**
	 *
	 * @Title:  doSendStep2
	 * @Description: 第2步点击下一步的发送事件
	 */
	private void doSendStep2() {
		// Only the device serial is validated here. The other three values are the ones
		// checkParam1 stored on the first panel.
		if (checkParam2()) {
			// 判断网络
			if (!MeTools.isNetAvail(UIFindUserName.this))
				MeTools.showToast(UIFindUserName.this, getString(R.string.no_net_conn));
			else {
				isSending = true;
				MeTools.showDialog(UIFindUserName.this);

				new Thread() {
					@Override
					public void run() {
						String rev;
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("legalPerson", legalNameTxt);
							params.put("customerIdentityNo", certiNoTxt);
							params.put("bankAccountNo", cardNoTxt);
							params.put("posSn", devSNTxt);

							// Posts to the same endpoint as doSendStep1 but sends posSn in place
							// of customerNo. The reply goes to 0x333, where anything but TRUE just
							// shows resultMsg.
							rev = Caller.doPost1(params, null, "https://server.example/customerapp/findusernamestep1");
							FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
							UIHelper.sendMsgToHandler(handler, 0x333, result);

						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
									new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}


	/**
	 *
	 * @Title:  doSendVeriCode
	 * @Description:  发送短信验证码
	 */
	private void doSendVeriCode() {
		// 判断网络
		if (!MeTools.isNetAvail(UIFindUserName.this)) {
			// With no network, the countdown that onClick already started is ended at once through
			// 0x110, which also zeroes veriSendTime so the user can retry without waiting 60
			// seconds.
			MeTools.showToast(UIFindUserName.this, getString(R.string.no_net_conn));
			UIHelper.sendMsgToHandler(handler, 0x110);
		} else {
			isSending = true;
			MeTools.showDialog(UIFindUserName.this);
			
			new Thread() {
				@Override
				public void run() {
					String rev;
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("tel", phoneNoTxt);
						// checkKey must already hold the key from a TRUE reply to step 1 or step
						// 2. This request goes to the step2 endpoint even though it serves the
						// third panel.
						params.put("checkKey", checkKey);
						
						rev = Caller.doPost1(params, null, "https://server.example/customerapp/findusernamestep2");
						FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
						UIHelper.sendMsgToHandler(handler, 0x335, result);
						
					} catch (WSError e) {
						// On failure the error is shown first, and then 0x110 ends the countdown
						// and allows an immediate resend.
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						UIHelper.sendMsgToHandler(handler, 0x110);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
						UIHelper.sendMsgToHandler(handler, 0x110);
					}
				}
			}.start();
		}
	}
	
	/**
	 * 第三步下一步发送事件
	 * @Title:  doSendStep3
	 */
	private void doSendStep3() {
		// checkParam3 re-reads and revalidates the phone field before the code is sent for
		// checking.
		if (checkParam3()) {
			// 判断网络
			if (!MeTools.isNetAvail(UIFindUserName.this))
				MeTools.showToast(UIFindUserName.this, getString(R.string.no_net_conn));
			else {
				isSending = true;
				MeTools.showDialog(UIFindUserName.this);
				
				new Thread() {
					@Override
					public void run() {
						String rev;
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("tel", phoneNoTxt);
							params.put("code", veriCodeTxt);
							params.put("checkKey", checkKey);
							
							rev = Caller.doPost1(params, null, "https://server.example/customerapp/findusernamestep3");
							FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
							// On a non-TRUE reply the handler also sends 0x110, resetting the SMS
							// button so a new code can be requested at once.
							UIHelper.sendMsgToHandler(handler, 0x334, result);
							
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
									new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}
	
	
	/**
	 * 第四步下一步发送事件
	 * @Title:  doSendStep4
	 */
	private void doSendStep4() {
		// On success checkParam4 has already replaced newPwdTxt with its MD5 digest, so only the
		// digest goes into the password parameter.
		if (checkParam4()) {
			// 判断网络
			if (!MeTools.isNetAvail(UIFindUserName.this))
				MeTools.showToast(UIFindUserName.this, getString(R.string.no_net_conn));
			else {
				isSending = true;
				MeTools.showDialog(UIFindUserName.this);
				
				new Thread() {
					@Override
					public void run() {
						String rev;
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("password", newPwdTxt);
							params.put("checkKey", checkKey);
							
							rev = Caller.doPost1(params, null, "https://server.example/customerapp/findusernamestep4");
							FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
							// A TRUE reply to 0x336 shows a toast and closes the activity after a
							// one-second delay.
							UIHelper.sendMsgToHandler(handler, 0x336, result);
							
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
									new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}
	

	/**
	 * Checks the step-1 fields in screen order and stops at the first problem, showing a single
	 * toast for it. For example, a blank name returns false without reading the other three
	 * fields. Values are stored untrimmed, and trim is used only for the tests.
	 */
	private boolean checkParam1() {
		boolean isBoolean = false;
		
		legalNameTxt = legalName.getText().toString();
		if (TextUtils.isEmpty(legalNameTxt.trim())) {
			MeTools.showToast(UIFindUserName.this, getString(R.string.fu_name_hint));
		} else {
			certiNoTxt = certiNo.getText().toString();
			if (TextUtils.isEmpty(certiNoTxt.trim())) {
				MeTools.showToast(UIFindUserName.this, getString(R.string.fu_certi_hint));
			} else {
				// The ID number must also pass RegularUtil.isIDCard on its trimmed text before the
				// card field is read.
				if (!RegularUtil.isIDCard(certiNoTxt.trim())) {
					MeTools.showToast(UIFindUserName.this, "您输入的证件号码有误请重新输入");
				} else {
					cardNoTxt = cardNo.getText().toString();
					if (TextUtils.isEmpty(cardNoTxt.trim())) {
						MeTools.showToast(UIFindUserName.this, getString(R.string.fu_card_hint));
					} else {
						gosoTxt = goso.getText().toString();
						if (TextUtils.isEmpty(gosoTxt.trim())) {
							MeTools.showToast(UIFindUserName.this, getString(R.string.fu_sogo_hint));
						} else {
							isBoolean = true;
						}
					}
				}
			}
		}
		return isBoolean;
	}

	private boolean checkParam2() {
		boolean isBoolean = true;

		devSNTxt = devSN.getText().toString();
		if (TextUtils.isEmpty(devSNTxt.trim())) {
			//	设备号_empty
			MeTools.showToast(UIFindUserName.this, getString(R.string.fu_sn_hint));
			isBoolean = false;
		}
		return isBoolean;
	}

	/**
	 * Returns true only for a non-blank number that MeTools.isMobileNo accepts, and only if more
	 * than 60000 ms have passed since veriSendTime. Example: an accepted press at 50000 ms
	 * followed by a press at 100000 ms gives a difference of 50000, so the second press is
	 * refused. After 0x110 resets the time to 0, the next press gets through.
	 */
	private boolean isAllowSendVeriCode() {
		boolean isSucc = false;
		phoneNoTxt = phoneNo.getText().toString();
		if (TextUtils.isEmpty(phoneNoTxt.trim())) {
			MeTools.showToast(UIFindUserName.this, getString(R.string.fu_new_phone_hint));
		} else if (!MeTools.isMobileNo(phoneNoTxt)) {
			MeTools.showToast(UIFindUserName.this, getString(R.string.fu_new_phone_err_tips));
		} else {
			//判断是否频发
			Long currTime = new Date().getTime();
			isSucc = (currTime - veriSendTime) > 60000;
			if (isSucc) {
				veriSendTime = currTime;
			}
		}
		return isSucc;
	}


	/**
	 * Runs the same phone checks as isAllowSendVeriCode but without the time limit, then requires
	 * a non-blank verification code.
	 */
	private boolean checkParam3() {
		boolean isBoolean = false;
		phoneNoTxt = phoneNo.getText().toString();
		if (TextUtils.isEmpty(phoneNoTxt.trim())) {
			MeTools.showToast(UIFindUserName.this, getString(R.string.fu_new_phone_hint));
		} else if (!MeTools.isMobileNo(phoneNoTxt)) {
			MeTools.showToast(UIFindUserName.this, getString(R.string.fu_new_phone_err_tips));
		} else {
			veriCodeTxt = veriCode.getText().toString();
			if (TextUtils.isEmpty(veriCodeTxt.trim())) {
				//	验证码_empty
				MeTools.showToast(UIFindUserName.this, getString(R.string.fu_veri_code_hint));
			} else {
				isBoolean = true;
			}
		}
		return isBoolean;
	}

	/**
	 * The blank-field checks stop at the first problem. Matching, length and character rules are
	 * left to processCheckPwd, and hashing happens only after all of them pass.
	 */
	private boolean checkParam4() {
		boolean isBoolean = false;

		newPwdTxt = newPwd.getText().toString();
		if (TextUtils.isEmpty(newPwdTxt.trim())) {
			//	新密码_empty
			MeTools.showToast(UIFindUserName.this, getString(R.string.fu_pwd_hint));
		} else {
			newPwdAgainTxt = newPwdAgain.getText().toString();
			if (TextUtils.isEmpty(newPwdAgainTxt.trim())) {
				//	重复密码_empty
				MeTools.showToast(UIFindUserName.this, getString(R.string.fu_pwd_again_hint));
			} else {
				if (processCheckPwd(newPwdTxt, newPwdAgainTxt)) {
					newPwdTxt = MeTools.md5(newPwdTxt);
					isBoolean = true;
				}
			}
		}
		return isBoolean;
	}


	/**
	 * 检查密码
	 * @param newPWDString
	 * @param newPWDAgainString
	 * @return
	 */
	private boolean processCheckPwd(String newPWDString, String newPWDAgainString) {
		// Unlike the checkParam methods, this checks every rule, so one bad password can show two
		// toasts, for example mismatched fields that are also too short. Length and character
		// failures exclude each other, since checkPwd returns only one code.
		boolean isOk = true;

		if (!newPWDString.equals(newPWDAgainString)) {
			//	新密码与重复密码不一致
			MeTools.showToast(UIFindUserName.this, getString(R.string.chg_not_equal_pwd_hint));
			isOk = false;
		}
		if (checkPwd(newPWDString) == 0) {
			//	密码长度为8-16位
			MeTools.showToast(UIFindUserName.this, getString(R.string.chg_input_8_16));
			isOk = false;
		}
		if (checkPwd(newPWDString) == -100) {
			//	密码应包括数字和字母
			MeTools.showToast(UIFindUserName.this, getString(R.string.chg_input_num_letter));
			isOk = false;
		}
		return isOk;
	}

	/**
	 * 长度不在8-16个字符之间返回0
	 * 同时包含数字和字母返回100
	 * 否则返回-100
	 * @param pwd
	 * @return
	 */
	private int checkPwd(String pwd) {
		// The result starts at -100 and becomes 100 only when a digit and an ASCII letter are both
		// present, and length is judged first. Examples: "abc1" gives 0, "abcdefgh" gives -100,
		// "abc12345" gives 100. Other characters are allowed but count toward nothing.
		int flag = -100;
		boolean isNumber = false;
		boolean isUpper = false;
		boolean isLower = false;
		if (pwd.length() < 8 || pwd.length() > 16) {
			return flag = 0;
		} else {
			// 判断数字，大小写字母
			for (int i = 0; i < pwd.length(); i++) {
				char a = pwd.charAt(i);
				if (a >= '0' && a <= '9') {
					isNumber = true;
				}
				if (a >= 'A' && a <= 'Z') {
					isUpper = true;
				}
				if (a >= 'a' && a <= 'z') {
					isLower = true;
				}
			}
			if (isNumber && (isUpper || isLower)) {
				flag = 100;
			}
		}
		return flag;
	}



	/**
	 * Time in milliseconds of the last accepted SMS press, or 0 after a countdown ends. Resetting
	 * it to 0 lets the next press pass the 60000 ms test.
	 */
	private long veriSendTime = 0l;
	/**
	 * Created during activity construction on the main thread, so request threads reach the views
	 * only through messages posted here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Request replies clear isSending and close any progress dialog; countdown ticks
			// (0x109, 0x110) leave both alone.
			if (msg.what != 0x0109 && msg.what != 0x110) {
				isSending = false;

				MeTools.closeDialog();
			}
			switch (msg.what) {
			case 0x0109://倒计时
				// Each tick removes any other queued tick before scheduling the next, so only one
				// countdown chain runs even if 0x109 is posted again. Starting from 60, the label
				// shows 60, 59 … 1 one second apart, and the tick carrying 0 sends 0x110.
				handler.removeMessages(0x0109);
				int tick = msg.arg1;
				if (tick > 0) {
					MeA.i("ticker..." + tick);
					sendVeriCode.setText("    " + getString(R.string.fu_veri_minute, Integer.valueOf(tick)) + "    ");
					UIHelper.sendMsgToHandler(handler, 0x0109, tick - 1, 1000L);
				} else {
					UIHelper.sendMsgToHandler(handler, 0x110);
				}
				break;
			case 0x110://结束倒计时
				// Resetting veriSendTime lets isAllowSendVeriCode accept the next press at once.
				// Removing pending ticks keeps a stale tick from overwriting the restored label.
				veriSendTime = 0l;
				sendVeriCode.setText(getString(R.string.fu_veri_code_btn_hint));
				handler.removeMessages(0x0109);
				break;
			case MeA.HANDLE_ERR://网络或服务端异常
				// For error code 823, the message text is used as a key into
				// AppContext.mEMsgCodeMap with CodeType.LT. Otherwise showCommonErr handles the
				// error first, and if it returns false the raw message is shown.
				WSError err = (WSError) msg.obj;
				if(err.getErrCode() == 823){
					MeTools.showToast(UIFindUserName.this, AppContext.mEMsgCodeMap.getByCode(err.getMessage(), CodeType.LT));
				}else if (!MeTools.showCommonErr(UIFindUserName.this, err)) {
				    MeTools.showToast(UIFindUserName.this, err.getMessage());
				}
				break;
			case 0x332://发送第1步报文
				FindUsrNameResult result = (FindUsrNameResult) msg.obj;
				// Only TRUE supplies a checkKey. MULT leaves it unset until step 2's TRUE reply
				// provides one. Any other resultCode does nothing beyond the dialog closing above.
				if ("TRUE".equals(result.resultCode)) {
					// 成功
					checkKey = result.resultMsg;
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.VISIBLE);
					stepFinishLayout.setVisibility(View.GONE);

				} else if ("MULT".equals(result.resultCode)) {
					//需进一步验证设备号
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.VISIBLE);
					step3Layout.setVisibility(View.GONE);
					stepFinishLayout.setVisibility(View.GONE);

				} else if ("FALSE".equals(result.resultCode)) {
					MeTools.showToast(UIFindUserName.this, result.resultMsg);
				}
				break;
			case 0x333://发送第2步报文
				FindUsrNameResult result2 = (FindUsrNameResult) msg.obj;
				if ("TRUE".equals(result2.resultCode)) {
					// 成功
					checkKey = result2.resultMsg;
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.VISIBLE);
					stepFinishLayout.setVisibility(View.GONE);

				} else {
					MeTools.showToast(UIFindUserName.this, result2.resultMsg);
				}
				break;
			case 0x334://第3步提交验证码
				FindUsrNameResult result3 = (FindUsrNameResult) msg.obj;
				if ("TRUE".equals(result3.resultCode)) {
					// 成功
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.GONE);
					stepFinishLayout.setVisibility(View.VISIBLE);
				} else {
					MeTools.showToast(UIFindUserName.this, result3.resultMsg);
					UIHelper.sendMsgToHandler(handler, 0x110);
				}
				break;
			case 0x335://第3步发送验证码
				FindUsrNameResult resultV = (FindUsrNameResult) msg.obj;
				// A TRUE reply only shows a toast, and the countdown started in onClick keeps
				// running.
				if ("TRUE".equals(resultV.resultCode)) {
					MeTools.showToast(UIFindUserName.this, getString(R.string.fu_veri_code_succ_tip));
				} else {
					MeTools.showToast(UIFindUserName.this, resultV.resultMsg);
					UIHelper.sendMsgToHandler(handler, 0x110);
				}
				break;
			case 0x336:
				FindUsrNameResult result4 = (FindUsrNameResult) msg.obj;
				if ("TRUE".equals(result4.resultCode)) {
					// 成功
					MeTools.showToast(UIFindUserName.this, getString(R.string.fu_finish_tip));
					// The delay keeps the success toast on screen for a second before finish is
					// called.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							finish();
						}
					}, 1000);
				} else {
					MeTools.showToast(UIFindUserName.this, result4.resultMsg);
				}
				break;
			default:
				break;
			}
		}
	};
}
