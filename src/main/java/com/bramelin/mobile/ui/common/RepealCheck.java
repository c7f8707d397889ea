/*
 * Checks an operator password with the server before a revoke, then sends the user to the
 * swipe-and-PIN screen that matches the current card reader. onClick checks that the password is
 * filled in and the network is up, shows a progress dialog and posts the operator code and
 * password asynchronously. The callback closes the dialog and turns the response fields into a
 * toast, or posts CHECK_SUCCESS to handler. handler picks the screen from
 * AppContext.getCurrDevizeType(). For N38 it first asks the device to start a swipe through
 * reqSwipe, using the order extras read in onCreate. Back, from the header or the key, returns to
 * OrderScreen.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.RepealCheckBean;

import okhttp3.Call;

public class RepealCheck extends Activity implements View.OnClickListener {
	private Button checkBtn;
	private EditText passwordEt;
	private static final int CHECK_SUCCESS = 0;
	/**
	 * Set to true when the request is sent and back to false as soon as either callback runs.
	 */
	private boolean isRepealCheck = false;
	private ImageView backBtn;
	
	
	/**
	 * These three come from the launching intent and are used only on the N38 path, where reqSwipe
	 * passes orderInfo as the purpose argument.
	 */
	private String orderId;
	private String orderInfo;
	private String amount;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		orderId = intent.getStringExtra("orderId");
		orderInfo = intent.getStringExtra("orderInfo");
		amount = intent.getStringExtra("amount");
		setContentView(R.layout.repeal_check_layout);
		setupViews();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.repeal_check);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		backBtn = (ImageView) findViewById(R.id.main_head_back);
		checkBtn = (Button) findViewById(R.id.check_sure);
		passwordEt = (EditText) findViewById(R.id.repeal_check_password);
		backBtn.setOnClickListener(this);
		checkBtn.setOnClickListener(this);
		passwordEt.setOnClickListener(this);
		passwordEt.requestFocus();
		// The 300 ms delay lets the window attach and focus passwordEt before the keyboard is
		// requested; toggleSoftInput with SHOW_FORCED then forces the keyboard up.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(passwordEt, 0);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 300);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			startActivity(new Intent(this, OrderScreen.class));
			finish();
			break;
		case R.id.check_sure:
			String pwd = passwordEt.getText().toString();
			// An empty password only shows the input prompt, and no request is made.
			if(!pwd.equals("")){
				if(Tools.isNetAvail(this)){
					// This dialog is closed in both callbacks, in the catch below, in
					// handleMessage and in onPause.
					Tools.showDialog(this);
					isRepealCheck = true;
					try{
						String url = "https://api.example/mes/revokeCheck";
						OkHttpUtils.post().url(url)
								.addParams("operatorCode", AppContext.getOperatorCode())
								.addParams("pwd",pwd)
								.build().execute(new GenericsCallback<RepealCheckBean>(new JsonGenericsSerializator()) {
							@Override
							public void onError(Call call, Exception e, int id) {
								isRepealCheck = false;
								Tools.closeDialog();
								 if (e instanceof TimeOutException) {
									 Tools.toastNetTimeOut(RepealCheck.this);
								 }else{
									 Tools.showToast(RepealCheck.this,getString(R.string.request_failed));
								 }
							}
							@Override
							public void onResponse(RepealCheckBean response, int id) {
								Tools.closeDialog();
								isRepealCheck = false;
								// A non-empty errCode or errMsg counts as failure before success
								// is looked at. The toast shows errMsg, or a fixed fallback text
								// when only errCode is set; for example, errCode "E1" with an
								// empty errMsg gives the fallback.
								if (!TextUtils.isEmpty(response.errCode) || !TextUtils.isEmpty(response.errMsg)) {
									String str = !TextUtils.isEmpty(response.errMsg)?response.errMsg:"系统异常!";
									Tools.showToast(RepealCheck.this,str);
									return;
								}
								// Only the exact string "true" proceeds. A success value of "04"
								// gets its own fixed message; after that a non-empty reason is
								// shown, and otherwise a fixed failure text.
								if(!TextUtils.isEmpty(response.success) && response.success.equals("true")){
									// Routing goes through the handler, whose handleMessage runs
									// on the looper of the thread that built the activity.
									handler.sendEmptyMessage(CHECK_SUCCESS);
								}else if ("04".equals(response.success)){
									Tools.showToast( RepealCheck.this, "密码错误！");
								}else if(!TextUtils.isEmpty(response.reason)){
									Tools.showToast(RepealCheck.this, response.reason);
								}else {
									Tools.showToast( RepealCheck.this, "撤销失败！");
								}
							}
						});
					}catch(Exception e){
						LefuLogger.error("RepealCheck-1",e);
						Tools.closeDialog();
					}

				}else{
					Tools.toastNoNetWork(this);
				}
			}else{
				Tools.showToast(this,getString(R.string.repeal_check_input));
			}
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case CHECK_SUCCESS:
				// N38 opens no screen here; the screen opens later, only when reqSwipe's callback
				// reports result 0. A device type not listed in these branches leaves the user on
				// this screen with the dialog closed.
				if(AppContext.getCurrDevizeType() == DevizeType.N38){
					reqSwipe(orderId,amount,orderInfo);
				}else if (AppContext.getCurrDevizeType() == DevizeType.M35
						|| AppContext.getCurrDevizeType() == DevizeType.LD18) {
					Intent i = new Intent(RepealCheck.this, LDSwipAndPIN.class);
					// Each branch passes businessType 31 and finishes this activity, so going back
					// from the swipe screen does not return here.
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				} else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
					Intent i = new Intent(RepealCheck.this, STSwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
					Intent i = new Intent(RepealCheck.this, NLSwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				} else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
					Intent i = new Intent(RepealCheck.this,
							BTbbposSwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				} else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
					Intent i = new Intent(RepealCheck.this, TYSwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				}else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
					Intent i = new Intent(RepealCheck.this, MFSwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				}else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
					Intent i = new Intent(RepealCheck.this, QPSwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				}else if (AppContext.getCurrDevizeType() == DevizeType.IC) {//IC卡
					Intent i = new Intent(RepealCheck.this, ICSwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				}else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
					Intent i = new Intent(RepealCheck.this, DLSwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Hands the order fields plus the fixed arguments 2 and 3 to deviceDao. Result 0 opens
	 * N38SwipAndPIN; -2, -3 and -4 each show their own error toast; any other code is ignored. A
	 * timeout report shows the standby toast.
	 */
	public void reqSwipe(String orderId,String amount,String purpose){
		AppContext.deviceDao.reqSwipeCardListener(orderId, amount, purpose, 2, 3, new EventListener.SwiperCardListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void swipeCard(int result) {
				switch (result) {
				case 0:
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard forced up in setupViews before leaving for the swipe
					// screen.
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					Intent i = new Intent(RepealCheck.this, N38SwipAndPIN.class);
					i.putExtra("businessType", 31);
					startActivity(i);
					finish();
					break;
				case -3:
					Tools.showToast(RepealCheck.this,
							getString(R.string.error_amount_too_large));
					break;
				case -4:
					Tools.showToast(RepealCheck.this,
							getString(R.string.keys_error));
					break;
				case -2:
					Tools.showToast(RepealCheck.this,
							getString(R.string.device_not_active));
					break;
				default:
					break;
				}
			}

			@Override
			public void isTimeout(boolean timeout) {
				if (timeout){
					Tools.showToast(RepealCheck.this,
							getString(R.string.pos_standby));
				}
			}
		});
	}
	@Override
	protected void onPause() {
		// Closes any open progress dialog whenever the activity leaves the foreground.
		Tools.closeDialog();
		super.onPause();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed by returning true, so they do not change the volume here. Back
		// behaves like the header back button, and every other key gets the default handling.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN|| keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			// volume keys are consumed
		}else if (KeyEvent.KEYCODE_BACK == keyCode) {
			startActivity(new Intent(this, OrderScreen.class));
			finish();
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
