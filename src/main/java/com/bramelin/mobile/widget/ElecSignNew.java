package com.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 电子签名板
 *
 * Strokes are drawn into an offscreen bitmap the size of the view; the watermark text (the
 * transaction's feature code) is drawn under them, centred. A signature counts only when its
 * strokes pass over the watermark.
 */
public class ElecSignNew extends View {

	private Bitmap mBitmap; // 笔迹
	private Canvas mCanvas;
	private Paint mStrokePaint; // 笔迹画笔
	private Paint mWaterMarkPaint; // 水印画笔
	private String mWaterMarkText; // 水印文字
	private float mLastX, mLastY;
	private int mStrokeCount; // 笔画数
	private boolean mSigned; // 是否已签名
	private boolean mViaWaterMask; // 笔迹是否经过水印

	public ElecSignNew(Context context) {
		super(context);
		init();
	}

	public ElecSignNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setColor(Color.BLACK);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(3 * density);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mWaterMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Light enough that the black-and-white conversion drops it.
		mWaterMarkPaint.setColor(Color.LTGRAY);
		mWaterMarkPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change starts a new, empty pad.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mStrokeCount = 0;
		mSigned = false;
		mViaWaterMask = false;
		mWaterMarkPaint.setTextSize(h / 5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawWaterMark(canvas);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	private void drawWaterMark(Canvas canvas) {
		if (!TextUtils.isEmpty(mWaterMarkText)) {
			RectF r = waterMarkBounds();
			canvas.drawText(mWaterMarkText, r.centerX(), r.bottom - mWaterMarkPaint.descent(), mWaterMarkPaint);
		}
	}

	/**
	 * 水印文字所占区域（视图中央）
	 */
	private RectF waterMarkBounds() {
		float textWidth = mWaterMarkPaint.measureText(mWaterMarkText);
		float textHeight = mWaterMarkPaint.descent() - mWaterMarkPaint.ascent();
		float left = (getWidth() - textWidth) / 2;
		float top = (getHeight() - textHeight) / 2;
		return new RectF(left, top, left + textWidth, top + textHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mCanvas == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStrokeCount++;
			mLastX = x;
			mLastY = y;
			checkWaterMark(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mCanvas.drawLine(mLastX, mLastY, x, y, mStrokePaint);
			mLastX = x;
			mLastY = y;
			mSigned = true;
			checkWaterMark(x, y);
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	private void checkWaterMark(float x, float y) {
		if (!mViaWaterMask && !TextUtils.isEmpty(mWaterMarkText) && waterMarkBounds().contains(x, y)) {
			mViaWaterMask = true;
		}
	}

	/**
	 * 设置水印文字
	 */
	public void setWaterMarkText(String text) {
		mWaterMarkText = text;
		invalidate();
	}

	/**
	 * 笔迹是否经过水印；没有水印时为true
	 */
	public boolean isViaWaterMask() {
		return TextUtils.isEmpty(mWaterMarkText) || mViaWaterMask;
	}

	public boolean isSigned() {
		return mSigned;
	}

	public int getStrokeCount() {
		return mStrokeCount;
	}

	public void setStrokeCount(int strokeCount) {
		mStrokeCount = strokeCount;
	}

	/**
	 * 清空签名
	 */
	public void clearCanvas() {
		if (mBitmap != null) {
			mBitmap.eraseColor(Color.TRANSPARENT);
		}
		mStrokeCount = 0;
		mSigned = false;
		mViaWaterMask = false;
		invalidate();
	}

	/**
	 * 获取签名图片：白底黑色笔迹，withWaterMark为true时带水印
	 */
	public Bitmap getViewBitmap(boolean withWaterMark) {
		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		if (withWaterMark) {
			drawWaterMark(canvas);
		}
		canvas.drawBitmap(mBitmap, 0, 0, null);
		return result;
	}
}
