/*
 * A footer view for a list that inflates auto_listview_footer once during construction, then
 * switches between a progress bar and a hint label according to a numeric state. setState records
 * the state and chooses which child is visible and which string the hint shows, while normal and
 * loading toggle the same two children directly without changing the stored state. The bottom
 * margin and height of the inner content view are changed through its LinearLayout.LayoutParams,
 * so hide and show collapse or restore the footer while it stays attached.
 */
package com.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * Custom list view foot view
 *
 */
public class ListViewFooter extends LinearLayout {

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
	//数据已满
	public final static int STATE_FULL = 3;
	//无数据
	public final static int STATE_EMPTY = 4;
	//网络错误
	public final static int STATE_ERR = 5;


    private Context mContext;
	
	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;
	
	private int state = STATE_NORMAL;
	
	public ListViewFooter(Context context) {
		super(context);
		initView(context);
	}
	
	public ListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public int getState() {
		return state;
	}
	
	/**
	 * Both children are hidden first so each branch only has to make its own child visible. Any
	 * value outside 1 to 5, including STATE_NORMAL, falls to the last branch and shows the "more"
	 * hint.
	 */
	public void setState(int state) {
		this.state = state;
		mHintView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintView.setVisibility(View.INVISIBLE);
		if (state == STATE_READY) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_release_to_more);
		} else if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (state == STATE_FULL) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_full);
		} else if (state == STATE_EMPTY) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_empty);
		} else if (state == STATE_ERR) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_err);
		} else {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.ptr_footer_more);
		}
	}
	
	public void setBottomMargin(int height) {
		// Negative values are ignored and leave the previous margin in place.
		if (height < 0) return ;
		// The cast needs the content view's parent to be a LinearLayout, otherwise it throws
		// ClassCastException.
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}
	
	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		return lp.bottomMargin;
	}
	
	/**
	 * normal status
	 */
	public void normal() {
		mHintView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}
	

	/**
	 * loading status
	 */
	public void loading() {
		mHintView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * hide footer when disable pull load more
	 */
	public void hide() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		// A height of 0 collapses the content while the footer stays in the list, and show
		// restores WRAP_CONTENT.
		lp.height = 0;
		mContentView.setLayoutParams(lp);
	}
	
	/**
	 * show footer
	 */
	public void show() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mContentView.setLayoutParams(lp);
	}
	
	/**
	 * Both constructors call this, so mContentView, mProgressBar and mHintView are set before any
	 * other method runs. The layout is inflated with a null parent, so full-width and wrap-content
	 * params are set explicitly after addView.
	 */
	private void initView(Context context) {
		mContext = context;
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(mContext)
				.inflate(R.layout.auto_listview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}


}
