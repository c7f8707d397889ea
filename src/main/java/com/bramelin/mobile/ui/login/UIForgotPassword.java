/*
 * First step of password recovery: the user enters a phone number, gets an auth code, then sends
 * both to the server. Tapping the get-code view checks the phone format and asks CustomerAppModel
 * to send a code. A non-null reply starts a countdown in mHandler that keeps that view
 * unclickable. VerifyFrame watches the @Verify fields and enables the next button through
 * onAllowSubmit. A non-null reply to the next-step request passes the returned list and the phone
 * to UIForgotPassword2, and this screen then finishes.
 */
package com.bramelin.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lansavex.lefu.verify.annotation.Verify;
import com.lansavex.lefu.verify.frame.VerifyFrame;
import com.bramelin.mobile.R;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.CustomBean;
import com.bramelin.okhttp.responseBean.JSONEntity;

import java.util.ArrayList;

/**
 * 忘记密码 Step1
 *
 */
public class UIForgotPassword extends Activity implements View.OnClickListener,VerifyFrame.OnAllowSubmitListener,VerifyFrame.OnErrorListener{

	private static final int COUNT_DOWN=1;
	private CustomerAppModel mModel;
	private TextView mTvGetAuthCode;
	private Button mBtnNext;
	@Verify
	private TextView mEtPhone;
	@Verify
	private TextView mEtAuthCode;
	private VerifyFrame mVerifyFrame;
	/**
	 * Seconds left on the resend countdown; it is set back to 60 when the countdown ends, so the
	 * next send starts from the full value.
	 */
	private int mCount=60;
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case COUNT_DOWN:
				// Each COUNT_DOWN message either ends the countdown at zero or decrements and
				// reposts itself 1000 ms later. Starting from 60 the label shows 59 down to 0, and
				// one further tick restores the clickable view and its label.
				if (mCount ==0) {
					mCount = 60;
					mTvGetAuthCode.setClickable(true);
					mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_authcode_can_use);
					mTvGetAuthCode.setText(getString(R.string.t0_int_qp_get));
				}else {
					mCount--;
					mTvGetAuthCode.setText(mCount+getString(R.string.t0_int_qp_rsend));
					mHandler.sendEmptyMessageDelayed(COUNT_DOWN,1000);
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		mModel=new CustomerAppModel(this);
		mVerifyFrame=new VerifyFrame();
		initViews();
	}

	private void initViews() {
		((TextView)findViewById(R.id.tv_header_title)).setText(R.string.login_find_pwd);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		mTvGetAuthCode=(TextView)findViewById(R.id.tv_get_auth_code);
		mEtPhone= (TextView)findViewById(R.id.et_phone);
		mEtAuthCode= (TextView)findViewById(R.id.et_auth_code);
		mBtnNext=(Button)findViewById(R.id.btn_next);
		mTvGetAuthCode.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mVerifyFrame.register(this);
		mVerifyFrame.setOnAllowSubmitListener(this);
		mVerifyFrame.setOnErrorListener(this);
	}

	/**
	 * Callback for the send-code request; it closes the progress dialog that onClick opened. A
	 * null response leaves the view clickable and starts no countdown.
	 */
	private GenericsCallback2<JSONEntity> mSendCodeCall = new GenericsCallback2<JSONEntity>() {
		@Override
		public void onResponse(JSONEntity response, int id) {
			Tools.closeDialog();
			if(response!=null){
				mTvGetAuthCode.setClickable(false);
				mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_back);
				// Dropping any pending tick before posting a new one keeps a single chain running,
				// so the count never falls twice per second.
				mHandler.removeMessages(COUNT_DOWN);
				mHandler.sendEmptyMessage(COUNT_DOWN);
				Tools.showNotify(UIForgotPassword.this, getString(R.string.forgot_code_sent));
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_get_auth_code:
			// The phone format is checked before any request is made; an invalid number only shows
			// a notice.
			if (Tools.isPhone(Tools.s(this.mEtPhone))) {
				Tools.showDialog(UIForgotPassword.this);
				mModel.regSendIdencode(Tools.s(this.mEtPhone),mSendCodeCall);
			}else {
				Tools.showNotify(UIForgotPassword.this, getString(R.string.forgot_phone_error));
			}
			break;
		case R.id.btn_next:
			// verify() on VerifyFrame gates the next-step request; no progress dialog is shown for
			// this call.
			if (mVerifyFrame.verify()) {
				mModel.getpasswordNext(Tools.s(this.mEtPhone),Tools.s(this.mEtAuthCode),mNextStepCall);
			}
			break;
		case R.id.tv_header_left_btn:
			finish();
			break;
		}
	}

	private GenericsCallback2<JSONEntity<ArrayList<CustomBean>>> mNextStepCall = new GenericsCallback2<JSONEntity<ArrayList<CustomBean>>>() {
		@Override
		public void onResponse(JSONEntity<ArrayList<CustomBean>> response, int id) {
			if(response!=null){
				final Intent intent=new Intent(UIForgotPassword.this,UIForgotPassword2.class);
				// UIForgotPassword2 reads these back with getSerializableExtra("bean") and
				// getStringExtra("phone"), so the keys must match on both sides.
				intent.putExtra("bean", response.getObject());
				intent.putExtra("phone", Tools.s(UIForgotPassword.this.mEtPhone));
				startActivity(intent);
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending ticks stops the handler from updating the views of a destroyed
		// activity.
		mHandler.removeMessages(COUNT_DOWN);
		mVerifyFrame.destroy();
		mModel.destory();
		mVerifyFrame=null;
		mModel=null;
	};

	@Override
	public void onError(View source, int errId) {
		switch (source.getId()) {
			case R.id.et_phone:
				// Only errors on the phone field produce a notice; errors on other views are
				// ignored.
				Tools.showNotify(this, "手机格式不正确");
				break;
		}
	}

	@Override
	public void onAllowSubmit(boolean allow) {
		// The enabled state and the background are changed together so the button always looks the
		// way it behaves.
		mBtnNext.setEnabled(allow);
		if(allow){
			mBtnNext.setBackgroundResource(R.drawable.selector_button_manage_bg);
		}else{
			mBtnNext.setBackgroundResource(R.drawable.shape_bt_gray);
		}
	}
}
