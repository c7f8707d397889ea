/*
 * Toast subclass whose makeText reuses one static instance, giving it a freshly inflated label
 * view each call, vertically centered, with the given duration.
 */
package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.R;

public class Notify extends Toast {

	private static Notify RESULT;

	public Notify(Context context) {
		super(context);
	}

	public static Notify makeText(Context context, CharSequence text, int duration) {
		// The first context passed creates the shared instance, and later calls reuse it.
		if (RESULT == null) {
			RESULT = new Notify(context);
		}

        View view = View.inflate(context, R.layout.me_layout_toast_view, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_toast_label);
        tv.setText(text);
        RESULT.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        RESULT.setDuration(duration);
        RESULT.setView(view);

		return RESULT;
	}
}
