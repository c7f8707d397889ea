/*
 * Compound view that inflates a layout holding two ScrollerObjectPicker views and hands them out
 * through getters for callers to fill and read; it adds no behaviour linking the two.
 */
package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bramelin.mobile.R;

public class DoubleSpinner extends LinearLayout {

    private ScrollerObjectPicker mParentPicker;
    private ScrollerObjectPicker mSubPicker;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs only for instances inflated from XML; a DoubleSpinner built in code never
        // inflates the layout, so both getters return null.
        LayoutInflater.from(getContext()).inflate(R.layout.me_layout_object_picker2, this);
        mParentPicker = (ScrollerObjectPicker) findViewById(R.id.object_picker);
        mSubPicker = (ScrollerObjectPicker) findViewById(R.id.sub_object_picker);
    }

    public DoubleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleSpinner(Context context) {
        super(context);
    }

    public ScrollerObjectPicker getParentPicker() {
        return mParentPicker;
    }

    public ScrollerObjectPicker getSubPicker() {
        return mSubPicker;
    }
}
