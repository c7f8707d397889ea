/*
 * Shows a phone registration form with phone, SMS code and password fields, a send-code button and
 * a register button. Each edit in any of the three fields re-runs checkisEmpty, which greys out
 * and disables registration until all three hold text. Sending the code and registering both go
 * through MobileExtraserverModel. On a non-null reply, mSendCodeCall starts a countdown on
 * mHandler and mRegisteCall closes the screen. The countdown state in mCount is shared by the
 * send-code callback and the handler, and onDestroy drops pending ticks.
 */
package com.bramelin.mobile.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.widget.ExpandableEditText;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.tendcloud.tenddata.TCAgent;

public class UIRegiste extends Activity implements View.OnClickListener,
		TextWatcher {
	private ExpandableEditText mEtPhone, mEtAuthCode, mEtPassWord;
	private ImageView mIsVisible;
	private TextView mTvGetAuthCode;
	private Button mBtRegist;
	/**
	 * Message code for one countdown tick on mHandler.
	 */
	private static final int COUNT_DOWN = 1;
	/**
	 * Seconds left before the send-code button is re-enabled; it is reset to 60 once it reaches 0.
	 */
	private int mCount = 60;
	private MobileExtraserverModel model;
	private ImageView mRight;
	/**
	 * Event id passed to TCAgent when a registration that passed checkData is submitted.
	 */
	private String talkingDataHomeEvenTId = "注册";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		init();
	}

	@Override
	protected void onDestroy() {
		// Drops queued countdown ticks so handleMessage does not touch this activity's views after
		// it is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void init() {

		((TextView) findViewById(R.id.tv_header_title))
				.setText(R.string.regist_btn);
		findViewById(R.id.tv_header_left_btn).setVisibility(View.GONE);
		mRight = (ImageView) findViewById(R.id.iv_header_right_btn);
		mRight.setVisibility(View.VISIBLE);
		mRight.setImageResource(R.drawable.icon_registered_close);
		mRight.setOnClickListener(this);

		mEtPhone = (ExpandableEditText) findViewById(R.id.et_register_phone);
		mEtAuthCode = (ExpandableEditText) findViewById(R.id.et_register_auth_code);
		mEtPassWord = (ExpandableEditText) findViewById(R.id.et_register_password);
		mTvGetAuthCode = (TextView) findViewById(R.id.tv_register_get_auth_code);
		mBtRegist = (Button) findViewById(R.id.bt_register_regist);

		mTvGetAuthCode.setOnClickListener(this);
		mBtRegist.setOnClickListener(this);
		// The button starts clickable but grey; the first text change in any field hands its state
		// to checkisEmpty.
		mBtRegist.setClickable(true);
		mBtRegist.setBackgroundResource(R.drawable.shape_bt_gray);
		mEtPhone.addTextChangedListener(this);
		mEtAuthCode.addTextChangedListener(this);
		mEtPassWord.addTextChangedListener(this);

		mIsVisible = (ImageView) findViewById(R.id.iv_register_password_state);
		mIsVisible.setOnClickListener(this);
		mIsVisible.setImageResource(R.drawable.icon_pwd_hidden);

		model = new MobileExtraserverModel(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_register_get_auth_code:// 获得认证码
			// Sending a code checks the number with Tools.isPhone, while registration checks it
			// with Tools.isMobileNo in checkData.
			if (Tools.isPhone(Tools.s(mEtPhone))) {
				model.regSendIdencode(Tools.s(mEtPhone), mSendCodeCall);
			} else {
				Tools.showNotify(this, getString(R.string.forgot_phone_error));
			}
			break;
		case R.id.iv_register_password_state:

			// Only the exact TEXT|PASSWORD input type counts as hidden; any other type is switched
			// back to hidden in the else branch.
			if (mEtPassWord.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mIsVisible.setImageResource(R.drawable.icon_pwd_show);
				// Moves the cursor to the end of the text after the input type change.
				mEtPassWord.setSelection(mEtPassWord.getText().length());
			} else {
				mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mIsVisible.setImageResource(R.drawable.icon_pwd_hidden);
				mEtPassWord.setSelection(mEtPassWord.getText().length());
			}

			break;
		case R.id.bt_register_regist:// 注册
			// checkData shows its own notice on failure, so a failed check simply does nothing
			// here.
			if (checkData()) {
				TCAgent.onEvent(this, talkingDataHomeEvenTId, "提交注册");
				model.registe(Tools.s(mEtPhone), Tools.s(mEtPassWord),
						Tools.s(mEtAuthCode), mRegisteCall);
			}
			break;
		case R.id.iv_header_right_btn:
			finish();
			overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
			break;
		}
	}

	/**
	 * Checks, in this order, empty phone, phone format, empty code, empty password, password
	 * length and password mix, stopping at the first failure with its notice; returns true only
	 * when all pass.
	 */
	private boolean checkData() {
		// 手机号是否为空
		if ("".equals(Tools.s(mEtPhone))) {
			Tools.showNotify(this, getString(R.string.login_usname_hint));
			return false;
		}

		if (!Tools.isMobileNo(Tools.s(mEtPhone))) {
			Tools.showNotify(this, getString(R.string.fu_new_phone_err_tips));
			return false;
		}

		// 验证码是否为空
		if ("".equals(Tools.s(mEtAuthCode))) {
			Tools.showNotify(this, getString(R.string.fu_veri_code_hint));
			return false;
		}

		// 密码是否为空
		if ("".equals(Tools.s(mEtPassWord))) {
			Tools.showNotify(this, getString(R.string.plz_enter_pin));
			return false;
		}

		// A return of 100 passes both this check and the next one.
		if (checkPwd(Tools.s(mEtPassWord)) == 0) {
			Tools.showNotify(this, getString(R.string.input_8_16));
			return false;
		}

		if (checkPwd(Tools.s(mEtPassWord)) == -100) {
			Tools.showNotify(this, getString(R.string.input_num_letter));
			return false;
		}

		return true;
	}

	/**
	 * 判断密码是否符合要求
	 * 
	 * @param pwd
	 *            密码
	 * @return 符合返回100，长度不在8到16位之间返回0，不同时含数字和字母返回-100
	 */
	private int checkPwd(String pwd) {
		// Length is checked before any characters are scanned, so "abc1" (4 chars) returns 0 and
		// so does a 17-character password.
		if (pwd.length() < 8 || pwd.length() > 16) {
			return 0;
		}

		boolean pwd16 = false;
		boolean pwd1 = false;
		boolean pwd2 = false;
		for (int i = 0; i < pwd.length(); i++) {
			// The ASCII ranges are 48–57 for digits, 65–90 for uppercase and 97–122 for lowercase
			// letters. "abcd1234" sets both flags and returns 100, "abcdefgh" never sets pwd1 and
			// returns -100, and other characters affect neither flag.
			if (pwd.charAt(i) >= 48 && pwd.charAt(i) <= 57) {
				pwd1 = true;
			}

			if (pwd.charAt(i) >= 65 && pwd.charAt(i) <= 90) {
				pwd2 = true;
			}

			if (pwd.charAt(i) >= 97 && pwd.charAt(i) <= 122) {
				pwd2 = true;
			}
			// Recomputed on every character; the flags are never reset, so once true it stays
			// true.
			pwd16 = pwd1 && pwd2;
		}

		if (!pwd16) {
			return -100;
		}
		return 100;
	}

	private GenericsCallback2<JSONEntity<Object>> mSendCodeCall = new GenericsCallback2<JSONEntity<Object>>() {
		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			// A null response does nothing, leaving the send-code button usable.
			if (response != null) {
				Tools.showNotify(UIRegiste.this, getString(R.string.forgot_code_sent));
				mTvGetAuthCode.setClickable(false);
				mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_back);
				// Clearing pending ticks before sending the first keeps a single countdown chain,
				// so a repeated success does not make the count run twice as fast.
				mHandler.removeMessages(COUNT_DOWN);
				mHandler.sendEmptyMessage(COUNT_DOWN);
			}
		}

	};

	private GenericsCallback2<JSONEntity<Object>> mRegisteCall = new GenericsCallback2<JSONEntity<Object>>() {
		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			if (response != null) {
				// Success closes the screen with the same animation as the close button.
				Tools.showNotify(UIRegiste.this, getString(R.string.regist_result_1));
				finish();
				overridePendingTransition(R.anim.activity_up_in,
						R.anim.activity_up_out);
			}
		}

	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case COUNT_DOWN:
				// Trace: the first tick turns 60 into 59 and shows "59" plus the resend text, and
				// each later tick follows one second after. The tick after the one showing 0
				// resets mCount to 60 and re-enables the button, about 60 s after the code was
				// sent.
				if (mCount == 0) {
					mCount = 60;
					mTvGetAuthCode.setClickable(true);
					mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_authcode_can_use);
					mTvGetAuthCode.setText(getString(R.string.t0_int_qp_get));
				} else {
					--mCount;
					mTvGetAuthCode
							.setText(mCount + getString(R.string.t0_int_qp_rsend));
					mHandler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
				}
				break;
			}
		}
	};

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		checkisEmpty();
	}

	/**
	 * Runs after every text change in any of the three fields.
	 */
	private void checkisEmpty() {
		if ("".equals(Tools.s(mEtPhone)) || "".equals(Tools.s(mEtAuthCode))
				|| "".equals(Tools.s(mEtPassWord))) {
			mBtRegist.setBackgroundResource(R.drawable.shape_bt_gray);
			mBtRegist.setClickable(false);
		} else {
			mBtRegist.setBackgroundResource(R.drawable.selector_button_manage_bg);
			mBtRegist.setClickable(true);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the slide animation; the method returns false for every key and never
		// calls super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
		}
		return false;
	}
}
