/*
 * EditText that draws a clear icon at its right edge while it is focused and not empty, clears the
 * text when that icon is pressed, and trims input to at most two digits after the first dot.
 * onMeasure loads the icon and records the view and icon sizes; onDraw uses them to place the icon
 * and onTouchEvent uses them to hit-test it. The class registers itself as its own TextWatcher to
 * do the trimming and the redraws.
 */
package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bramelin.mobile.R;

public class ExpandableEditText extends EditText implements TextWatcher {

    // 删除按钮的引用
    private Drawable mClearDrawable;
    // 控件的宽度
    private int mWidth;
    // 控件的高度
    private int mHeight;
    // 删除按钮的宽
    private int mIntrinsicWidth;
    // 删除按钮的高
    private int mIntrinsicHeight;
    // 删除按钮的位图
    private BitmapDrawable mBd;
    // 删除按钮距离右侧的偏移量，你可以指定其他任意值
    private int mMarginRight = 20;
    // 删除按钮图标的资源ID(png)
    private int mResId = R.drawable.icon_input_delete;
    // 绘制删除按钮的画笔
    private Paint paint;
    // 点击清除按钮后自动清除文本框内容，设置为false，不清除，由用户自己处理事件
    private boolean mAutoClear = true;
    //　清除按钮是否显示
    private boolean mClearable = true;
    /**
     * Called when the icon is pressed, whether or not mAutoClear allowed the text to be cleared.
     */
    private OnClearListener mOnClearListener;
    private Context context;

    public interface OnClearListener {
        void onClear(View view);
    }

    public ExpandableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ExpandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ExpandableEditText(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Used only while no drawable has been set; once init has loaded one, mClearDrawable is
     * non-null and later resource ids are ignored.
     */
    public void setClearButtonImgRes(int resId) {
        mResId = resId;
    }

    /**
     * The drawable must be a BitmapDrawable, because init casts it; if set before the first
     * measure, it is used in place of mResId.
     */
    public void setClearButtonDrawable(Drawable drawable) {
        mClearDrawable = drawable;
    }

    private void init() {
        paint = new Paint();
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(mResId);
        }
        mBd = (BitmapDrawable) mClearDrawable;
        // init runs on every measure, so removing the watcher before adding it keeps one
        // registration instead of adding another on each pass.
        removeTextChangedListener(this);
        addTextChangedListener(this);
    }

    public void setAutoClearable(boolean autoClear) {
        mAutoClear = autoClear;
    }

    @Override
    public void afterTextChanged(Editable edt) {
        String temp = edt.toString();
//截取小数点后两位
        int posDot = temp.indexOf(".");
        if (posDot >= 0) {
            // Example: "12.345" has three digits after the dot, so the character at posDot + 3 is
            // removed, giving "12.34". The deletion calls this watcher again, so "1.2345" becomes
            // "1.235" and then "1.23".
            if (temp.length() - posDot - 1 > 2) {
                edt.delete(posDot + 3, posDot + 4);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Redraws so the clear icon appears or hides as the text becomes non-empty or empty.
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    /* 当我们的控件获得焦点时才绘制删除按钮*/
        if (hasFocus() && !"".equals(getText().toString()) && mClearable) {
            // The icon's right edge sits mMarginRight px inside the view and the icon is centred
            // vertically; a 400 x 100 view with a 40 x 40 icon draws it at (340, 30).
            float left = mWidth - mIntrinsicWidth - mMarginRight;
            float top = mHeight / 2 - mIntrinsicHeight / 2;
            canvas.drawBitmap(mBd.getBitmap(), left, top, paint);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Focus decides whether the icon is drawn, so any change of focus needs a redraw.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes are captured on every measure, so the drawing and the hit area follow the
        // current size.
        init();
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mIntrinsicHeight = mBd.getIntrinsicHeight();
        mIntrinsicWidth = mBd.getIntrinsicWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs first so cursor placement and focus still work; returning true
        // afterwards keeps this view receiving the rest of each gesture.
        super.onTouchEvent(event);
        // The hit area is everything right of the icon's left edge, including the margin, within
        // the icon's vertical band; with the sizes above that is x > 340 and 30 < y < 70, and only
        // while focused and clearable.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 判断是否点住了删除 button
            if (event.getX() > mWidth - mIntrinsicWidth - mMarginRight
                    && (event.getY() > mHeight / 2 - mIntrinsicHeight / 2)
                    && (event.getY() < mHeight / 2 + mIntrinsicHeight / 2)
                    && isFocused() && mClearable) {
                if (mAutoClear) {
                    setText("");
                }
                if (null != mOnClearListener) {
                    mOnClearListener.onClear(this);
                }
            }
        }
        return true;
    }

    /**
     * Hides or shows the icon and switches its hit area off or on; it invalidates so the change
     * shows at once.
     */
    public void setClearable(boolean clearable) {
        mClearable = clearable;
        invalidate();
    }

    public void setOnClearListener(OnClearListener onClearListener) {
        mOnClearListener = onClearListener;
    }
}
