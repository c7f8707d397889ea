package com.bramelin.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * VIP提示对话框：一段内容加一个确定键
 */
public class VipDialog extends Dialog {

	public VipDialog(Context context) {
		super(context, R.style.Dialog);
	}

	/**
	 * The positive key keeps the layout's text when positiveText is null; its listener gets this
	 * dialog, so it can dismiss it.
	 */
	protected void setup(String content, String positiveText, final DialogInterface.OnClickListener listener) {
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_vip, null);
		((TextView) layout.findViewById(R.id.message)).setText(content);
		TextView positive = (TextView) layout.findViewById(R.id.positiveButton);
		if (positiveText != null) {
			positive.setText(positiveText);
		}
		if (listener != null) {
			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(VipDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
		setContentView(layout);
	}

	public static class Builder {
		protected Context context;
		protected String positiveButtonText;
		protected DialogInterface.OnClickListener positiveButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * 以content为内容创建对话框
		 */
		public VipDialog create(String content) {
			VipDialog dialog = new VipDialog(context);
			dialog.setup(content, positiveButtonText, positiveButtonClickListener);
			return dialog;
		}
	}
}
