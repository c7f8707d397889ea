/*
 * Second step of password recovery: it receives a customer list and the phone number from step
 * one, lets the user pick a customer, and sets a new password. Picking through DialogCustomSelect
 * ends in setCheckedItem, which stores the chosen bean and shows or hides the legal-person and
 * settlement fields depending on whether the bean has a customer number. Tapping complete runs
 * validate, then calls setPassword on AppContext.mPool and posts the outcome to mHandler. The
 * handler closes the progress dialog and either returns to UILogin or shows the error. mEntity is
 * written on the worker thread and read in the handler only after the message arrives.
 */
package com.bramelin.mobile.ui.login;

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

import com.lansavex.lefu.verify.annotation.Verify;
import com.lansavex.lefu.verify.frame.VerifyFrame;
import com.lansavex.lefu.verify.util.Type;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.dialog.DialogCustomSelect;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.responseBean.CustomBean;
import com.bramelin.okhttp.responseBean.JSONEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 忘记密码 Step2
 *
 */
public class UIForgotPassword2 extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,VerifyFrame.OnAllowSubmitListener,VerifyFrame.OnErrorListener{
	private CustomerAppModel mModel;
	private Button mBtnNext;
	@Verify
	private TextView mTvCustom;
	@Verify
	private EditText mEtJiesuan;
	@Verify(type=Type.ID_CARD)
	private EditText mEtFaren;
	@Verify(type=Type.PASSWORD)
	private EditText mEtPassWord;
	private TextView mTvFarenLabel;
	private TextView mTvJiesuanLabel;
	private CheckBox mCbState;
	private VerifyFrame mVerifyFrame;
	private View mLine0,mLine2;
	private DialogCustomSelect mDialog;
	private CustomBean mCustomBean;
	/**
	 * Holds the setPassword reply; it is assigned before the handler message is sent, so the
	 * handler reads the reply for that same request.
	 */
	private JSONEntity mEntity;
	/**
	 * 1120 means the password was set, REQUEST_FAIL means it failed; the progress dialog is closed for
	 * every message.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case 1120:
				Tools.showNotify(UIForgotPassword2.this, mEntity.getReturnMsg());
				startActivity(new Intent(UIForgotPassword2.this, UILogin.class));
				UIHelper.hideInputMethod(UIForgotPassword2.this);
				finish();
				break;
			case A.REQUEST_FAIL:
				if (msg.obj != null) {
					// A non-null obj is the WSError thrown by setPassword and caught on the worker
					// thread.
					Tools.showCommonErr(UIForgotPassword2.this, (WSError) msg.obj);
				} else {
					// A null obj means the server answered with a code other than "0000", so
					// mEntity holds the message to show.
					Tools.showNotify(UIForgotPassword2.this, mEntity.getReturnMsg());
				}
				break;
			}
		};
	};
	private String mPhone;
	/**
	 * Replaced in initViews by the list from the intent; the dialog and setCheckedItem both index
	 * this same list.
	 */
	private List<CustomBean> mDataList=new ArrayList<CustomBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password2);
		findViewById(R.id.iv_header_right_btn).setOnClickListener(this);
		mModel=new CustomerAppModel(this);
		mVerifyFrame=new VerifyFrame();
		initViews();
	}

	private void initViews() {
		// The "bean" extra is the list that UIForgotPassword put there from the next-step
		// response.
		mDataList=(ArrayList<CustomBean>)getIntent().getSerializableExtra("bean");
		mPhone=getIntent().getStringExtra("phone");
		((TextView)findViewById(R.id.tv_header_title)).setText(R.string.login_find_pwd);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		mBtnNext=(Button)findViewById(R.id.btn_complete);
		mTvCustom=(TextView)findViewById(R.id.tv_forgot_custom);
		mTvFarenLabel=(TextView)findViewById(R.id.tv_forgot_faren_label);
		mEtFaren=(EditText)findViewById(R.id.et_forgot_faren);
		mTvJiesuanLabel=(TextView)findViewById(R.id.tv_forgot_jiesuan_label);
		mEtJiesuan=(EditText)findViewById(R.id.et_forgot_jiesuan);
		mEtPassWord=(EditText)findViewById(R.id.et_forgot_new_pwd);
		mCbState=(CheckBox)findViewById(R.id.cb_forgot_password_state);
		mLine0=findViewById(R.id.v_line_0);
		mLine2=findViewById(R.id.v_line_2);
		mBtnNext.setOnClickListener(this);
		mTvCustom.setOnClickListener(this);
		mCbState.setOnCheckedChangeListener(this);
		// The dialog gets the same list instance, so a position it reports matches
		// mDataList.get(position) in setCheckedItem.
		mDialog=new DialogCustomSelect(UIForgotPassword2.this, mDataList);
		mVerifyFrame.register(this);
		mVerifyFrame.setOnAllowSubmitListener(this);
		mVerifyFrame.setOnErrorListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows the password as plain text; unchecked masks it again.
		if (isChecked) {
			mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Places the cursor after the last character once the input type has changed.
		mEtPassWord.setSelection(Tools.s(mEtPassWord).length());
	}
	
	/**
	 * 是否有子商户都有显示控制
	 * @param visible
	 */
	private void isHasCustom(boolean visible){
		// GONE takes the views out of the layout instead of leaving a gap. The two inputs are also
		// disabled while hidden.
		int v=visible?View.VISIBLE:View.GONE;
		mTvFarenLabel.setVisibility(v);
		mEtFaren.setVisibility(v);
		mEtFaren.setEnabled(visible);
		mTvJiesuanLabel.setVisibility(v);
		mEtJiesuan.setVisibility(v);
		mEtJiesuan.setEnabled(visible);
		mLine0.setVisibility(v);
		mLine2.setVisibility(v);;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_forgot_custom:
			mDialog.show();
			break;
		case R.id.btn_complete:
			// validate checks only the password; setPassword also uses mCustomBean, which only
			// setCheckedItem assigns.
			if (validate()) {
				Tools.showDialog(this);
				// The network call runs on the shared pool rather than the main thread, and the
				// result goes back through mHandler because views may only be touched on the main
				// thread.
				AppContext.mPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							mEntity=mModel.setPassword(mPhone, Tools.s(UIForgotPassword2.this.mEtPassWord),mCustomBean.getCustomerNo(),Tools.s(UIForgotPassword2.this.mEtFaren),Tools.s(UIForgotPassword2.this.mEtJiesuan));
							// "0000" is the only success code. Any other value, null included,
							// sends REQUEST_FAIL without an obj.
							if (!"0000".equals(mEntity.getReturnCode())) {
								mHandler.sendEmptyMessage(A.REQUEST_FAIL);
							}else{
								mHandler.sendEmptyMessage(1120);
							}
						} catch (WSError e) {
							// The exception travels as msg.obj so the handler can tell it apart
							// from a server-side failure.
							mHandler.sendMessage(mHandler.obtainMessage(A.REQUEST_FAIL, e));
						}
					}
				});
			}
			break;
		case R.id.tv_header_left_btn:
			finish();
			break;
		}
	}

	/**
	 * Returns true only when the password is non-empty and checkPwd returns 100; each failed check
	 * shows its own toast and stops there.
	 */
	private boolean validate() {
		boolean isAllow=false;
		// Empty is tested first because checkPwd would report it as a length error (0) and show
		// the wrong message.
		if ("".equals(Tools.s(this.mEtPassWord))) {
			Tools.showToast(this, getString(R.string.plz_enter_pin));
		}else if (this.checkPwd(Tools.s(this.mEtPassWord))==0) {
			Tools.showToast(this, getString(R.string.input_8_16));
		}else if (this.checkPwd(Tools.s(this.mEtPassWord))==-100) {
			Tools.showToast(this, getString(R.string.input_num_letter));
		}else {
			isAllow=true;
		}
		return isAllow;
	}

	/**
	 * Returns 0 when the length is outside 8 to 16, 100 when there is at least one ASCII digit and
	 * one ASCII letter, and -100 otherwise. For example, "ab1" gives 0, "abcdefgh" gives -100 and
	 * "abc12345" gives 100. Other characters are allowed and count toward the length.
	 */
	private int checkPwd(String pwd) {
		boolean contain_number = false;
		boolean contain_letter = false;
		if (pwd.length() < 8 || pwd.length() > 16) {
			return 0;
		}
		for (int i = 0; i < pwd.length(); i++) {
			char temp_s = pwd.charAt(i);
			if (temp_s >= '0' && temp_s <= '9') {
				contain_number = true;
			}
			if ((temp_s >= 'A' && temp_s <= 'Z') ) {
				contain_letter = true;
			}
			if((temp_s >= 'a' && temp_s <= 'z')) {
				contain_letter = true;
			}
		}
		if (contain_number&& contain_letter) {
			return 100;
		} else {
			return -100;
		}
	}
	
	/**
	 * The selected item is read from mDataList by position. An empty customer number hides and
	 * disables the legal-person and settlement fields; otherwise they are shown and enabled.
	 */
	public void setCheckedItem(CustomBean customBean, int position) {
		this.mCustomBean=mDataList.get(position);
		mTvCustom.setText(this.mCustomBean.getFullName());
		if (TextUtils.isEmpty(this.mCustomBean.getCustomerNo())) {
			isHasCustom(false);
		} else {
			isHasCustom(true);
		}
		mDialog.dismiss();
	}
	
	@Override
	public void onError(View source, int errId) {
		switch (source.getId()) {
			case R.id.et_phone:
				Tools.showNotify(this, "手机格式不正确");
				break;
		}
	}

	@Override
	public void onAllowSubmit(boolean allow) {
		// The enabled state and the background are kept in step so the button looks the way it
		// behaves.
		mBtnNext.setEnabled(allow);
		if(allow){
			mBtnNext.setBackgroundResource(R.drawable.selector_button_manage_bg);
		}else{
			mBtnNext.setBackgroundResource(R.drawable.shape_bt_gray);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a showing dialog before the activity goes away keeps its window from
		// outliving the activity.
		if(mDialog!=null&&mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog=null;
	}
}
