package com.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * 下拉刷新、滑到底部自动加载更多的列表
 *
 * Pulling the header down past its height and releasing calls IAutoListListener.onRefresh;
 * reaching the last row while more pages may follow calls onLoadMore. The caller reports each
 * page with setResultSize (-1 failed, fewer than the page size = no more) and ends the request
 * with stopRefresh / stopLoadMore.
 */
public class AutoRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 刷新与加载更多的回调
	 */
	public interface IAutoListListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * 旧的回调名（TransSubFKLB），与IAutoListListener相同
	 */
	public interface OnLoadListener extends IAutoListListener {
	}

	// 下拉距离与头部高度变化的比例
	private static final float OFFSET_RADIO = 1.8f;

	private IAutoListListener mListener;
	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderProgress;
	private ListViewFooter mFooterView;
	private int mHeaderHeight; // 松开即刷新的高度
	private float mLastY = -1;
	private int mPageSize = 10;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mRefreshing;
	private boolean mLoading;
	private boolean mFooterAdded;

	public AutoRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public AutoRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new LinearLayout(context);
		LayoutInflater.from(context).inflate(R.layout.auto_listview_header, mHeaderView);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		setHeaderVisibleHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = new ListViewFooter(context);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on "more" or on the error hint asks for the next page again.
				int state = mFooterView.getState();
				if (state == ListViewFooter.STATE_NORMAL || state == ListViewFooter.STATE_ERR) {
					startLoadMore(true);
				}
			}
		});
		mFooterView.hide();
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once, before the adapter, so it stays the last row.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setAutoListListener(IAutoListListener listener) {
		mListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mListener = listener;
	}

	/**
	 * 每页条数，setResultSize小于它表示没有更多
	 */
	public void setPageSize(int pageSize) {
		mPageSize = pageSize;
	}

	public void enablePullRefresh(boolean enable) {
		mEnablePullRefresh = enable;
	}

	/**
	 * 开启加载更多，显示底部
	 */
	public void enablePullLoad(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterView.show();
			mFooterView.setState(ListViewFooter.STATE_NORMAL);
		} else {
			mFooterView.hide();
		}
	}

	/**
	 * 本次请求得到的条数：-1失败，0且列表为空为无数据，少于每页条数为已加载全部
	 */
	public void setResultSize(int size) {
		if (size < 0) {
			mFooterView.setState(ListViewFooter.STATE_ERR);
		} else if (size == 0 && getDataCount() == 0) {
			mFooterView.setState(ListViewFooter.STATE_EMPTY);
		} else if (size < mPageSize) {
			mFooterView.setState(ListViewFooter.STATE_FULL);
		} else {
			mFooterView.setState(ListViewFooter.STATE_NORMAL);
		}
	}

	/**
	 * The older names TransSubFKLB calls: a page arrived (its size, -1 = failed), the refresh
	 * ended, the update time, and switching load-more on.
	 */
	public void onLoadComplete(int size) {
		setResultSize(size);
		stopLoadMore();
	}

	public void onRefreshComplete() {
		stopRefresh();
	}

	public void setUpdateTime(String time) {
		setRefreshTime(time);
	}

	public void setLoadMoreEnabled(boolean enable) {
		enablePullLoad(enable);
	}

	private int getDataCount() {
		ListAdapter adapter = getAdapter();
		return adapter == null ? 0 : adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/**
	 * 开始刷新并回调onRefresh；showHeader为true时显示头部的进度
	 */
	public void startRefresh(boolean showHeader) {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		if (showHeader) {
			mHeaderHint.setText(R.string.ptr_header_refreshing);
			mHeaderProgress.setVisibility(View.VISIBLE);
			setHeaderVisibleHeight(mHeaderHeight);
		}
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderProgress.setVisibility(View.GONE);
		setHeaderVisibleHeight(0);
	}

	/**
	 * 开始加载更多并回调onLoadMore；showFooter为true时底部显示加载中
	 */
	public void startLoadMore(boolean showFooter) {
		if (mLoading) {
			return;
		}
		mLoading = true;
		if (showFooter) {
			mFooterView.setState(ListViewFooter.STATE_LOADING);
		}
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	public void stopLoadMore() {
		mLoading = false;
		// setResultSize has usually set the outcome already; only a footer still loading is reset.
		if (mFooterView.getState() == ListViewFooter.STATE_LOADING) {
			mFooterView.setState(ListViewFooter.STATE_NORMAL);
		}
	}

	public void stopLoadMore(String refreshTime) {
		stopLoadMore();
		setRefreshTime(refreshTime);
	}

	private void setHeaderVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				int height = (int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO);
				setHeaderVisibleHeight(height);
				mHeaderHint.setText(height > mHeaderHeight ? R.string.ptr_header_release : R.string.ptr_header_pull);
				setSelection(0);
				return true;
			}
			break;
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mRefreshing && getHeaderVisibleHeight() > mHeaderHeight) {
				startRefresh(true);
			} else if (!mRefreshing) {
				setHeaderVisibleHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Reaching the footer loads the next page, unless the last page was short or failed.
		if (mEnablePullLoad && !mLoading && !mRefreshing && getDataCount() > 0
				&& mFooterView.getState() == ListViewFooter.STATE_NORMAL
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore(true);
		}
	}
}
