/*
 * Lays out an N×N grid of GestureLockView cells sized from the first measured width, records the
 * order in which a finger crosses them, and draws the connecting path over the grid. onMeasure
 * builds the cells once. onTouchEvent resets on down and appends each newly hit cell on move. On
 * up it compares the sequence with the stored answer, recolours cells and line, and reports
 * through OnGestureLockViewListener. mChoose, mPath and the last-point fields are shared by touch
 * handling and dispatchDraw, and reset clears them.
 */
package com.bramelin.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class GestureLockViewGroup extends GridLayout {
	private static final String TAG = "GestureLockViewGroup";
	private GestureLockView[] mGestureLockViews;
	/**
	 * Grid side length; the grid holds mCount * mCount cells, so the default 3 gives nine cells
	 * with ids 0 to 8.
	 */
	private int mCount = 3;

	// 存储答案
	private List<Integer> mAnswer = new ArrayList<Integer>();
	// 存储用户选择的密码
	private List<Integer> mChoose = new ArrayList<Integer>();

	private int mWidth, mHeight;

	/**
	 * Centre of the most recently selected cell: the end of mPath and the start of the trailing
	 * line drawn to mTmpTarget.
	 */
	private int mLastPathX;
	private int mLastPathY;

	private Point mTmpTarget = new Point();

	private int mGestureLockViewWidth;
	
	private int mMarginBetweenLockView = 30;

	private int mNoFingerInnerCircleColor;
	private int mNoFingerOuterCircleColor;
	private int mFingerOnColor;
	private int mFingerUpColor;
	private int mFingerLineColor;
	private int mFingerErrorColor;

	/**
	 * Remaining attempts, decremented on each non-empty release and passed to onGestureEvent;
	 * nothing here stops it at zero.
	 */
	private int mMaxTryNm = 5;

	private Context mContext;

	/**
	 * When true, a release keeps every chosen cell in the finger-on state and the line in the
	 * normal colour, whatever checkAnswer returns.
	 */
	private boolean isSetPwd;
	private float mBoderWidth;

	public GestureLockViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GestureLockViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		// Resource colours are defaults that the styled attributes below can override; the outer
		// circle and line colours start from the inner and finger-on colours.
		mNoFingerInnerCircleColor = context.getResources().getColor(R.color.mNoFingerInnerCircleColor);
		mNoFingerOuterCircleColor = mNoFingerInnerCircleColor;
		mFingerOnColor = context.getResources().getColor(R.color.mFingerOnColor);
		mFingerLineColor = mFingerOnColor;
		mFingerErrorColor = context.getResources().getColor(R.color.mFingerErrorColor);
		/**
		 * 获得我们所定义的自定义样式属性
		 */
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GestureLockViewGroup, defStyle, 0);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			// 按 GestureLockViewGroup 样式属性的下标区分
			switch (attr) {
			case 0:
				mNoFingerInnerCircleColor = a.getColor(attr, mNoFingerInnerCircleColor);
				break;
			case 1:
				mNoFingerOuterCircleColor = a.getColor(attr, mNoFingerOuterCircleColor);
				break;
			case 2:
				mFingerOnColor = a.getColor(attr, mFingerOnColor);
				break;
			case 3:
				// mFingerUpColor has no resource default, so it stays 0 unless this attribute is
				// set.
				mFingerUpColor = a.getColor(attr, mFingerUpColor);
				break;
			case 4:
				// Must be read here, before the first onMeasure, because the cell array is sized
				// from it only once.
				mCount = a.getInt(attr, 3);
				break;
			case 5:
				mMaxTryNm = a.getInt(attr, 5);
				break;
			case 6:
				mBoderWidth = a.getDimension(attr, 4);
				break;
			default:
				break;
			}

		}
		// Returns the TypedArray for reuse, so it must not be read after this.
		a.recycle();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPath = new Path();
	}

	/**
	 * 设置最大错误次数
	 */
	public void setUnMatchExceedBoundary(int maxUnmatchedTimes) {
		mMaxTryNm = maxUnmatchedTimes;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);

		mWidth = mWidth < mHeight ? mWidth : mHeight;
		mHeight = mWidth;

		if (mGestureLockViews == null) {
			// The null check means cells are created and sized only on the first measure; later
			// size changes keep the first cell width and margins.
			mGestureLockViews = new GestureLockView[mCount * mCount];

			// Example: width 1000 and mCount 3 give 3000 / 17.5 = 171 px cells and 85 px gaps, so
			// the grid spans 3 * 171 + 2 * 85 = 683 px.
			mGestureLockViewWidth = (int) (mWidth * 3 * 1.0f / (mCount * 5.5f + 1));
			// 计算出来的内边距
			mMarginBetweenLockView = (int) (mGestureLockViewWidth * 0.5f);

			mPaint.setStrokeWidth(mGestureLockViewWidth * 0.1f);

			// 初始化
			for (int i = 0; i < mGestureLockViews.length; i++) {
				mGestureLockViews[i] = new GestureLockView(getContext(), mNoFingerInnerCircleColor,
						mNoFingerOuterCircleColor, mFingerOnColor, mFingerUpColor, mFingerErrorColor);
				// The view id doubles as the cell index stored in mChoose and matched against the
				// answer, so ids run 0 to mCount * mCount - 1 in row-major order.
				mGestureLockViews[i].setId(i);
				mGestureLockViews[i].setMode(GestureLockView.Mode.STATUS_NO_FINGER);
				mGestureLockViews[i].setStrokeWidth(mBoderWidth);
				addView(mGestureLockViews[i]);
				// addView has just given the child GridLayout.LayoutParams, which this cast and
				// the size and margin edits rely on.
				LayoutParams lockerParams = (LayoutParams) mGestureLockViews[i].getLayoutParams();
				lockerParams.height = mGestureLockViewWidth;
				lockerParams.width = mGestureLockViewWidth;
				int leftMagin = mMarginBetweenLockView;
				int topMargin = mMarginBetweenLockView;
				// Cells in the first row get no top margin and cells in the first column no left
				// margin, so gaps appear only between cells; with mCount 3, index 4 keeps both
				// margins.
				if (i >= 0 && i < mCount) {
					topMargin = 0;
				}
				if (i % mCount == 0) {
					leftMagin = 0;
				}
				lockerParams.leftMargin = leftMagin;
				lockerParams.topMargin = topMargin;
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		boolean result = false; // 从返回结果来判断什么时候更新 path 的颜色
		// The hit test runs before the action switch, so each event kind sees the cell under the
		// finger, or null between cells.
		GestureLockView child = getChildIdByPos(x, y);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture discards the previous selection, path and colours.
			reset();
			break;
		case MotionEvent.ACTION_MOVE:
			mPaint.setColor(mFingerOnColor);
			mPaint.setAlpha(25);
			if (child != null) {
				int cId = child.getId();
				// Each cell can be chosen once per gesture; crossing it again adds nothing.
				if (!mChoose.contains(cId)) {
					LefuLogger.error("选中的圆点----->");
					mChoose.add(cId);
					child.setMode(GestureLockView.Mode.STATUS_FINGER_ON);

					if (mOnGestureLockViewListener != null)
						mOnGestureLockViewListener.onBlockSelected(cId);
					// 设置指引线的起点
					mLastPathX = child.getLeft() / 2 + child.getRight() / 2;
					mLastPathY = child.getTop() / 2 + child.getBottom() / 2;

					// The first cell starts the path; later cells extend it with straight
					// segments.
					if (mChoose.size() == 1) // 当前添加为第一个
					{
						mPath.moveTo(mLastPathX, mLastPathY);
					} else
					// 非第一个，将两者使用线连上
					{
						mPath.lineTo(mLastPathX, mLastPathY);
					}
				}
			}
			// 指引线的终点
			mTmpTarget.x = x;
			mTmpTarget.y = y;
			break;
		case MotionEvent.ACTION_UP:
			if (mChoose.size() > 0) {
				// Only gestures that selected at least one cell use up an attempt; a tap on empty
				// space does not.
				mMaxTryNm--;
			}
			result = checkAnswer();
			// 指引线的终点
			mTmpTarget.x = mLastPathX;
			mTmpTarget.y = mLastPathY;
			// If the finger lifts on a cell and five or more are chosen, the path is extended to
			// that cell's centre; the cell is not added to mChoose here.
			if (child != null && mChoose.size() >= 5) {
				// 设置指引线的终点
				mLastPathX = child.getLeft() / 2 + child.getRight() / 2;
				mLastPathY = child.getTop() / 2 + child.getBottom() / 2;
				if (mChoose.size() == 1) // 当前添加为第一个
				{
					mPath.moveTo(mLastPathX, mLastPathY);
				} else
				// 非第一个，将两者使用线连上
				{
					mPath.lineTo(mLastPathX, mLastPathY);
				}
			}
			if (isSetPwd) {
				mFingerLineColor = mFingerOnColor;
				for (GestureLockView gestureLockView : mGestureLockViews) {
					if (mChoose.contains(gestureLockView.getId())) {
						gestureLockView.setMode(GestureLockView.Mode.STATUS_FINGER_ON);
					}
				}
			} else {
				if (result) {
					mFingerLineColor = mFingerOnColor;
				} else {
					mFingerLineColor = mFingerErrorColor;
				}
				// The result is inverted here, so a mismatch calls changeItemMode(true).
				changeItemMode(!result);
			}

			// 回调接口
			if (mOnGestureLockViewListener != null && mChoose.size() > 0) {
				mOnGestureLockViewListener.onGestureEvent(result, mMaxTryNm);
			}
			break;
		}
		invalidate(); // 使用invalidate重绘

		// Always consuming the event keeps the move and up events of the gesture coming to this
		// view.
		return true;
	}

	/**
	 * 改变item的mode 为ERROR
	 */
	private void changeItemMode(boolean result) {
		for (GestureLockView gestureLockView : mGestureLockViews) {
			if (mChoose.contains(gestureLockView.getId())) {
				if (mChoose.size() >= 5 && !result) {
					gestureLockView.setMode(GestureLockView.Mode.STATUS_FINGER_ON);
				} else {
					gestureLockView.setMode(GestureLockView.Mode.STATUS_FINGER_ERROR);
				}
			}
		}

	}

	/**
	 * 做一些必要的重置
	 */
	public void reset() {
		mChoose.clear();
		mPath.reset();
		mFingerLineColor = mFingerOnColor;
		for (GestureLockView gestureLockView : mGestureLockViews) {
			gestureLockView.setMode(GestureLockView.Mode.STATUS_NO_FINGER);
		}
		invalidate();
	}

	private OnGestureLockViewListener mOnGestureLockViewListener;

	/**
	 * 检查用户绘制的手势是否正确
	 */
	private boolean checkAnswer() {
		boolean result = false;
		if (mAnswer.size() == 0) {
			return result;
		}

		if (mAnswer.size() != mChoose.size()) {
			return result;
		}

		for (int i = 0; i < mAnswer.size(); i++) {
			if (mAnswer.get(i) != mChoose.get(i)) {
				return result;
			}
		}
		result = true;
		return result;
	}

	/**
	 * 检查当前按下的位置是否在child内
	 */
	private boolean checkPositionInChild(View child, int x, int y) {
		// 设置了内边距
		int padding = (int) (mGestureLockViewWidth * 0.15);

		if (x >= child.getLeft() + padding && x <= child.getRight() - padding && y >= child.getTop() + padding
				&& y <= child.getBottom() - padding) {
			return true;
		}
		return false;
	}

	/**
	 * 通过x , y获得落入的GestureLockView
	 */
	private GestureLockView getChildIdByPos(int x, int y) {
		// Returns the first cell whose inset area contains the point; the insets and margins keep
		// the areas apart, so at most one matches.
		for (GestureLockView gestureLockView : mGestureLockViews) {
			if (checkPositionInChild(gestureLockView, x, y)) {
				return gestureLockView;
			}
		}

		return null;
	}

	/**
	 * 设置回调接口
	 */
	public void setOnGestureLockViewListener(OnGestureLockViewListener mOnGestureLockViewListener) {
		this.mOnGestureLockViewListener = mOnGestureLockViewListener;
	}

	/**
	 * 对外公布设置答案的接口
	 */
	public void setAnswer(List<Integer> answer) {
		// Copies the given ids, so later changes to the caller's list do not affect checking.
		mAnswer.clear();
		mAnswer.addAll(answer);
	}

	/**
	 * 清空答案
	 */
	public void clearAnswer() {
		mAnswer.clear();
	}

	/**
	 * 初始化密码
	 */
	public void setInitPwd(boolean isFirstTime) {
		this.isSetPwd = isFirstTime;
	}

	/**
	 * 回调接口
	 */
	public interface OnGestureLockViewListener {

		/**
		 * 单个GestureLockView被选中
		 * 
		 * @param cId
		 *            被选中的GestureLockView的id
		 */
		public void onBlockSelected(int cId);

		/**
		 * @param matched
		 *            ：用户绘制的结果是否正确 ;true:正确
		 * @param maxUnmatchedTimes
		 *            ：剩余可尝试次数
		 * 
		 */
		public void onGestureEvent(boolean matched, int maxUnmatchedTimes);

	}

	public List<Integer> getAnswer() {
		// Returns the live selection list itself, not the stored answer; the next reset clears it,
		// so a caller needing the sequence later must copy it.
		return mChoose;
	}

	/**
	 * 保存需要绘制的Path
	 */
	private Path mPath;

	/**
	 * 绘制连线的画笔
	 */
	private Paint mPaint;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(mFingerLineColor);
		// Colour and full opacity are reapplied because onTouchEvent may have left the shared
		// paint at alpha 25.
		mPaint.setAlpha(255);
		mPaint.setStrokeWidth(4);
		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// Drawing after super.dispatchDraw puts the path and trailing line on top of the cells.
		super.dispatchDraw(canvas);
		mPaint.setColor(mFingerLineColor);
		mPaint.setAlpha(255);
		mPaint.setStrokeWidth(4);
		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
		if (mChoose.size() > 0) {
			// The trailing line is skipped while either last-centre coordinate is 0.
			if (mLastPathX != 0 && mLastPathY != 0)
				canvas.drawLine(mLastPathX, mLastPathY, mTmpTarget.x, mTmpTarget.y, mPaint);
		}
	}
}
