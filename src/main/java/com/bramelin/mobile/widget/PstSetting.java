/*
 * A settings presenter with two background requests, a password check and a gesture on/off update.
 * Both are guarded by the inherited isSending flag and show a progress dialog until the handler
 * runs. The handler clears the flag and the dialog for every message. It then calls
 * checkPwdSuccess for a password success or saves the new gesture flag through AppContext for a
 * gesture success. Failures only clear the flag and the dialog.
 */
package com.bramelin.mobile.widget;

import android.os.Handler;
import android.os.Message;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

public class PstSetting   extends BasePersenter{

	private ISettingsView mSettingView;
	private UserModel mUserModel;
	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;
	private static final int REQ_SUCCESS2 = 200;
	private static final int REQ_SUCCESS3 = 300;

	/**
	 * Written by the worker thread just before it posts REQ_SUCCESS2 and read by the handler, so
	 * the value saved locally is the one the server call accepted.
	 */
	private String  flag;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			Tools.closeDialog();
			switch (msg.what) {
				case REQ_SUCCESS:
					mSettingView.checkPwdSuccess();

					break;
				case REQ_SUCCESS2:
					isSending =false;
					Tools.closeDialog();
					AppContext.setIsGesture(mSettingView,flag);

					break;
			}
		}
	};

	public PstSetting(ISettingsView settingView) {
		mSettingView = settingView;
		mUserModel = new UserModel(settingView);
	}

	public void passwdCheck(final String pwd) {
		if (!isSending) {
			isSending = true;
			Tools.showDialog(mSettingView);
			new Thread() {
				@Override
				public void run() {
					try {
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

	public void setGesture(final String flag) {
		if (!isSending) {
			isSending = true;
			Tools.showDialog(mSettingView);
			new Thread() {
				@Override
				public void run() {
					try {
							mUserModel.setGesture(flag,"","");
							// Set only after setGesture returns without throwing, so a failed
							// request leaves the previously stored flag unchanged.
							PstSetting.this.flag =flag;
							UIHelper.sendMsgToHandler(handler, REQ_SUCCESS2);

					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
					}
				}
			}.start();
		}
	}

	@Override
	public void destroy() {
		mUserModel = null;
		// Queued messages are cleared first so a pending result does not reach a settings view
		// that is being torn down.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}
}
