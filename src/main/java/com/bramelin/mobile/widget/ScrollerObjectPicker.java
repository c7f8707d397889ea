package com.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lansavex.bramelin.mobile.client.bean.extra.DialogListViewEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器：上下拖动列表，停下时中间一行为选中项
 *
 * Each row shows an entry's getText(); the listener gets the row index, the entry's getId() and
 * its text while scrolling (selecting) and when the finger lifts (endSelect).
 */
public class ScrollerObjectPicker extends View {

	/**
	 * 选择回调：id为下标，id2为数据的id，text为显示的文字
	 */
	public interface OnSelectListener {
		public void selecting(int id, String id2, String text);

		public void endSelect(int id, String id2, String text);
	}

	private static final int SHOW_COUNT = 5; // 显示的行数

	private List<DialogListViewEntity> mData = new ArrayList<DialogListViewEntity>();
	private int mSelected;
	private float mOffset; // 拖动中相对选中行的偏移
	private float mLastY;
	private int mItemHeight;
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mLinePaint = new Paint();
	private OnSelectListener mOnSelectListener;

	public ScrollerObjectPicker(Context context) {
		super(context);
		init();
	}

	public ScrollerObjectPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mItemHeight = (int) (40 * density);
		mTextPaint.setTextSize(16 * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(Color.LTGRAY);
	}

	public void setData(List<? extends DialogListViewEntity> data) {
		mData = new ArrayList<DialogListViewEntity>(data);
		mSelected = Math.min(mSelected, Math.max(mData.size() - 1, 0));
		mOffset = 0;
		invalidate();
	}

	/**
	 * 设置选中的下标
	 */
	public void setDefault(int index) {
		if (index >= 0 && index < mData.size()) {
			mSelected = index;
			mOffset = 0;
			invalidate();
		}
	}

	/**
	 * 选中项的下标
	 */
	public int getSelected() {
		return mSelected;
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mOnSelectListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize(mItemHeight * SHOW_COUNT, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
		canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
		for (int i = 0; i < mData.size(); i++) {
			float rowCenter = centerY + (i - mSelected) * mItemHeight + mOffset;
			if (rowCenter < -mItemHeight || rowCenter > getHeight() + mItemHeight) {
				continue;
			}
			mTextPaint.setColor(i == mSelected ? Color.BLACK : Color.GRAY);
			float baseline = rowCenter - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
			canvas.drawText(mData.get(i).getText(), x, baseline, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mData.isEmpty()) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mOffset += event.getY() - mLastY;
			mLastY = event.getY();
			// A whole row's travel moves the selection one row; it stops at both ends.
			while (mOffset > mItemHeight / 2f && mSelected > 0) {
				mSelected--;
				mOffset -= mItemHeight;
				notifySelect(false);
			}
			while (mOffset < -mItemHeight / 2f && mSelected < mData.size() - 1) {
				mSelected++;
				mOffset += mItemHeight;
				notifySelect(false);
			}
			invalidate();
			break;
		default:
			mOffset = 0;
			invalidate();
			notifySelect(true);
			break;
		}
		return true;
	}

	private void notifySelect(boolean end) {
		if (mOnSelectListener == null) {
			return;
		}
		DialogListViewEntity item = mData.get(mSelected);
		if (end) {
			mOnSelectListener.endSelect(mSelected, item.getId(), item.getText());
		} else {
			mOnSelectListener.selecting(mSelected, item.getId(), item.getText());
		}
	}
}
