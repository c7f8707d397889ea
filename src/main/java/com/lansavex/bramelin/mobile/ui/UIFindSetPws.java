/*
 * Lets a user who has passed the earlier recovery steps choose a new password. The activity reads
 * checkey, customer_num and phoneNoParam from its launching Intent and validates the two typed
 * entries. It then posts the MD5 of the password, together with those values, from a background
 * thread. The worker hands the parsed reply, or a WSError, to the handler, which was created on
 * the main thread. That handler clears isSending and the dialog, then either opens UILogin after
 * one second with the credentials as extras or shows an error toast.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.FindUsrNameResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

public class UIFindSetPws extends Activity implements View.OnClickListener{
	
	private String newPwdTxt, newPwdAgainTxt;
	private EditText fu_pwd_et_001, fu_pwd_again_et_001;
	private Button next_btn_004;
	private String UIFINDSETPWS = "999";
	private String FIND_SET_PWS = "123";//重置密码标记
	private String checkey,customer_num,phoneNoParam;
	
	// 提交操作成功标志
	protected static final int FIND_USRNAME_SUCCESS_STEP04 = 0;
	
	// 是否正在发送请求;
	private boolean isSending = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 setContentView(R.layout.me_find_set_new_psw);
		 AppContext.FIND_SET_PSW = FIND_SET_PWS;
		 // Each extra is null if the launching screen did not supply it; the values are only used
		 // later, in the request and in the UILogin intent.
		 checkey = getIntent().getStringExtra("checkey");
		 customer_num = getIntent().getStringExtra("customer_num");
		 phoneNoParam = getIntent().getStringExtra("phoneNoParam");

			MeA.i("checkey--set------   : " +checkey);
			MeA.i("customer_num--set------   : " +customer_num);
			MeA.i("phoneNoParam--set------   : " +phoneNoParam);

		initView();

	}

	private void initView() {
		fu_pwd_et_001 = (EditText) findViewById(R.id.fu_pwd_et_001);
		fu_pwd_again_et_001 = (EditText) findViewById(R.id.fu_pwd_again_et_001);
		next_btn_004 = (Button) findViewById(R.id.next_btn_004);
		next_btn_004.setOnClickListener(this);
	}
	
	
	/**
	 * Built during activity construction, so its messages and delayed runnables run on the main
	 * thread, where toasts and activity switches are allowed.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Reset first so that any reply, success or error, lets the button send again.
			isSending = false;
			MeTools.closeDialog();
			switch (msg.what) {

			case FIND_USRNAME_SUCCESS_STEP04:
				FindUsrNameResult result4 = (FindUsrNameResult) msg.obj;
				MeA.i("设置密码————————  ："+ result4);
				MeA.i("设置密码——msg——  ："+ result4.resultMsg);
				// Only the exact uppercase string TRUE counts as success; any other code,
				// including null, shows resultMsg instead.
				if ("TRUE".equals(result4.resultCode))
				{
					MeTools.showToast(UIFindSetPws.this, getString(R.string.fu_new_pws));
			
					// The one-second delay lets the success toast be seen before this activity
					// finishes; the runnable runs on this same handler.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MeA.i("newPwdAgainTxt--重置密码---");
							MeA.i("newPwdAgainTxt--重置密码---"+UIFINDSETPWS);
							MeA.i("newPwdAgainTxt--重置密码---"+phoneNoParam);
							MeA.i("newPwdAgainTxt--重置密码---"+customer_num);

							Intent intent = new Intent(UIFindSetPws.this,com.bramelin.mobile.ui.UILogin.class);
							intent.putExtra("setpws", UIFINDSETPWS);//重置密码--
							intent.putExtra("username", phoneNoParam);//重置
							// newPwdAgainTxt still holds the typed text, because checkParam4
							// replaced only newPwdTxt with its MD5 hash.
							intent.putExtra("userpass", newPwdAgainTxt);//重置
							intent.putExtra("usercustno", customer_num);//重置
							startActivity(intent);
							finish();

						}
					}, 1000);
				}
				else
				{
					MeTools.showToast(UIFindSetPws.this, result4.resultMsg);
				}
				break;
			
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
					// For code 823 the message is looked up in the message-code map with
					// CodeType.LT; other errors go to showCommonErr first, and the raw message is
					// shown only when it returns false.
					if (err.getErrCode() ==823 ) {
						MeTools.showToast(UIFindSetPws.this,
								AppContext.mEMsgCodeMap.getByCode(err.getMessage(), CodeType.LT));
					} else if (!MeTools.showCommonErr(UIFindSetPws.this, err)) {
						MeTools.showToast(UIFindSetPws.this, err.getMessage());
					}
				break;

			default:
				break;
			}
		}

	};
	
	/**
	 * Reads the fields in order and stops at the first blank one, where whitespace-only counts as
	 * blank. On success newPwdTxt is overwritten with its MD5 hash, so it must not be hashed
	 * again.
	 */
	private boolean checkParam4() {
		boolean isOk = false;
		newPwdTxt = fu_pwd_et_001.getText().toString();
		if (TextUtils.isEmpty(newPwdTxt.trim()))
		{
			MeTools.showToast(this, getString(R.string.fu_pwd_hint));
		}
		else
		{
			newPwdAgainTxt = fu_pwd_again_et_001.getText().toString();
			if (TextUtils.isEmpty(newPwdAgainTxt.trim()))
			{
				MeTools.showToast(this, getString(R.string.fu_pwd_again_hint));
			}
			else
			{
				if(processCheckPwd(newPwdTxt ,newPwdAgainTxt))
				{
					newPwdTxt=MeTools.md5(newPwdTxt);
					isOk = true;
				}
				else
				{
					isOk = false;
					
				}

			}
		}
		return isOk;
	}
	
	/**
	 * Each failing rule shows its own toast and clears isOk independently, and only the first
	 * entry's strength is tested.
	 */
	private boolean processCheckPwd(String NewPWD,String NewPWDAgain) { // 对密码的校验

		boolean isOk = true;

		if (!NewPWD.equals(NewPWDAgain)) {
			MeTools.showToast(this, getString(R.string.chg_not_equal_pwd_hint));
			isOk = false;
		}

		if (checkPwd(NewPWD) == 0) {
			MeTools.showToast(this, getString(R.string.chg_input_8_16));
			isOk = false;
		}
		if (checkPwd(NewPWD) == -100) {
			MeTools.showToast(this, getString(R.string.chg_input_num_letter));
			isOk = false;
		}
		return isOk;

	}
	
	// 判断输入密码的强度 8-16位字母大小写 数字
	private int checkPwd(String NewPWD) {

		// Returns 0 when the length is outside 8 to 16, 100 when the text has an ASCII digit and
		// an ASCII letter, and -100 otherwise. Examples: abc12345 (8 chars) gives 100, abcdefgh
		// gives -100, abc123 gives 0.
		int val = 0;

		if (NewPWD.length() >= 8 && NewPWD.length() <= 16) {

			boolean isDigit = false;// 定义一个boolean值，用来表示是否包含数字
			boolean isLetter = false;// 定义一个boolean值，用来表示是否包含字母

			for (int i = 0; i < NewPWD.length(); i++) { // 循环遍历字符串
				if (NewPWD.charAt(i) >= '0' && NewPWD.charAt(i) <= '9') {// 按字符范围判断是否为数字
					// charAt方法可以获取指定索引处的字符
					isDigit = true;
				}
				if (NewPWD.charAt(i) >= 'A' && NewPWD.charAt(i) <= 'Z') {// 按字符范围判断是否为大写字母
					isLetter = true;
				}
				if (NewPWD.charAt(i) >= 'a' && NewPWD.charAt(i) <= 'z') {// 按字符范围判断是否为小写字母
					isLetter = true;
				}
			}
			if (isDigit && isLetter) {

				val = 100;

			} else {

				val = -100;
			}
		}
		return val;

	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.next_btn_004:
			// Taps while a request is in flight are ignored.
			if (!isSending)
				doSendStep4();
			break;

		default:
			break;
		}
	}



	private void doSendStep4() {
		if (checkParam4()) {
			if (!MeTools.isNetAvail(this))
				MeTools.showToast(this, getString(R.string.no_net_conn));
			else {
				// Set before the thread starts, so a second tap during the network call is
				// dropped.
				isSending = true;
				MeTools.showDialog(UIFindSetPws.this);
				new Thread() {

					@Override
					public void run() {
						try {

							//password、customerNo、checkKey
							Map<String, String> params = new HashMap<String, String>();
							params.put("password", newPwdTxt);
							params.put("customerNo", customer_num);
							params.put("checkKey", checkey);
							MeA.i("重置密码-------customerNo="+customer_num);

							String url = "https://api.example/customerapp/setnewpassword";


							// No extra headers are passed for this request.
							Map<String, String> header = null;
							String rev = Caller.doPost1(params, header, url);

							// Posting and parsing run off the main thread; the result goes only
							// through the handler, which does the UI work.
							FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
							UIHelper.sendMsgToHandler(handler,FIND_USRNAME_SUCCESS_STEP04, result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();

			}
		}
	}
	
}
