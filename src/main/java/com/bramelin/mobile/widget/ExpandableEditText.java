/*
 * EditText that draws a clear icon at its right edge while focused and non-empty, and clears the
 * text when the icon is touched. onMeasure loads the icon, registers the view as its own
 * TextWatcher and records the sizes that onDraw and onTouchEvent use for the icon area. The
 * watcher trims input to two digits after the first dot and redraws on each change.
 */
package com.bramelin.mobile.widget;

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

/**
 * 带有自动清除功能的input编辑框，监听输入框,删除button库
 *
 * @see EditText
 */
public class ExpandableEditText extends EditText implements
        TextWatcher {
    // 删除按钮的引用
    private int mMarginRight = 20;
    /**
     * Read only by init while mClearDrawable is still null, which holds until the first measure
     * unless setClearButtonDrawable was called.
     */
    private int mResId = R.drawable.icon_input_delete;
    private Drawable mClearDrawable;
    private BitmapDrawable mBd;
    private int mHeight;
    private int mWidth;
    private OnClearListener mOnClearListener;
    private boolean mAutoClear = true;
    private int mIntrinsicHeight;
    private int mIntrinsicWidth;

    /**
     * Constructor for android iniflate xml
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ExpandableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private boolean mClearable = true;
    private Paint paint;
    private Context context;

    /**
     * Constructor for android iniflate xml
     *
     * @param context
     * @param attrs
     */
    public ExpandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Constructor for code
     *
     * @param context
     */
    public ExpandableEditText(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * set clear-button-icon from input-resource
     *
     * @param resId
     */
    public void setClearButtonImgRes(int resId) {
        this.mResId = resId;
    }

    /**
     * @param drawable set clear-button-icon from drawable
     */
    public void setClearButtonDrawable(Drawable drawable) {
        // Must be a BitmapDrawable, since init casts it and onDraw draws its bitmap.
        this.mClearDrawable = drawable;
    }

    private void init() {
        paint = new Paint();
        // 假如没有设置我们就使用默认的图片
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(
                    mResId);
        }
        mBd = (BitmapDrawable) mClearDrawable;
        // 设置输入框里面内容发生改变的监听
        removeTextChangedListener(this);
        addTextChangedListener(this);
    }

    /**
     * you can 'recover' content after clear by define maunaul, like undo button
     *
     * @param autoClear
     */
    public void setAutoClearable(boolean autoClear) {
        this.mAutoClear = autoClear;
    }

    /**
     * 当输入框里面内容发生变化的时候回调的方法
     */
    @Override
    public void afterTextChanged(Editable s) {
        // 保留两位小数
        String temp = s.toString();
        // Editing s here calls this method again, so each pass removes the character after the
        // second decimal until two remain: "1.2345" becomes "1.235", then "1.23".
        int posDot = temp.indexOf(".");
        if (posDot >= 0) {
            if (temp.length() - posDot - 1 > 2) {
                s.delete(posDot + 3, posDot + 4);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Redraws so the icon appears or disappears as the text becomes non-empty or empty.
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasFocus() && !"".equals(getText().toString()) && mClearable) {
            // Width 400 and a 40 px icon give left 340 with the 20 px right margin; height 100
            // gives top 30.
            float left = mWidth - mIntrinsicWidth - mMarginRight;
            float top = mHeight / 2 - mIntrinsicHeight / 2;
            canvas.drawBitmap(mBd.getBitmap(), left, top, paint);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The icon depends on focus, so focus changes redraw.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        init();
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mIntrinsicHeight = mBd.getIntrinsicHeight();
        mIntrinsicWidth = mBd.getIntrinsicWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The hit area is everything right of the icon's left edge within its vertical band, y
            // between 30 and 70 in the example above. It counts only while focused and clearable.
            if (event.getX() > (mWidth - mIntrinsicWidth - mMarginRight)
                    && (event.getY() > (mHeight / 2 - mIntrinsicHeight / 2)) && (event.getY() < (mHeight / 2 + mIntrinsicHeight / 2))
                    ) {
                if (isFocused() && mClearable) {
                    if (mAutoClear) {
                        // With auto-clear off the text stays and only the listener runs, leaving
                        // the caller to decide.
                        setText("");
                    }
                    if (mOnClearListener != null) {
                        mOnClearListener.onClear(this);
                    }
                }
            }
        }
        // The event is always reported as consumed, after EditText has handled it.
        return true;
    }

    public void setClearable(boolean clearable) {
        this.mClearable = clearable;
        invalidate();
    }

    public void setOnClearListener(OnClearListener onClearListener) {
        this.mOnClearListener = onClearListener;
    }

    public interface OnClearListener {
        public void onClear(View view);
    }
}
