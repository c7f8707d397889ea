package com.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 裁剪图片：图片居中适应显示，其上有一个可拖动的裁剪框
 *
 * The frame starts centred at the size setDrawable gives. Dragging inside it moves it; dragging
 * near its lower right corner resizes it, unless setIsHold(true) fixes the size. getCropImage
 * returns what lies under the frame.
 */
public class CropImageView extends View {

	private Drawable mDrawable;
	private Rect mDrawableBounds = new Rect();
	private Rect mFrame = new Rect();
	private int mCropWidth, mCropHeight;
	private boolean mIsHold; // 裁剪框大小固定
	private boolean mResizing;
	private int mLastX, mLastY;
	private int mCornerSize;
	private Paint mFramePaint = new Paint();
	private Paint mShadePaint = new Paint();

	public CropImageView(Context context) {
		super(context);
		init();
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mCornerSize = (int) (30 * getResources().getDisplayMetrics().density);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStrokeWidth(2);
		mShadePaint.setColor(0x99000000);
	}

	/**
	 * 设置图片及裁剪框大小
	 */
	public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
		mDrawable = drawable;
		mCropWidth = cropWidth;
		mCropHeight = cropHeight;
		layoutContent();
		invalidate();
	}

	public void setIsHold(boolean isHold) {
		mIsHold = isHold;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutContent();
	}

	private void layoutContent() {
		int w = getWidth();
		int h = getHeight();
		if (mDrawable == null || w == 0 || h == 0) {
			return;
		}
		// Fit the picture inside the view, keeping its aspect ratio.
		int dw = mDrawable.getIntrinsicWidth();
		int dh = mDrawable.getIntrinsicHeight();
		float scale = Math.min((float) w / dw, (float) h / dh);
		int sw = (int) (dw * scale);
		int sh = (int) (dh * scale);
		mDrawableBounds.set((w - sw) / 2, (h - sh) / 2, (w + sw) / 2, (h + sh) / 2);
		mDrawable.setBounds(mDrawableBounds);
		int cw = Math.min(mCropWidth, w);
		int ch = Math.min(mCropHeight, h);
		mFrame.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDrawable == null) {
			return;
		}
		mDrawable.draw(canvas);
		// Darken what lies outside the frame.
		canvas.drawRect(0, 0, getWidth(), mFrame.top, mShadePaint);
		canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mShadePaint);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
		canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mShadePaint);
		canvas.drawRect(mFrame, mFramePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mResizing = !mIsHold && x > mFrame.right - mCornerSize && y > mFrame.bottom - mCornerSize;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = x - mLastX;
			int dy = y - mLastY;
			if (mResizing) {
				mFrame.right = Math.max(mFrame.left + mCornerSize, Math.min(mFrame.right + dx, getWidth()));
				mFrame.bottom = Math.max(mFrame.top + mCornerSize, Math.min(mFrame.bottom + dy, getHeight()));
			} else {
				// The frame stays inside the view.
				dx = Math.max(-mFrame.left, Math.min(dx, getWidth() - mFrame.right));
				dy = Math.max(-mFrame.top, Math.min(dy, getHeight() - mFrame.bottom));
				mFrame.offset(dx, dy);
			}
			invalidate();
			break;
		default:
			break;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	/**
	 * 裁剪框内的图片
	 */
	public Bitmap getCropImage() {
		Bitmap bitmap = Bitmap.createBitmap(mFrame.width(), mFrame.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-mFrame.left, -mFrame.top);
		mDrawable.draw(canvas);
		return bitmap;
	}
}
