/*
 * Shows a pattern lock screen that checks the drawn gesture against the one stored in AppContext
 * and limits how many wrong tries are allowed. initViews turns the stored digit string into the
 * view group's answer, restores the remaining try count and builds two dialogs: a password dialog
 * and a non-cancelable login dialog. Each drawing result arrives in onGestureEvent. It colors the
 * hint grid, stores the remaining tries, and then either opens UINavi on a match or shows the
 * login dialog once the tries run out. The password dialog hands the typed text to PstGestureLock,
 * and checkSuccess then opens UIGestureSet.
 */
package com.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornenex.mobile.dialog.HandlerPasswdDialog;
import com.dornenex.mobile.dialog.Style2Btn1Dialog;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.AnimUtil;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.GestureLockViewGroup;
import com.bramelin.mobile.widget.IGestureLockView;
import com.bramelin.mobile.widget.PstGestureLock;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class UIGestureLock extends IGestureLockView {

	/**
	 * Set from the latest gesture result; onPause reads it to decide whether the lock must be
	 * asked for again.
	 */
	private boolean isMatched;
	
	private HandlerPasswdDialog mDialog; 
	
	private GestureLockViewGroup mGlv;

	private EditText mEtPasswd;

	private Button mNegative;

	private Button mPositive;

	private GridLayout mGlHint;

	private PstGestureLock mPstGestureLock;

	private TextView mTvPhone;

	private Style2Btn1Dialog mLoginDialog;

	private TextView mTvNotify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_lock);
		// The presenter is built before initViews, because both onGestureEvent and the password
		// dialog's confirm click call into it.
		mPstGestureLock = new PstGestureLock(this);
		initViews();
	}

	protected void initViews() {
		String gesture = AppContext.getGesture();
		A.e("gesture本地---->"+gesture);
		findViewById(R.id.tv_hand_static_pwd_login).setOnClickListener(this);
		findViewById(R.id.tv_hand_forgot_pwd).setOnClickListener(this);
		
		mGlv = (GestureLockViewGroup) findViewById(R.id.glv_handler_view);
		mGlHint = (GridLayout) findViewById(R.id.gl_hand_hint); 
		mTvPhone = (TextView) findViewById(R.id.tv_hand_phone);
		mTvNotify = (TextView) findViewById(R.id.tv_hand_notify_label);
		
		// Each character of the stored gesture is one digit index, so "0143" becomes [0, 1, 4, 3];
		// a non-digit character makes Integer.parseInt throw NumberFormatException, and an empty
		// or null gesture sets no answer.
		if(!TextUtils.isEmpty(gesture)){
			 ArrayList<Integer> answer = new ArrayList<Integer>();
			 for(int i=0 ; i < gesture.length() ; i++){
				 answer.add(Integer.parseInt(""+gesture.charAt(i)));
			 }
			 mGlv.setAnswer(answer);
		}
		
		// A negative stored count is clamped to zero before it becomes the view's mismatch
		// boundary.
		int tryTime = AppContext.getTryTime();
		if(tryTime < 0){
			tryTime = 0;
		}
		mGlv.setUnMatchExceedBoundary(tryTime);
		mGlv.setOnGestureLockViewListener(this);
		initDialog();
		rest();
		mTvPhone.setText(AppContext.getCustomerName());
	    // This re-reads the stored count, so a count of zero or below left from an earlier session
	    // opens the login dialog at once.
	    if(AppContext.getTryTime() <= 0){
	    	if(mLoginDialog != null){
				mLoginDialog.show();
			}
	    }
	}

	
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();  
		switch(v.getId()){
		// This case and the login dialog's button both log out, clear the device type, start
		// UILogin with isComeGesture set, and only then call the app manager's exit.
		case R.id.tv_hand_static_pwd_login:
			AppContext.logout(this);
			AppContext.setCurrDevizeType(this, DevizeType.NULL);
			intent = new Intent(this, UILogin.class);
			intent.putExtra("isComeGesture", true);
			startActivity(intent);
			AppManager.getInstance().exit();
			break;
		case R.id.tv_hand_forgot_pwd:
			if(mDialog != null){
				mDialog.show();
			}
			break;
		case R.id.dialog_handler_passwd_negative:
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			break;
		case R.id.dialog_style2_btn_positive:
			if(mLoginDialog != null && mLoginDialog.isShowing()){
				mLoginDialog.dismiss();
			}
			AppContext.logout(this);
			AppContext.setCurrDevizeType(this, DevizeType.NULL);
			intent = new Intent(this, UILogin.class);
			intent.putExtra("isComeGesture", true);
			startActivity(intent);
			AppManager.getInstance().exit();
			break;
		case R.id.dialog_handler_passwd_positive:
			// The typed password goes to the presenter, and this activity finishes straight after
			// without waiting for checkSuccess.
			mPstGestureLock.passwdCheck(Tools.s(mEtPasswd));
			finish();
			break;
		}

	}

	@Override
	public void checkSuccess() {
		// Opens UIGestureSet so a new pattern can be drawn, then closes the password dialog if it
		// is still showing.
		Intent intent = new Intent(this, UIGestureSet.class);
		startActivity(intent);
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	/**
	 * Every dialog button uses this activity as its listener, so onClick tells them apart by view
	 * id; because the login dialog cannot be cancelled, its single button is the only way past it.
	 */
	public void initDialog(){
		mDialog = new HandlerPasswdDialog(this);
		mPositive = mDialog.getPositive();
		mNegative = mDialog.getNegative();
		mEtPasswd = mDialog.getPasswd();
		
		mPositive.setText(R.string.confirm);
		mNegative.setText(R.string.cancel);
		mPositive.setOnClickListener(this);
		mNegative.setOnClickListener(this);
		
		mLoginDialog = new Style2Btn1Dialog(this);
		mLoginDialog.getContent().setText(R.string.hand_hand_error);
		Button positive = mLoginDialog.getPositive();
		positive.setText(R.string.hand_static_pwd_label1);
		positive.setOnClickListener(this);
		mLoginDialog.setCancelable(false);
	}

	@Override
	public void onBlockSelected(int cId) {  
	}

	@Override
	public void onGestureEvent(boolean matched,int tryTimes) {
		isMatched = matched;
		initHint(matched);
		// The count reported by the view is saved on every result, matched or not, so it carries
		// over to the next launch.
		AppContext.setTryTime(this, tryTimes);
		if(!isMatched){
			mTvNotify.setText(getString(R.string.hand_input_times_label, tryTimes));
			mTvNotify.setTextColor(getResources().getColor(R.color.mFingerOnColor));
			AnimUtil.viewShake(getApplicationContext(), mTvNotify);
			mPstGestureLock.reset();
			// When no tries remain, the login dialog covers the screen.
			if(tryTimes <= 0){
				if(mLoginDialog != null){
					mLoginDialog.show();
				}
			}
		}else{
			// Both branches reset the tries to 5, clear the need-gesture flag, open UINavi and
			// finish; the first branch also clears AppContext.isfirst.
			if(AppContext.isfirst){
				AppContext.isfirst = false;
				AppContext.setTryTime(this, 5);
				AppContext.setNeedGuesture(this, false);
				startActivity(new Intent(this,UINavi.class));
				finish();
			}else{
				AppContext.setTryTime(this, 5);
				AppContext.setNeedGuesture(this, false);
				startActivity(new Intent(this,UINavi.class));
				finish();
			}
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void initHint(boolean matched) {
		
		// 重置颜色;
		rest();
		
		// Each answer entry is a child index in the hint grid, so the answer [0, 4, 8] recolors
		// children 0, 4 and 8; the cast needs every hint cell to have a GradientDrawable
		// background.
		List<Integer> answer = mGlv.getAnswer();
		for(int i=0 ; i<answer.size() ; i++){
			Integer integer = answer.get(i);
			if(integer == null){
				continue;
			}
			ImageView v = (ImageView) mGlHint.getChildAt(integer);
			GradientDrawable background = (GradientDrawable) v.getBackground();
			if(matched){
				background.setColor(getResources().getColor(R.color.mFingerOnColor));
			}else{
				background.setColor(getResources().getColor(R.color.mFingerErrorColor));
			}
		}
	}

	private void rest() {
		int childCount = mGlHint.getChildCount();
		for(int i=0 ; i< childCount ; i++){
			ImageView v = (ImageView) mGlHint.getChildAt(i);
			GradientDrawable background = (GradientDrawable) v.getBackground();
			// Paints every hint cell gray, which clears any colors left by an earlier result.
			background.setColor(getResources().getColor(R.color._999999));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen without a match sets the need-gesture flag, so the lock is asked for
		// again.
		if(!isMatched){
			AppContext.setNeedGuesture(this, true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// The back key returns false after the super call; every other key returns true.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// do nothing;			
			return false;
		}
		return true;
	}

	@Override
	public GestureLockViewGroup getGlvView() {
		return mGlv;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each dialog is dismissed while the activity still exists so that its window is not left
		// attached.
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = null;
		if(mLoginDialog != null && mLoginDialog.isShowing()){
			mLoginDialog.dismiss();
		}
		mLoginDialog = null;
	}

}
