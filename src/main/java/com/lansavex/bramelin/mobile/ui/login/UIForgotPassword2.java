/*
 * Runs the final step of password recovery, using the customer list and phone number passed in by
 * UIForgotPassword. The user picks a customer in a DialogCustomSelect, which shows or hides two
 * extra identity fields depending on whether that customer has a customer number, and then enters
 * a new password. Pressing complete first checks the password locally, then calls setPassword on a
 * pooled worker thread. The worker stores the reply in mEntity and posts a success or failure code
 * to mHandler. On success, mHandler shows the message and returns to UILogin.
 */
package com.lansavex.bramelin.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UILogin;
import com.lansavex.lefu.verify.annotation.Verify;
import com.lansavex.lefu.verify.frame.VerifyFrame;
import com.lansavex.lefu.verify.util.Type;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.model.CustomerAppModel;
import com.lansavex.bramelin.mobile.ui.dialog.DialogCustomSelect;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.responseBean.CustomBean;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;

import java.util.ArrayList;
import java.util.List;

public class UIForgotPassword2 extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, VerifyFrame.OnAllowSubmitListener, VerifyFrame.OnErrorListener {

	private CustomerAppModel mModel;

	private Button mBtnNext;
	@Verify
	private TextView mTvCustom;
	private TextView mTvFarenLabel;
	@Verify(type=Type.ID_CARD)
	private EditText mEtFaren;
	private TextView mTvJiesuanLabel;
	@Verify
	private EditText mEtJiesuan;
	@Verify(type=Type.PASSWORD)
	private EditText mEtPassWord;
	private CheckBox mCbState;
	private DialogCustomSelect mDialog;
	/**
	 * Set by setCheckedItem; the complete action reads its customer number.
	 */
	private CustomBean mCustomBean;
	private VerifyFrame mVerifyFrame;
	private View mLine0;
	private View mLine2;
	private String mPhone;

