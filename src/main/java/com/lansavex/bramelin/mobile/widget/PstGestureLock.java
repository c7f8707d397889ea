/*
 * Presenter that checks a gesture password on a background thread and reports back to an
 * IGestureLockView through a Handler. passwdCheck allows one check at a time using the inherited
 * isSending flag. The handler clears that flag, closes the progress dialog and calls checkSuccess
 * only when passwordCheck returned without throwing.
 */
package com.lansavex.bramelin.mobile.widget;

import android.os.Handler;
import android.os.Message;

import com.bramelin.mobile.A;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

public class PstGestureLock extends BasePersenter {

    private static final int REQ_SUCCESS = 100;
    private static final int REQ_FIALED = -100;

    private IGestureLockView mGestureLockView;
    private UserModel mUserModel;

    public PstGestureLock(IGestureLockView gestureLockView) {
        this.mGestureLockView = gestureLockView;
        this.mUserModel = new UserModel(gestureLockView);
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Cleared before anything else, so a failed check also allows the next call to start a
            // new check.
            isSending = false;

            MeTools.closeDialog();
            switch (msg.what) {
                case REQ_SUCCESS:
                    mGestureLockView.checkSuccess();
                    break;
                case REQ_FIALED:
                    break;
                default:
                    break;
            }
        }
    };

    public void passwdCheck(final String pwd) {
        // A call made while a check is still running is ignored, not queued.
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        A.e("检查手势密码是否正确");
                        mUserModel.passwordCheck(pwd);
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
                    }
                }
            }.start();
        }
    }

    public void reset() {
        // Resets the gesture view 500 ms after the call, on the handler's thread.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mGestureLockView.getGlvView().reset();
            }
        }, 500);
    }

    @Override
    public void destroy() {
        // Drops pending results and any delayed reset; handler is null afterwards, so passwdCheck
        // and reset must not be called after destroy.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
