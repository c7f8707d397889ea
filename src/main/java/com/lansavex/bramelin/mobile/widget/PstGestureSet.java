package com.lansavex.bramelin.mobile.widget;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.List;

/**
 * Sets the gesture password as the main edition's PstGestureSet does, for this edition's gesture
 * screen (its lock view is this edition's GestureLockViewGroup), and then opens MeUINavi.
 */
public class PstGestureSet extends BasePersenter {

    private static final int REQ_SUCCESS = 100;
    private static final int REQ_FIALED = -100;
    private static final int REQ_SUCCESS2 = 200;

    private IGestureSetView mGestureSetView;
    private UserModel mUserModel;
    private StringBuffer gesture;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isSending = false;
            MeTools.closeDialog();
            switch (msg.what) {
                // Success is shown first; a second later the gesture is saved and MeUINavi opens.
                case REQ_SUCCESS:
                    mGestureSetView.setHandSuccess(gesture.toString());
                    handler.sendEmptyMessageDelayed(REQ_SUCCESS2, 1000);
                    break;
                case REQ_SUCCESS2:
                    AppContext.setGesture(mGestureSetView, gesture.toString());
                    mGestureSetView.startActivity(new Intent(mGestureSetView, MeUINavi.class));
                    mGestureSetView.finish();
                    break;
            }
        }
    };

    public PstGestureSet(IGestureSetView gestureSetView) {
        mGestureSetView = gestureSetView;
        mUserModel = new UserModel(gestureSetView);
    }

    /**
     * 按顺序拼接选中的圆点（跳过null）并保存
     */
    public void setGesture(List<Integer> answer) {
        if (!isSending) {
            isSending = true;
            MeTools.showDialog(mGestureSetView);
            gesture = new StringBuffer();
            for (Integer i : answer) {
                if (i != null) {
                    gesture.append(i);
                }
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        mUserModel.setGesture("Y", "N", gesture.toString());
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
                    }
                }
            }.start();
        }
    }

    /**
     * 500毫秒后清除手势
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
