package com.dornenex.mobile.atuoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 三列等宽的方格布局，格子由GridAdatper提供
 *
 * setGridAdapter adds the cells at once, so callers can click a cell right after it;
 * setOnItemClickListener hooks the cells already added.
 */
public class MyGridLayout extends ViewGroup {

	public interface GridAdatper {
		View getView(int index);

		int getCount();
	}

	public interface OnItemClickListener {
		void onItemClick(View v, int index);
	}

	private static final int COLUMNS = 3;
	private static final int MARGIN = 10; // 格子间距（像素）

	public MyGridLayout(Context context) {
		super(context);
	}

	public MyGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGridAdapter(GridAdatper adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i));
		}
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		for (int i = 0; i < getChildCount(); i++) {
			final int index = i;
			getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(v, index);
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Square cells: three across the width, with MARGIN between them.
		int cell = (width - MARGIN * (COLUMNS - 1)) / COLUMNS;
		int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
		int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		int height = rows == 0 ? 0 : rows * cell + (rows - 1) * MARGIN;
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = (i % COLUMNS) * (child.getMeasuredWidth() + MARGIN);
			int top = (i / COLUMNS) * (child.getMeasuredHeight() + MARGIN);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
