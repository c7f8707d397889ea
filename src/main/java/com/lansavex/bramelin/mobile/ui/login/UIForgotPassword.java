/*
 * Runs the first step of password recovery: the user enters a phone number, requests an SMS code
 * and submits both. A valid phone number triggers regSendIdencode on the model, and a non-null
 * reply locks the code button and starts a once-per-second countdown driven by mHandler messages.
 * The Next button is enabled only while VerifyFrame reports that the annotated fields allow
 * submission, and its click sends the phone and code through getpasswordNext. A non-null reply
 * opens UIForgotPassword2 with the returned list and the phone number, then closes this screen.
 */
package com.lansavex.bramelin.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.lefu.verify.annotation.Verify;
import com.lansavex.lefu.verify.frame.VerifyFrame;
import com.lansavex.bramelin.mobile.model.CustomerAppModel;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.CustomBean;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;

import java.util.ArrayList;

public class UIForgotPassword extends Activity implements View.OnClickListener,
		VerifyFrame.OnAllowSubmitListener, VerifyFrame.OnErrorListener {

	/**
	 * Created in onCreate and released in onDestroy; both network requests on this screen go
	 * through it.
	 */
	private CustomerAppModel mModel;

	@Verify
	private TextView mEtPhone;
	@Verify
	private TextView mEtAuthCode;
	private TextView mTvGetAuthCode;
	private Button mBtnNext;
	private VerifyFrame mVerifyFrame;
	/**
	 * Seconds left in the SMS-code countdown; it is set back to 60 when a tick finds it at 0.
	 */
	private int mCount = 60;

	private static final int COUNT_DOWN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_forgot_password);
		// 初始化model
		mModel = new CustomerAppModel(this);
		// Must exist before initViews runs, because initViews registers this activity with it.
		mVerifyFrame = new VerifyFrame();
		initViews();
	}

	private void initViews() {
		// 初始化头部
		((TextView) findViewById(R.id.tv_header_title)).setText(R.string.login_find_pwd);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

		mTvGetAuthCode = (TextView) findViewById(R.id.tv_get_auth_code);

		mEtPhone = (TextView) findViewById(R.id.et_phone);
		mEtAuthCode = (TextView) findViewById(R.id.et_auth_code);
		mBtnNext = (Button) findViewById(R.id.btn_next);

		mTvGetAuthCode.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);

		mVerifyFrame.register(this);
		mVerifyFrame.setOnAllowSubmitListener(this);
		mVerifyFrame.setOnErrorListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_get_auth_code: // 获取短信验证码
			if (!MeTools.isPhone(MeTools.s(mEtPhone))) {
				MeTools.showNotify(this,getString(R.string.forgot_phone_error) );
			} else {
				// The progress dialog shown here is closed in mSendCodeCall.onResponse.
				MeTools.showDialog(this);
				mModel.regSendIdencode(MeTools.s(mEtPhone), mSendCodeCall);
			}
		break;
			case R.id.btn_next: // 下一步
				// verify() must pass before the request is sent; a successful reply in
				// mNextStepCall moves on to the next screen.
				if (mVerifyFrame.verify()) {

					mModel.getpasswordNext(MeTools.s(mEtPhone), MeTools.s(mEtAuthCode),
							mNextStepCall);
				}
				break;
			case R.id.tv_header_left_btn: // 退出
				finish();
				break;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case COUNT_DOWN: {
				// Each tick either decrements and reschedules itself one second later, or, at 0,
				// restores the button. Trace: the first tick shows 59, and the tick that reaches 0
				// shows 0 and schedules one more, which resets mCount to 60 and re-enables the
				// button.
				if (mCount == 0) {
					mCount = 60;
					mTvGetAuthCode.setClickable(true);
					mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_authcode_can_use);
					mTvGetAuthCode.setText(getString(R.string.t0_int_qp_get));
				} else {
					mCount--;
					mTvGetAuthCode.setText(mCount
							+ getString(R.string.t0_int_qp_rsend));
					mHandler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
				}
			}
			break;

			default:
				break;
			}
		};
	};

	/**
	 * 发送验证码
	 */
	private GenericsCallback2<JSONEntity> mSendCodeCall = new GenericsCallback2<JSONEntity>() {
		@Override
		public void onResponse(JSONEntity obj, int id) {
			MeTools.closeDialog();
			if (obj != null) {
				// Clickable stays false until the countdown reaches 0, so a null reply leaves the
				// button usable.
				mTvGetAuthCode.setClickable(false);
				mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_back);
				// A pending tick is removed first, so a second reply can't start a parallel
				// countdown.
				mHandler.removeMessages(COUNT_DOWN);
				mHandler.sendEmptyMessage(COUNT_DOWN);

				MeTools.showNotify(UIForgotPassword.this, getString(R.string.forgot_code_sent));
			}
		}
	};

	/**
	 * 下一步返回请求的信息
	 */
	private GenericsCallback2<JSONEntity<ArrayList<CustomBean>>> mNextStepCall = new GenericsCallback2<JSONEntity<ArrayList<CustomBean>>>() {
		@Override
		public void onResponse(JSONEntity<ArrayList<CustomBean>> obj, int id) {
			if (obj != null) {
				Intent intent = new Intent(UIForgotPassword.this,
						UIForgotPassword2.class);
				// UIForgotPassword2 reads this extra back as an ArrayList of CustomBean.
				intent.putExtra("bean", obj.getObject());
				intent.putExtra("phone", MeTools.s(mEtPhone));
				startActivity(intent);
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping pending ticks stops the countdown from touching views after the activity is
		// gone.
		mHandler.removeMessages(COUNT_DOWN);
		mVerifyFrame.destroy();
		mModel.destory();
		mVerifyFrame = null;
		mModel = null;
	}

	@Override
	public void onError(View view, int errorCode) {
		switch (view.getId()) {
		case R.id.et_phone: {
			MeTools.showNotify(UIForgotPassword.this, "手机格式不正确");
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onAllowSubmit(boolean isAllowSubmit) {
		// Both the enabled state and the background follow the VerifyFrame verdict.
		mBtnNext.setEnabled(isAllowSubmit);
		if (isAllowSubmit) {
			mBtnNext.setBackgroundResource(R.drawable.selector_button_manage_bg);
		} else {
			mBtnNext.setBackgroundResource(R.drawable.shape_bt_gray);
		}
	}

}
