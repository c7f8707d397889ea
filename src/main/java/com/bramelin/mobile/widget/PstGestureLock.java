/*
 * A presenter that checks a gesture password on a background thread and reports the outcome to a
 * main-thread handler. The handler clears the inherited isSending flag and closes the progress
 * dialog, then calls checkSuccess on success. isSending drops repeat calls while a check is
 * running.
 */
package com.bramelin.mobile.widget;

import android.os.Handler;
import android.os.Message;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

public class PstGestureLock extends BasePersenter {

	private IGestureLockView mGestureLockView;
	private UserModel mUserModel;
	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			Tools.closeDialog();
			// A failure message only clears the flag and the dialog, and no view method is called
			// for it.
			switch (msg.what) {
				case REQ_SUCCESS:
					mGestureLockView.checkSuccess();
					break;
			}
		}
	};

	public PstGestureLock(IGestureLockView gestureLockView) {
		mGestureLockView = gestureLockView;
		mUserModel = new UserModel(gestureLockView);
	}

	public void passwdCheck(final String pwd) {
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					try {
						LefuLogger.error("检查手势密码是否正确");
						mUserModel.passwordCheck(pwd);
						// 操作成功
						UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
					}
				}
			}.start();
		}
	}

	public void reset() {
		// The gesture view is cleared half a second later so the drawn pattern stays visible
		// briefly. The Runnable goes through the same handler, so destroy cancels it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mGestureLockView.getGlvView().reset();
			}
		}, 500);
	}

	@Override
	public void destroy() {
			// All callbacks and messages are removed before handler is nulled, so a pending check
			// result or reset never reaches the view.
			handler.removeCallbacksAndMessages(null);
			handler = null;
	}
}
