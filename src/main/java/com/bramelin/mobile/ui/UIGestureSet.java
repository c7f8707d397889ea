/*
 * Records a new unlock pattern in two steps: the user draws it once and then draws it again to
 * confirm. onGestureEvent rejects patterns with fewer than 5 points, keeps the first drawing as
 * the view's answer, and on a matching second drawing passes it to PstGestureSet. setHandSuccess
 * then saves the gesture string to AppContext. The code reads the count from the view to tell the
 * first drawing from the confirming one.
 */
package com.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornenex.mobile.dialog.HandlerPasswdDialog;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.AnimUtil;
import com.bramelin.mobile.widget.GestureLockViewGroup;
import com.bramelin.mobile.widget.IGestureSetView;
import com.bramelin.mobile.widget.PstGestureSet;

import java.util.List;

public class UIGestureSet extends IGestureSetView {

	private GestureLockViewGroup mGlv;
	private GridLayout mGlHint;
	private TextView mTvNotify;

	private HandlerPasswdDialog mDialog;

	private IGestureSetView mGestureSetView;
	private PstGestureSet mPstGestureSet;
	private boolean isMatched; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_set);
		mPstGestureSet = new PstGestureSet(this);
		initViews();
	}

	protected void initViews() {
		findViewById(R.id.tv_hand_cancle).setOnClickListener(this);
		mGlv = (GestureLockViewGroup) findViewById(R.id.glv_handler_view);
		mGlHint = (GridLayout) findViewById(R.id.gl_hand_hint);
		mTvNotify = (TextView) findViewById(R.id.tv_hand_notify_label);
		// The view group is put into setup mode and given its listener before any drawing arrives.
		mGlv.setInitPwd(true);
		mGlv.setOnGestureLockViewListener(this);
		rest();
	}

	     
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.tv_hand_cancle:
			finish();
			break;
		case R.id.dialog_handler_passwd_negative:     
			mDialog.dismiss();
			break;
		case R.id.dialog_style2_btn_positive:
			A.e("jjjj");
			break;
		}

	}


	@Override
	public void onBlockSelected(int cId) {

	}

	@Override
	public GestureLockViewGroup getGlv() {
		return mGlv;
	}

	@Override
	public void onGestureEvent(boolean matched,int lastTimes) {
		isMatched = matched;
		
		List<Integer> answer = mGlv.getAnswer();
		// A pattern of 4 points or fewer is refused, and the boundary goes back to 5 so the next
		// drawing counts as the first one again.
		if(answer.size() < 5){ 
			mGlv.setUnMatchExceedBoundary(5);
			mTvNotify.setText(getString(R.string.hand_input_pwd_5_error));
			mTvNotify.setTextColor(getResources().getColor(R.color.mFingerOnColor));
			AnimUtil.viewShake(getApplicationContext(), mTvNotify);
			mPstGestureSet.reset();
			return;
		}
		
		// The code treats a count of 4 as the first drawing: it lights up the hint cells and keeps
		// that pattern as the answer to match.
		if(lastTimes == 4){
			initHint(isMatched);
			mGlv.setAnswer(answer);
			mTvNotify.setTextColor(getResources().getColor(R.color.white));
			mTvNotify.setText(getString(R.string.hand_reinput_pwd_label));
		}else if(lastTimes == 3){
			if(isMatched){
				AppContext.setNeedGuesture(this, false);
				mPstGestureSet.setGesture(mGlv.getAnswer());
			}else{
				mTvNotify.setText(getString(R.string.hand_reinput_pwd_error));
				AnimUtil.viewShake(getApplicationContext(), mTvNotify);
				mGlv.clearAnswer();
				mGlv.setUnMatchExceedBoundary(5); 
			}
		}
		// Runs after every result that reaches this point, whichever count it had.
		mPstGestureSet.reset();
		
	}

	@SuppressLint("NewApi")
	private void initHint(boolean matched) {
		
		// 重置颜色;
		rest();
		
		// Answer entries are used as indexes into the hint grid, and each lit cell turns the "on"
		// color.
		List<Integer> answer = mGlv.getAnswer();
		for(int i=0 ; i<answer.size() ; i++){
			Integer integer = answer.get(i);
			if(integer == null){
				continue;
			}
			ImageView v = (ImageView) mGlHint.getChildAt(integer);
			GradientDrawable background = (GradientDrawable) v.getBackground();
			background.setColor(getResources().getColor(R.color.mFingerOnColor));
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void setHandSuccess(String gesture){
		// Saves the gesture string in AppContext, where UIGestureLock reads it back at start-up.
		AppContext.setGesture(this, gesture);
		mTvNotify.setText(R.string.hand_success_label);
	}

	@SuppressLint("NewApi")
	private void rest() {
		int childCount = mGlHint.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ImageView v = (ImageView) mGlHint.getChildAt(i);
			GradientDrawable background = (GradientDrawable) v.getBackground();
			background.setColor(getResources().getColor(R.color._999999));
		}
	}

	@Override
	public TextView getTvNotify() {
		return mTvNotify;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns false after the super call, and all other keys return true.
		super.onKeyDown(keyCode, event);
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// do nothing;			
			return false;
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
