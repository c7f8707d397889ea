package com.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 手势密码的一个圆点：外圈加内圆，颜色随状态变化
 *
 * GestureLockViewGroup creates the cells, sets their ids and switches their mode; the cell
 * itself only draws.
 */
public class GestureLockView extends View {

	/**
	 * 无手指、手指经过、密码错误
	 */
	public enum Mode {
		STATUS_NO_FINGER, STATUS_FINGER_ON, STATUS_FINGER_ERROR
	}

	private Mode mCurrentStatus = Mode.STATUS_NO_FINGER;
	private int mColorNoFingerInner;
	private int mColorNoFingerOuter;
	private int mColorFingerOn;
	private int mColorFingerError;
	private float mStrokeWidth = 2;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * colorFingerUp is taken for the group's constructor call; the group never puts a cell in a
	 * finger-up state, so it is not drawn.
	 */
	public GestureLockView(Context context, int colorNoFingerInner, int colorNoFingerOuter, int colorFingerOn,
			int colorFingerUp, int colorFingerError) {
		super(context);
		mColorNoFingerInner = colorNoFingerInner;
		mColorNoFingerOuter = colorNoFingerOuter;
		mColorFingerOn = colorFingerOn;
		mColorFingerError = colorFingerError;
	}

	public void setMode(Mode mode) {
		mCurrentStatus = mode;
		invalidate();
	}

	/**
	 * 外圈线宽
	 */
	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) - mStrokeWidth / 2;
		int outer, inner;
		switch (mCurrentStatus) {
		case STATUS_FINGER_ON:
			outer = inner = mColorFingerOn;
			break;
		case STATUS_FINGER_ERROR:
			outer = inner = mColorFingerError;
			break;
		default:
			outer = mColorNoFingerOuter;
			inner = mColorNoFingerInner;
			break;
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setColor(outer);
		canvas.drawCircle(cx, cy, radius, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(inner);
		canvas.drawCircle(cx, cy, radius / 3, mPaint);
	}
}
