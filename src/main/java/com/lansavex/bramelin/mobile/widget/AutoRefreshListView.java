package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新、自动加载更多的列表：与主版本的AutoRefreshListView相同
 */
public class AutoRefreshListView extends com.bramelin.mobile.widget.AutoRefreshListView {

	public AutoRefreshListView(Context context) {
		super(context);
	}

	public AutoRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
