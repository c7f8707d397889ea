/*
 * Changes the logged-in customer's password. checkParam reads the three fields, applies the match,
 * length and letter-plus-digit rules, and MD5-hashes the old and new passwords. doSend then posts
 * them on a background thread, and the outcome returns as a message to handler on the main thread.
 * isSending blocks a second submit until that message arrives.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码页面
 *
 */
public class UIChgPwd extends Activity implements View.OnClickListener {

	private EditText oldPwdET,newPwdET,againPwdET;
	/**
	 * Filled by checkParam; after a passing check, oldPwdParam and newPwdParam hold MD5 hashes
	 * rather than the typed text.
	 */
	private String oldPwdParam,newPwdParam,againPwdParam;

	private boolean isSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd_1);
		setViews();
	}

	private void setViews(){
		((TextView)findViewById(R.id.tv_header_title)).setText(R.string.chg_pwd_title);
		findViewById(R.id.iv_header_left_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_header_left_btn).setOnClickListener(this);
		oldPwdET = (EditText)findViewById(R.id.chg_old_pwd_001);
		newPwdET = (EditText)findViewById(R.id.chg_new_pwd_001);
		againPwdET = (EditText)findViewById(R.id.chg_again_pwd_001);
		findViewById(R.id.chg_ok_001).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.iv_header_left_btn:
			finish();
			break;
		case R.id.chg_ok_001:
			// Taps are ignored while a request is running.
			if(!isSending){
				doSend();
			}
			break;

		default:
			break;
		}
	}

	private void doSend(){
		if(checkParam()){
			// With no network nothing is sent and isSending stays false, so the user can try
			// again.
			if(!Tools.isNetAvail(UIChgPwd.this)){
				Tools.showToast(this, getString(R.string.no_net_conn));
			}else{
				isSending = true;
				Tools.showDialog(UIChgPwd.this);

				// Network work runs off the main thread; each outcome ends in a message to
				// handler, which resets isSending and closes the dialog.
				new Thread(){
					public void run(){
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("oldPassword", oldPwdParam);
							params.put("newPassword", newPwdParam);
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.paycenter.example/mes/user/resetpassword");
							LefuTMsgParser.parseChgPwd(rev);
							// Reaching this line means neither the post nor the parse threw.
							UIHelper.sendMsgToHandler(handler, A.CHG_PWD_SUCCESS);
						}catch(WSError err){
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
						}catch(Exception e){
							// Any other exception becomes a WSError built from A.FINAL_ERR, so the
							// handler only has to read one error type.
							LefuLogger.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
									new WSError(A.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Checks the fields in the order old, new, again; the first one that is blank after trimming
	 * shows its hint and stops the check. Emptiness is judged on trimmed text, but the untrimmed
	 * text is what gets hashed.
	 */
	private boolean checkParam(){
		boolean valid = false;
		oldPwdParam = oldPwdET.getText().toString();
		if(TextUtils.isEmpty(oldPwdParam.trim())){
			Tools.showToast(this, getString(R.string.chg_old_pwd_hint));
		}else{
			newPwdParam = newPwdET.getText().toString();
			if(TextUtils.isEmpty(newPwdParam.trim())){
				Tools.showToast(this, getString(R.string.chg_new_pwd_hint));
			}else{
				againPwdParam = againPwdET.getText().toString();
				if(TextUtils.isEmpty(againPwdParam.trim())){
					Tools.showToast(this, getString(R.string.chg_again_pwd_hint));
				}else{
					if(processCheckPwd(newPwdParam,againPwdParam)){
						// Hashing happens only when every rule passes, so a failed check leaves
						// the plain text in the params.
						newPwdParam = Tools.md5(newPwdParam);
						oldPwdParam = Tools.md5(oldPwdParam);
						valid = true;
					}
				}
			}
		}

		return valid;
	}

	/**
	 * Created during construction on the main thread, so its messages run on the UI thread, where
	 * the dialog and toasts can be used.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			Tools.closeDialog();
			switch (msg.what) {
			case A.CHG_PWD_SUCCESS:
				Tools.showToast(UIChgPwd.this, getString(R.string.chg_success));
				UIHelper.hideInputMethod(UIChgPwd.this);
				finish();
				break;
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error code 792 goes to the shared error routine. Other errors first try the
				// common error display and, if that does not handle them, show the error's
				// message.
				if(err.getErrCode() == 792){
					UIHelper.commErrProcess(UIChgPwd.this, err);
				}else{
					if(!Tools.showCommonErr(UIChgPwd.this, err)){
						Tools.showToast(UIChgPwd.this, err.getMessage());
					}
				}
				break;

			default:
				break;
			}
		}
	};

	private boolean processCheckPwd(String newPWD,String newPWDAgain){
		// All three checks run even after one fails, so input that both mismatches and is too
		// short shows two toasts.
		boolean isOk=true;
		//检查两次输入密码是否相同;

		if(!newPWD.equals(newPWDAgain)){
			Tools.showToast(UIChgPwd.this, getString(R.string.chg_not_equal_pwd_hint));
			isOk=false;
		}

		// 密码:字母+数字，8-16位。

		if(checkPwd(newPWD)==0){
			Tools.showToast(UIChgPwd.this, getString(R.string.chg_input_8_16));
			isOk=false;}

		if(checkPwd(newPWD)==-100){
			Tools.showToast(UIChgPwd.this, getString(R.string.chg_input_num_letter));
			isOk=false;
		}

		return isOk;
	}

	/**
	 * Returns 0 when the length is outside 8 to 16, 100 when there is at least one ASCII digit and
	 * one ASCII letter, and -100 otherwise. For example, "abc12345" gives 100, "abcdefgh" gives
	 * -100 and "ab1" gives 0; other characters are allowed and do not count toward either group.
	 */
	private  int checkPwd(String pwd) {
		int result = 0;
		boolean number = false;
		boolean character = false;
		if (pwd.length() >= 8 && pwd.length() <= 16) {
			for (int i = 0; i < pwd.length(); i++) {

				char a = pwd.charAt(i);
				// In ASCII, 48-57 are '0'-'9', 65-90 are 'A'-'Z' and 97-122 are 'a'-'z'.
				if (a >= 48 && a <= 57) {
					number = true;
				}
				if (a >= 65 && a <= 90) {
					character = true;
				}
				if (a >= 97 && a <= 122) {
					character = true;
				}

			}
			if (number && character) {
				result = 100;
			} else {
				result = -100;
			}
		} else {
			result = 0;
		}
		return result;
	}
}
