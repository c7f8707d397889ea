package com.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * 下拉刷新、上拉加载的容器，包住布局中的一个列表或ScrollView
 *
 * The header sits above the content with a negative top margin. Pulling the content down at its
 * top (or up at its bottom) moves that margin; releasing past the header's (footer's) height calls
 * the header (footer) listener, and the caller ends it with onHeaderRefreshComplete /
 * onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}

	// 拖动距离与边距变化的比例
	private static final float OFFSET_RADIO = 1.8f;

	private View mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderProgress;
	private ListViewFooter mFooterView;
	private int mHeaderHeight;
	private AdapterView<?> mAdapterView;
	private ScrollView mScrollView;
	private int mLastMotionY;
	private boolean mPullDown; // 当前是下拉还是上拉
	private boolean mRefreshing;
	private boolean mAllowFooter = true;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.auto_listview_header, this, false);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		params.topMargin = -mHeaderHeight;
		addView(mHeaderView, 0, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFooterView = new ListViewFooter(getContext());
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
		// The first list or ScrollView among the children is the content.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) child;
				break;
			}
			if (child instanceof ScrollView) {
				mScrollView = (ScrollView) child;
				break;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRefreshViewScroll(y - mLastMotionY)) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * 内容是否已到顶（下拉）或到底（上拉），此时由本视图处理拖动
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		if (mRefreshing || deltaY == 0) {
			return false;
		}
		mPullDown = deltaY > 0;
		if (!mPullDown && (!mAllowFooter || mOnFooterRefreshListener == null)) {
			return false;
		}
		if (mAdapterView != null) {
			View first = mAdapterView.getChildAt(0);
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			if (first == null) {
				return true;
			}
			if (mPullDown) {
				return mAdapterView.getFirstVisiblePosition() == 0 && first.getTop() >= mAdapterView.getPaddingTop();
			}
			return mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& last.getBottom() <= mAdapterView.getHeight();
		}
		if (mScrollView != null) {
			if (mPullDown) {
				return mScrollView.getScrollY() == 0;
			}
			View child = mScrollView.getChildAt(0);
			return child == null || child.getMeasuredHeight() <= mScrollView.getHeight() + mScrollView.getScrollY();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			mLastMotionY = y;
			int margin = (int) (getHeaderTopMargin() + deltaY / OFFSET_RADIO);
			// A pull down never goes above the resting place, a pull up never below it.
			margin = mPullDown ? Math.max(margin, -mHeaderHeight) : Math.min(margin, -mHeaderHeight);
			setHeaderTopMargin(margin);
			if (mPullDown) {
				mHeaderHint.setText(margin >= 0 ? R.string.ptr_header_release : R.string.ptr_header_pull);
			} else {
				mFooterView.setState(margin <= -2 * mHeaderHeight ? ListViewFooter.STATE_READY : ListViewFooter.STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			if (mPullDown && topMargin >= 0) {
				headerRefreshing();
			} else if (!mPullDown && topMargin <= -2 * mHeaderHeight) {
				footerRefreshing();
			} else {
				setHeaderTopMargin(-mHeaderHeight);
			}
			break;
		}
		return true;
	}

	private void headerRefreshing() {
		mRefreshing = true;
		setHeaderTopMargin(0);
		mHeaderHint.setText(R.string.ptr_header_refreshing);
		mHeaderProgress.setVisibility(View.VISIBLE);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mRefreshing = true;
		setHeaderTopMargin(-2 * mHeaderHeight);
		mFooterView.setState(ListViewFooter.STATE_LOADING);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	/**
	 * 下拉刷新结束
	 */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		setHeaderTopMargin(-mHeaderHeight);
		mHeaderHint.setText(R.string.ptr_header_pull);
		mHeaderProgress.setVisibility(View.GONE);
	}

	/**
	 * 下拉刷新结束，并显示最后更新时间
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		mHeaderTime.setText(lastUpdated);
		onHeaderRefreshComplete();
	}

	/**
	 * 上拉加载结束
	 */
	public void onFooterRefreshComplete() {
		mRefreshing = false;
		setHeaderTopMargin(-mHeaderHeight);
		mFooterView.setState(ListViewFooter.STATE_NORMAL);
	}

	public void setAllowFooter(boolean allowFooter) {
		mAllowFooter = allowFooter;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}
}
