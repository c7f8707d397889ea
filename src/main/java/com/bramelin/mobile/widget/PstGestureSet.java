/*
 * A presenter that turns a drawn gesture into a digit string, sends it to the server on a
 * background thread and, after success, stores it locally and opens UINavi. Results reach the
 * handler in two steps. REQ_SUCCESS tells the view and schedules REQ_SUCCESS2 one second later.
 * REQ_SUCCESS2 saves the gesture through AppContext, starts the next screen and finishes the
 * current one.
 */
package com.bramelin.mobile.widget;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.List;

public class PstGestureSet extends BasePersenter {

	private IGestureSetView mGestureSetView;
	private UserModel mUserModel;
	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;
	private static final int REQ_SUCCESS2 = 200;
	/**
	 * Built in setGesture and read by the worker thread and by both handler steps.
	 */
	private StringBuffer gesture;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			Tools.closeDialog();
			switch (msg.what) {
				case REQ_SUCCESS:
					mGestureSetView.setHandSuccess(gesture.toString());
					Message msg1 = Message.obtain();
					msg1.what = REQ_SUCCESS2;
					// destroy removes this pending message, so leaving within that second skips
					// both the local save and the navigation.
					handler.sendMessageDelayed(msg1, 1000);
					break;
				case REQ_SUCCESS2:
					AppContext.setGesture(mGestureSetView, gesture.toString());
					LefuLogger.error("PstGestureSet====isLoginStatus+" + AppContext.isLoginStatus());

					mGestureSetView.startActivity(new Intent(mGestureSetView, UINavi.class));
					mGestureSetView.finish();
					break;
			}
		}
	};

	public PstGestureSet(IGestureSetView gestureSetView) {
		mGestureSetView = gestureSetView;
		mUserModel = new UserModel(gestureSetView);
	}

	public void setGesture(List<Integer> answer) {
		if (!isSending) {
			isSending = true;
			Tools.showDialog(mGestureSetView);
			gesture = new StringBuffer();
			// Null entries are skipped, so the list [3, null, 5, 7] becomes "357".
			for (Integer i : answer) {
				if (i != null) {
					gesture.append(i);
				}
			}
			new Thread() {
				@Override
				public void run() {
					try {
						LefuLogger.error("设置密码到服务器");
						mUserModel.setGesture("Y","N",gesture.toString());
						// 操作成功
						UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
					}
				}
			}.start();
		}
	}

	/**
	 * Runs on the same handler, so destroy also cancels a pending reset.
	 */
	public void reset() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mGestureSetView.getGlv().reset();
			}
		}, 500);
	}

	@Override
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}
}
