package com.lansavex.bramelin.mobile.adptr.ishua;

import android.content.Context;

/**
 * The merchant edition's reader tool list uses the main edition's adapter.
 */
public class TitleAdapter extends com.bramelin.mobile.adptr.ishua.TitleAdapter {

	public TitleAdapter(Context context) {
		super(context);
	}
}
