package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新、上拉加载的容器：与主版本的PullToRefreshView相同，回调传回本类
 */
public class PullToRefreshView extends com.bramelin.mobile.widget.PullToRefreshView {

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context) {
		super(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(final OnHeaderRefreshListener listener) {
		super.setOnHeaderRefreshListener(new com.bramelin.mobile.widget.PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(com.bramelin.mobile.widget.PullToRefreshView view) {
				listener.onHeaderRefresh(PullToRefreshView.this);
			}
		});
	}

	public void setOnFooterRefreshListener(final OnFooterRefreshListener listener) {
		super.setOnFooterRefreshListener(new com.bramelin.mobile.widget.PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(com.bramelin.mobile.widget.PullToRefreshView view) {
				listener.onFooterRefresh(PullToRefreshView.this);
			}
		});
	}
}
