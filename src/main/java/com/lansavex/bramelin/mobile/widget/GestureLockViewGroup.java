/*
 * Pattern-lock grid in which mCount × mCount GestureLockView cells are created and sized on the
 * first measure, and touch events turn a finger path into an ordered list of cell ids. A down
 * event clears the previous attempt. Each move adds a newly touched cell to mChoose, marks it and
 * extends mPath through its centre. Lifting the finger compares mChoose with mAnswer, lowers the
 * try counter, colours the cells and reports to the listener. dispatchDraw paints the path over
 * the cells plus a guide line to the finger. Touch handling and reset need the cells, so they work
 * only after the first measure.
 */
package com.lansavex.bramelin.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class GestureLockViewGroup extends GridLayout {

    private final static String TAG = "GestureLockViewGroup";
    private Context mContext;
    // 保存所有的GestureLockView
    private GestureLockView[] mGestureLockViews;
    // 每个边上的GestureLockView的个数，默认为三个
    private int mCount = 3;
    // 存储答案
    private List<Integer> mAnswer = new ArrayList<Integer>();
    // 存储用户选中的
    private List<Integer> mChoose = new ArrayList<Integer>();
    // 是否为设置密码模式
    private boolean isSetPwd;
    // GestureLockView的边长
    private int mGestureLockViewWidth;
    // GestureLockView的间距
    private int mMarginBetweenLockView = 30;


    // 画图画笔
    private Paint mPaint;
    // 每个GestureLockView中间的连线
    private Path mPath;
    // 最后选中的GestureLockView的中心坐标
    private int mLastPathX;
    private int mLastPathY;
    //记录当前最新的点的x,y坐标
    private Point mTmpTarget = new Point();
    // 剩余尝试次数
    private int mTryTimes = 5;
    // 控件的宽高
    private int mWidth;
    /**
     * onMeasure sets this equal to mWidth, so both hold the side of the square that the grid is
     * sized from.
     */
    private int mHeight;

    // GestureLockView无手指触摸的状态下内圆的颜色
    private int mNoFingerInnerCircleColor;
    // GestureLockView无手指触摸的状态下外圆的颜色
    private int mNoFingerOuterCircleColor;
    // 手指触摸或者滑动经过的GestureLockView内圆和外圆的颜色
    private int mFingerOnColor;

    //手指触摸或者滑动经过的GestureLockView连接线的颜色
    private int mFingerLineColor;

    // 手指抬起时GestureLockView的颜色
    private int mFingerUpColor;
    // 手指触摸或者滑动经过的GestureLockView不匹配的颜色
    private int mFingerErrorColor;

    //外部空心圆的边框宽度
    private float mBorderWidth;

    //锁点被选中的监听
    public interface OnGestureLockViewListener {
        /**
         * 当某个GestureLockView被选中
         *
         * @param viewId 被选中的GestureLockView的id
         */
        void onBlockSelected(int viewId);

        /**
         * 手势绘制完成
         *
         * @param matched  密码是否正确
         * @param remainTries 尝试次数的剩余
         */
        void onGestureEvent(boolean matched, int remainTries);
    }

    /**
     * May be null; each call site checks it before use.
     */
    private OnGestureLockViewListener mOnGestureLockViewListener;

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLockViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        // Defaults come from colour resources; the outer-circle and line colours start as copies
        // of the inner and finger-on colours, and the styled attributes read below can replace
        // them.
        mNoFingerInnerCircleColor = context.getResources().getColor(R.color.mNoFingerInnerCircleColor);

        mNoFingerOuterCircleColor = mNoFingerInnerCircleColor;
        mFingerOnColor = context.getResources().getColor(R.color.mFingerOnColor);
        mFingerLineColor = mFingerOnColor;
        mFingerErrorColor = context.getResources().getColor(R.color.mFingerErrorColor);

        // Reading through the theme lets defStyle apply; getIndexCount visits only the attributes
        // actually set, so unset ones keep the defaults above.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.GestureLockViewGroup, defStyle, 0);

        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = ta.getIndex(i);
            // 按GestureLockViewGroup样式属性的下标读取
            switch (attr) {
                case 0:
                    mNoFingerInnerCircleColor = ta.getColor(attr,
                            mNoFingerInnerCircleColor);
                    break;
                case 1:
                    mNoFingerOuterCircleColor = ta.getColor(attr,
                            mNoFingerOuterCircleColor);
                    break;
                case 2:
                    mFingerOnColor = ta.getColor(attr, mFingerOnColor);
                    break;
                case 3:
                    mFingerUpColor = ta.getColor(attr, mFingerUpColor);
                    break;
                case 4:
                    // A count of n builds n × n cells; the value takes effect only if it is read
                    // before the first measure builds the cells.
                    mCount = ta.getInt(attr, 3);
                    break;
                case 5:
                    mTryTimes = ta.getInt(attr, 5);
                    break;
                case 6:
                    // Stays 0 unless this attribute is set; it becomes each cell's stroke width.
                    mBorderWidth = ta.getDimension(attr, 4);
                    break;

            }
        }
        // The TypedArray must not be used after recycle.
        ta.recycle();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 设置画笔的样式
        mPaint.setStyle(Style.STROKE);
        // 设置画笔的连接处、线条端点 圆形样式
        mPaint.setStrokeCap(Cap.ROUND);
        mPaint.setStrokeJoin(Join.ROUND);


        mPath = new Path();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Using the smaller side keeps the grid square; a 720 × 1000 space gives a 720 px square.
        mWidth = mWidth < mHeight ? mWidth : mHeight;
        mHeight = mWidth;

        // The cells are built once, so later measures keep the count and sizes from the first
        // pass.
        if (mGestureLockViews == null) {
            // Each cell is 3W / (5.5n + 1) wide and each gap is half a cell; for W = 660 and n = 3
            // that gives 113 px cells and 56 px gaps, so three cells and two gaps span 451 px.
            mGestureLockViews = new GestureLockView[mCount * mCount];
            // 计算每个GestureLockView的宽度
            mGestureLockViewWidth = (int) (3 * mWidth * 1.0f / (5.5f * mCount + 1));
            // 计算每个GestureLockView的间距
            mMarginBetweenLockView = (int) (mGestureLockViewWidth * 0.5f);
            // 设置画笔的宽度
            mPaint.setStrokeWidth(mGestureLockViewWidth * 0.10f);

            for (int i = 0; i < mGestureLockViews.length; i++) {
                //初始化每一个GestureLockView
                mGestureLockViews[i] = new GestureLockView(getContext(),
                        mNoFingerInnerCircleColor, mNoFingerOuterCircleColor,
                        mFingerOnColor, mFingerUpColor, mFingerErrorColor);
                // The id equals the array index, 0 to n² − 1, and is the value that mChoose and
                // mAnswer store.
                mGestureLockViews[i].setId(i);
                mGestureLockViews[i]
                        .setMode(GestureLockView.Mode.STATUS_NO_FINGER);

                mGestureLockViews[i].setStrokeWidth(mBorderWidth);

                // addView gives the child default GridLayout params, which the lines below then
                // change in place.
                addView(mGestureLockViews[i]);

                // 设置参数，主要是定位GestureLockView间的位置
                LayoutParams lockerParams = (LayoutParams) mGestureLockViews[i].getLayoutParams();
                lockerParams.height = mGestureLockViewWidth;
                lockerParams.width = mGestureLockViewWidth;
                int leftMagin = mMarginBetweenLockView;
                int topMargin = mMarginBetweenLockView;
                // The first mCount children get no top margin; children whose index is a multiple
                // of mCount get no left margin, the first column.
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
        // Hit-tested once per event; null when the finger is between cells or outside every cell's
        // inner square.
        GestureLockView child = getChildIdByPos(x, y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch wipes the previous attempt, including its path and cell colours.
                reset();
                break;

            case MotionEvent.ACTION_MOVE:
                mPaint.setColor(mFingerOnColor);
                mPaint.setAlpha(25);

                if (child != null) {
                    int cId = child.getId();
                    // A cell already in the gesture is ignored, so passing over it again adds no
                    // id and no segment.
                    if (!mChoose.contains(cId)) {

                        MeA.e("选中的圆点----->");
                        mChoose.add(cId);
                        // 设为选中状态
                        child.setMode(GestureLockView.Mode.STATUS_FINGER_ON);

                        if (mOnGestureLockViewListener != null)
                            mOnGestureLockViewListener.onBlockSelected(cId);
                        // 设置指引线的start
                        mLastPathX = child.getLeft() / 2 + child.getRight() / 2;
                        // Halving each edge before adding gives the centre; left 0 and right 113
                        // give x = 56.
                        mLastPathY = child.getTop() / 2 + child.getBottom() / 2;

                        // The first chosen cell starts the path, and each later one adds a
                        // straight segment from the previous centre.
                        if (mChoose.size() == 1)
                        // 初次绑定
                            mPath.moveTo(mLastPathX, mLastPathY);
                        else
                            mPath.lineTo(mLastPathX, mLastPathY);

                    }
                }

                // 指引线的终点
                mTmpTarget.x = x;
                // The free end of the guide line follows the finger on every move.
                mTmpTarget.y = y;
                break;
            case MotionEvent.ACTION_UP:
                // An attempt counts only if at least one cell was chosen; a touch that picked no
                // cell leaves mTryTimes unchanged and, further down, calls no listener.
                if (mChoose.size() > 0)
                    mTryTimes--;

                // 将终点设置位置为起点，即取消指引线
                boolean isOK = checkAnswer();
                // Moving the free end onto the last centre shrinks the guide line to zero length,
                // so it disappears after the finger lifts.
                mTmpTarget.x = mLastPathX;
                mTmpTarget.y = mLastPathY;

                // Releasing over a cell after five or more choices adds a segment to that cell's
                // centre.
                if (child != null && mChoose.size() >= 5) {


                    mLastPathX = child.getLeft() / 2 + child.getRight() / 2;
                    mLastPathY = child.getTop() / 2 + child.getBottom() / 2;
                    if (mChoose.size() == 1)
                        mPath.moveTo(mLastPathX, mLastPathY);
                    else
                        mPath.lineTo(mLastPathX, mLastPathY);
                }


                // In set mode there is no judging: the chosen cells are shown as selected,
                // whatever checkAnswer returned.
                if (isSetPwd) {
                    mFingerLineColor = mFingerOnColor;

                    for (GestureLockView gestureLockView : mGestureLockViews) {
                        if (mChoose.contains(gestureLockView.getId())) {
                            gestureLockView.setMode(GestureLockView.Mode.STATUS_FINGER_ON);
                        }
                    }

                } else {
                    if (isOK) {
                        mFingerLineColor = mFingerOnColor;
                    } else {
                        mFingerLineColor = mFingerErrorColor;
                    }

                    // In checking mode the line colour and the cell states both follow the match
                    // result.
                    changeItemMode(!isOK);
                }

                // 有选中的点时回调
                if (mOnGestureLockViewListener != null && mChoose.size()>0) {
                    // 密码是否正确，剩余尝试次数
                    mOnGestureLockViewListener.onGestureEvent(isOK,
                            mTryTimes);
                }

                break;
        }

        // Every event redraws and is consumed, so the group keeps receiving move and up events.
        invalidate();
        return true;
    }

    /**
     * 根据结果设置选中的GestureLockView的状态
     *
     * @param isFalse 手势是否不匹配
     */
    private void changeItemMode( boolean isFalse) {

        for (GestureLockView gestureLockView : mGestureLockViews) {
            if (mChoose.contains(gestureLockView.getId())) {
                // A four-cell pattern equal to the answer still shows as error because size < 5
                // decides it; only a matching pattern of five or more cells shows as on.
                if(isFalse || mChoose.size()<5) {
                    gestureLockView.setMode(GestureLockView.Mode.STATUS_FINGER_ERROR);
                }else{
                    gestureLockView.setMode(GestureLockView.Mode.STATUS_FINGER_ON);
                }
            }
        }

    }

    /**
     * 做一些必要的重置
     */
    public void reset() {
        // Clears the attempt but keeps mAnswer and mTryTimes; it loops over the cells, so it must
        // not run before the first measure creates them.
        mChoose.clear();
        mPath.reset();
        mFingerLineColor = mFingerOnColor;

        for (GestureLockView gestureLockView : mGestureLockViews) {
            gestureLockView.setMode(GestureLockView.Mode.STATUS_NO_FINGER);

        }
        invalidate();
    }

    /**
     * 检查用户绘制的手势是否正确
     *
     * @return 是否与答案一致
     */
    private boolean checkAnswer() {
        // A match needs a non-empty answer of the same length with equal ids at each position;
        // answer [0,1,2] accepts [0,1,2] but not [2,1,0] or [0,1].
        boolean result = false;
        int l = mAnswer.size();
        if (l != 0 && l == mChoose.size()) {
            result = true;

            for (int i = 0; i < l; i++) {
                // 只要有一个不相等就返回false
                if (mAnswer.get(i) != mChoose.get(i)) {
                    result = false;
                    break;
                }
            }

        }
        return result;

    }

    /**
     * 检查当前的x,y是否在child中
     *
     * @param view 要检查的child
     * @param x x坐标
     * @param y y坐标
     * @return bool
     */
    private boolean checkPositionInChild(View view, int x, int y) {
        // Only the cell's inner square counts, inset by 15% of the cell width on each side; a 113
        // px cell gets a 16 px inset and an 81 px target, so a path can pass near a cell without
        // picking it.
        int padding = (int) (mGestureLockViewWidth * 0.15);
        if (x >= view.getLeft() + padding && x <= view.getRight() - padding
                && y >= view.getTop() + padding
                && y <= view.getBottom() - padding) {
            return true;
        }
        return false;
    }

    /**
     * 通过x,y获得落入的GestureLockView
     *
     * @param x x坐标
     * @param y y坐标
     * @return GestureLockView
     */
    private GestureLockView getChildIdByPos(int x, int y) {
        // Returns the first cell, in array order, whose inner square holds the point.
        for (GestureLockView gestureLockView : mGestureLockViews) {
            if (checkPositionInChild(gestureLockView, x, y)) {
                return gestureLockView;
            }
        }

        return null;
    }

    /**
     * 设置回调接口
     *
     * @param listener 回调
     */
    public void setOnGestureLockViewListener(
            OnGestureLockViewListener listener) {
        this.mOnGestureLockViewListener = listener;
    }

    public void setAnswer(List<Integer> answer) {
        mAnswer.clear();
        // The ids are copied in, so later changes to the caller's list do not alter the answer.
        mAnswer.addAll(answer);

    }

    /**
     * 清除答案
     */
    public void clearAnswer() {
        // With an empty answer, checkAnswer returns false for every gesture.
        mAnswer.clear();
    }

    /**
     * 是否是设置密码模式
     *
     * @param isInitPwd 默认为false
     */
    public void setInitPwd(boolean isInitPwd) {
        // In set mode, lifting the finger shows the chosen cells as on and draws the line in the
        // normal colour instead of judging the pattern.
        this.isSetPwd = isInitPwd;
    }

    /**
     * 设置剩余尝试次数
     *
     * @param unMatchExceedBoundary 剩余尝试次数
     */
    public void setUnMatchExceedBoundary(int unMatchExceedBoundary) {

        // Overwrites the counter that each non-empty gesture lowers by one and that onGestureEvent
        // reports.
        this.mTryTimes = unMatchExceedBoundary;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(mFingerLineColor);
        mPaint.setAlpha(255);
        mPaint.setStrokeWidth(4);
        if (mPath != null)
            canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawing after super puts the path on top of the cell views; the width is fixed at 4 px
        // and the alpha at 255 here, whatever a move set before.
        super.dispatchDraw(canvas);

        mPaint.setColor(mFingerLineColor);
        mPaint.setAlpha(255);
        mPaint.setStrokeWidth(4);
        if (mPath != null)
            canvas.drawPath(mPath, mPaint);

        //绘制指引线
        if (mChoose.size() > 0) {
            // The guide line is drawn only during a gesture, and only once a centre away from 0 on
            // both axes has been recorded.
            if (mLastPathX != 0 && mLastPathY != 0)
                //拿到最新的手指所指，实现跟随
                canvas.drawLine(mLastPathX, mLastPathY, mTmpTarget.x,
                        mTmpTarget.y, mPaint);
        }
    }

    public List<Integer> getAnswer() {
        // Returns the live list of cells chosen in the latest gesture, not mAnswer; the next touch
        // clears and refills it, so callers must copy it to keep it.
        return mChoose;
    }
}
