/*
 * Container for two ScrollerObjectPicker views, a parent and a sub picker, inflated from
 * layout_object_picker2 into this layout.
 */
package com.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bramelin.mobile.R;

/**
 * 两级联动选择器
 * @see ScrollerObjectPicker 
 * 
 *
 */
public class DoubleSpinner extends LinearLayout{
	private ScrollerObjectPicker mParentPicker,mSubPicker;

	public DoubleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DoubleSpinner(Context context) {
		super(context);
	}

	/**
	 * onFinishInflate runs only when this view is inflated from XML, so with the code-only
	 * constructor both getters return null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(R.layout.layout_object_picker2, this);
		mParentPicker = (ScrollerObjectPicker)findViewById(R.id.object_picker);
		mSubPicker = (ScrollerObjectPicker)findViewById(R.id.sub_object_picker);
	}

	/**
	 * 获取父ScrollerObjectPicker
	 * @return
	 */
	public ScrollerObjectPicker getParentPicker(){
		return mParentPicker;
	}
	
	/**
	 * 获取子对象ScrollerObjectPicker
	 * @return
	 */
	public ScrollerObjectPicker getSubPicker(){
		return mSubPicker;
	}
}