	private List<CustomBean> mDataList = new ArrayList<>();
	/**
	 * Written on the worker thread and read by mHandler after the posted message arrives.
	 */
	private JSONEntity mEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_forgot_password2);

		findViewById(R.id.iv_header_right_btn).setOnClickListener(this);
		// 初始化model
		mModel = new CustomerAppModel(this);
		mVerifyFrame = new VerifyFrame();
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// UIForgotPassword puts this extra from its getpasswordNext reply.
		mDataList = (ArrayList<CustomBean>) getIntent().getSerializableExtra(
				"bean");
		mPhone = getIntent().getStringExtra("phone");
		// 初始化头部
		((TextView) findViewById(R.id.tv_header_title))
				.setText(R.string.login_find_pwd);

		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

		mBtnNext = (Button) findViewById(R.id.btn_complete);
		mTvCustom = (TextView) findViewById(R.id.tv_forgot_custom);
		mTvFarenLabel = (TextView) findViewById(R.id.tv_forgot_faren_label);
		mEtFaren = (EditText) findViewById(R.id.et_forgot_faren);
		mTvJiesuanLabel = (TextView) findViewById(R.id.tv_forgot_jiesuan_label);
		mEtJiesuan = (EditText) findViewById(R.id.et_forgot_jiesuan);
		mEtPassWord = (EditText) findViewById(R.id.et_forgot_new_pwd);
		mCbState = (CheckBox) findViewById(R.id.cb_forgot_password_state);

		mLine0 = findViewById(R.id.v_line_0);
		mLine2 = findViewById(R.id.v_line_2);

		mBtnNext.setOnClickListener(this);
		mTvCustom.setOnClickListener(this);
		mCbState.setOnCheckedChangeListener(this);

		// The dialog is built with mDataList, so the list has to be read from the intent earlier
		// in this method.
		mDialog = new DialogCustomSelect(this, mDataList);
		mVerifyFrame.register(this);
		mVerifyFrame.setOnAllowSubmitListener(this);
		mVerifyFrame.setOnErrorListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Changing the input type can move the cursor, so it is placed back at the end of the
		// text.
		mEtPassWord.setSelection(MeTools.s(mEtPassWord).length());
	}

	private void isHasCustom(boolean isHas) {
		// When isHas is true, shows and enables the two identity fields with their labels and
		// divider lines; otherwise hides and disables them.
		int visable = View.GONE;
		if (isHas) {
			visable = View.VISIBLE;
		}

		mTvFarenLabel.setVisibility(visable);
		mEtFaren.setVisibility(visable);
		mEtFaren.setEnabled(isHas);

		mTvJiesuanLabel.setVisibility(visable);
		mEtJiesuan.setVisibility(visable);
		mEtJiesuan.setEnabled(isHas);

		mLine0.setVisibility(visable);
		mLine2.setVisibility(visable);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_header_left_btn:
			finish();
			break;

		case R.id.tv_forgot_custom:
			mDialog.show();
			break;
		case R.id.btn_complete:

			if (validate()) {
				// The request runs off the main thread, and all resulting UI work is done in
				// mHandler.
				AppContext.mPool.execute(new Runnable() {

					@Override
					public void run() {
						try {
							mEntity = mModel
									.setPassword(mPhone,
											MeTools.s(mEtPassWord),
											mCustomBean
													.getCustomerNo(),
											MeTools.s(mEtFaren),
											MeTools.s(mEtJiesuan));
							// Only return code 0000 counts as success; with any other code the
							// handler shows mEntity's message.
							if ("0000".equals(mEntity.getReturnCode())) {
								mHandler.sendEmptyMessage(SET_PASSWORD_SUCCESS);
							} else {
								mHandler.sendEmptyMessage(SET_PASSWORD_FALSE);
							}
						} catch (WSError e) {
							// The WSError travels as the message object, so the handler can tell
							// it apart from a rejected reply.
							mHandler.sendMessage(mHandler.obtainMessage(SET_PASSWORD_FALSE, e));
						}
					}
				});
			}
			break;
		}
	}

	/**
	 * Returns true only when the password is non-empty, 8 to 16 characters long and contains both
	 * a digit and an ASCII letter; each kind of failure shows its own toast.
	 */
	private boolean validate() {
		boolean flag = false;
		if ("".equals(MeTools.s(mEtPassWord))) {
			MeTools.showToast(this, getString(R.string.plz_enter_pin));
		} else if (checkPwd(MeTools.s(mEtPassWord)) == 0) {
			MeTools.showToast(this,
					getString(R.string.input_8_16));
		} else if (checkPwd(MeTools.s(mEtPassWord)) == -100) {
			MeTools.showToast(this,
					getString(R.string.input_num_letter));
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Returns 0 for a length outside 8 to 16, 100 when at least one digit and one ASCII letter
	 * appear, and -100 otherwise. Examples: abc1 gives 0, abcdefgh gives -100, and abc12345 gives
	 * 100. Other characters neither count toward the rule nor block it.
	 */
	private int checkPwd(String pwd) {
		if (pwd.length() < 8 || pwd.length() > 16) {
			return 0;
		}
		boolean b1 = false;
		boolean b2 = false;

		for (int i = 0; i < pwd.length(); i++) {
			char c = pwd.charAt(i);
			if (c >= '0' && c <= '9') {
				b1 = true;
			}
			if (c >= 'A' && c <= 'Z') {
				b2 = true;
			}
			if (c >= 'a' && c <= 'z') {
				b2 = true;
			}
		}
		if (b1 && b2) {
			return 100;
		}
		return -100;
	}

	/**
	 * 设置密码结果
	 */
	private static final int SET_PASSWORD_SUCCESS = 1120;
	private static final int SET_PASSWORD_FALSE = 1122;
	/**
	 * Created on the main thread while the activity is constructed, so its messages are handled
	 * there, where views can be touched.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET_PASSWORD_SUCCESS:// 密码修改成功
				MeTools.showNotify(UIForgotPassword2.this, mEntity.getReturnMsg());
				startActivity(new Intent(UIForgotPassword2.this, UILogin.class));
				UIHelper.hideInputMethod(UIForgotPassword2.this);
				finish();
				break;
			case SET_PASSWORD_FALSE:
				// 请求异常时可能尚无返回结果
				if (msg.obj != null) {
					MeTools.showCommonErr(UIForgotPassword2.this, (WSError) msg.obj);
				} else if (mEntity != null) {
					MeTools.showNotify(UIForgotPassword2.this,mEntity.getReturnMsg() );
				}
				break;
			}
		}

	};

	public void setCheckedItem(CustomBean customBean, int position) {

		// The selected entry is taken from mDataList at position; an empty customer number hides
		// the extra identity fields.
		mCustomBean = mDataList.get(position);
		mTvCustom.setText(mCustomBean.getFullName());
		if (TextUtils.isEmpty(mCustomBean.getCustomerNo())) {
			isHasCustom(false);
		} else {
			isHasCustom(true);
		}
		mDialog.dismiss();
	}

	@Override
	public void onError(View view, int errorCode) {
		switch (view.getId()) {
		case R.id.et_phone: {
			MeTools.showNotify(UIForgotPassword2.this, "手机格式不正确");
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onAllowSubmit(boolean isAllowSubmit) {
		// Both the enabled state and the background follow the VerifyFrame verdict for the
		// annotated fields.
		mBtnNext.setEnabled(isAllowSubmit);
		if (isAllowSubmit) {
			mBtnNext.setBackgroundResource(R.drawable.selector_button_manage_bg);
		} else {
			mBtnNext.setBackgroundResource(R.drawable.shape_bt_gray);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog that is still showing is dismissed first, so its window is not left attached
		// after the activity ends.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
