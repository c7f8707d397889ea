/*
 * Dialog that inflates a message layout, sets it as content and makes the window 66% of the
 * display width. Its content, cancel and start text views are passed to a static
 * OnMsgCenterDialogInter callback, which fills in their text and listeners. The callback is called
 * only while the dialog is being constructed, so it has to be registered through
 * onMsgCenterDialogInter before the dialog is created.
 */
package com.lansavex.bramelin.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;

public class MsgCenterDialog extends Dialog {
    private Context mContext;
    public MsgCenterDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        init(context);
    }

    public MsgCenterDialog(Context context) {
        super(context);
        init(context);
    }

    public MsgCenterDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private TextView tv_content;
    private TextView tv_left;
    private TextView tv_right;
    private View view;

    private void init(Context context) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.me_msg_center_home_dialog, null);
            processShow();
        } else {
            processShow();
        }

    }
    private void processShow() {

        tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_left = (TextView) view.findViewById(R.id.tv_cancel);
        tv_right = (TextView) view.findViewById(R.id.tv_to_start);
        setContentView(view);


        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The cast truncates, so a 1080-pixel-wide display gives 712 from 712.8.
        params.width = (int) (AppContext.getDisplayWidth() * 0.66);

        window.setAttributes(params);
        // With no callback registered, the views keep whatever the layout defines.
        if (msg != null) {
            msg.onMsgCenterDialog(tv_content, tv_left, tv_right);
        }
    }

    /**
     * Static, so one registered callback serves every instance until it is replaced.
     */
    private static OnMsgCenterDialogInter msg;

    public interface OnMsgCenterDialogInter {
        /**
         * @param tv_content 对话框的内容
         * @param tv_left 对话框左边的取消
         * @param tv_right 对话框右边
         */
        public void onMsgCenterDialog(TextView tv_content, TextView tv_left, TextView tv_right);
    }

    /**
     * 对话框的各个控件的监听
     *
     * @param onMsgCenterDialogInter
     */
    public static void onMsgCenterDialogInter(OnMsgCenterDialogInter onMsgCenterDialogInter) {
        // Replaces any earlier callback; only dialogs built after this call get the new one.
        msg = onMsgCenterDialogInter;
    }
}
