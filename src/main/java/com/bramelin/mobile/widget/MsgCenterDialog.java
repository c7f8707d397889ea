/*
 * A dialog that inflates msg_center_home_dialog, sizes its window to two thirds of the display
 * width and hands its three text views to a statically registered callback, so the caller can fill
 * in text and attach clicks. The callback lives in a static field, so it must be registered with
 * onMsgCenterDialogInter before the dialog is constructed, and it stays in effect for every later
 * instance.
 */
package com.bramelin.mobile.widget;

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

	private static OnMsgCenterDialogInter msg;
	private TextView tv_content;
	private TextView tv_left;
	private TextView tv_right;


	private View view;
	private Context mContext;

	public MsgCenterDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	public MsgCenterDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		init(context);
	}

	public MsgCenterDialog(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.msg_center_home_dialog, null);
			processShow();
		}else {
			processShow();
		}
	}

	private void processShow() {
		tv_content = (TextView) view.findViewById(R.id.tv_content);
		tv_left = (TextView) view.findViewById(R.id.tv_cancel);
		tv_right = (TextView) view.findViewById(R.id.tv_to_start);
		setContentView(view);
		Window window = this.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// With a display width of 1080 this gives 712 pixels, because 1080 × 0.66 = 712.8 is
		// truncated by the int cast.
		params.width = (int) (AppContext.getDisplayWidth() * 0.66);
		window.setAttributes(params);
		// With no callback registered, the text views keep whatever the layout defines.
		if (msg != null) {
			msg.onMsgCenterDialog(tv_content,tv_left,tv_right);
		}
	}


	public static void onMsgCenterDialogInter(OnMsgCenterDialogInter onMsgCenterDialogInter) {
		msg = onMsgCenterDialogInter ;
	}


	public interface OnMsgCenterDialogInter {
		void onMsgCenterDialog(TextView tv_content, TextView tv_left, TextView tv_right);
	}


}
