package com.lansavex.bramelin.mobile.widget;

import android.content.Context;

/**
 * VIP提示对话框：与主版本的VipDialog相同
 */
public class VipDialog extends com.bramelin.mobile.widget.VipDialog {

	public VipDialog(Context context) {
		super(context);
	}

	public static class Builder extends com.bramelin.mobile.widget.VipDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public VipDialog create(String content) {
			VipDialog dialog = new VipDialog(context);
			dialog.setup(content, positiveButtonText, positiveButtonClickListener);
			return dialog;
		}
	}
}
