/*
 * Footer view for a list that inflates a layout holding a content area, a progress bar and a hint
 * text, and switches between them by load state. setState maps each STATE_ constant to either the
 * spinner or one hint string, while normal and loading toggle the same two views without touching
 * the stored state. Height and bottom margin are changed by editing the content area's
 * LinearLayout params and setting them back, which is what makes the change take effect. Both
 * constructors call initView first, since every other method uses the views it finds.
 */
package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class ListViewFooter extends LinearLayout {

    private View mContentView;
    private View mProgressBar;
    private TextView mHintView;
    private Context mContext;

    /**
     * Starts as STATE_NORMAL and only setState changes it, so calls to normal() or loading() leave
     * getState unchanged.
     */
    private int state = STATE_NORMAL;

    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;
    public final static int STATE_FULL = 3;// 已经加载完成，没有更多数据
    public final static int STATE_EMPTY = 4;// 没有记录
    public final static int STATE_ERR = 5; // 报错

    public ListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public int getState() {
        return state;
    }

    /**
     * Hides the hint and the spinner first so each branch only reveals what it needs; STATE_NORMAL
     * and any value outside 1 to 5 fall to the last branch and show the "more" hint.
     */
    public void setState(int state) {
        this.state = state;
        mHintView.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(INVISIBLE);
        mHintView.setVisibility(INVISIBLE);
        if (state == STATE_READY) {
            mHintView.setVisibility(VISIBLE);
            mHintView.setText(R.string.ptr_footer_release_to_more);
        } else if (state == STATE_LOADING) {
            mProgressBar.setVisibility(VISIBLE);
        } else if (state == STATE_FULL) {
            mHintView.setVisibility(VISIBLE);
            mHintView.setText(R.string.ptr_footer_full);
        } else if (state == STATE_EMPTY) {
            mHintView.setVisibility(VISIBLE);
            mHintView.setText(R.string.ptr_footer_empty);
        } else if (state == STATE_ERR) {
            mHintView.setVisibility(VISIBLE);
            mHintView.setText(R.string.ptr_footer_err);
        } else {
            mHintView.setVisibility(VISIBLE);
            mHintView.setText(R.string.ptr_footer_more);
        }
    }

    /**
     * Negative values are ignored, so setBottomMargin(-5) leaves the margin as it was and this
     * method never sets it below zero.
     */
    public void setBottomMargin(int height) {
        if (height < 0)
            return;
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        lp.bottomMargin = height;
        mContentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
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
        // A zero height collapses the content area while the footer stays in the list; show()
        // restores WRAP_CONTENT.
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        lp.height = 0;
        mContentView.setLayoutParams(lp);
    }

    /**
     * show footer
     */
    public void show() {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        mContentView.setLayoutParams(lp);
    }

    private void initView(Context context) {
        mContext = context;
        // Inflated without a parent, so after addView the layout params are set here to fill the
        // width and wrap the height.
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.me_auto_listview_footer,
                null);
        addView(moreView);
        moreView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        mContentView = moreView.findViewById(R.id.xlistview_footer_content);
        mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
        mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
    }

}
