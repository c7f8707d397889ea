/*
 * Custom view that draws a filled ring with centered multi-line title and body text. The text
 * setters split on newlines into the arrays onDraw iterates. The paints take their colors and
 * stroke width from the fields only in onSizeChanged and are read on each draw. Ring and text
 * share one reference point: the horizontal center, at 40% of the height.
 */
package com.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bramelin.mobile.utils.Tools;

/**
 * 绘制menu
 *
 */
public class DrawTextView extends View {
    private Paint mPaintCircle, //  圆环
            mPaintCircleInnerColor, // 圆环内部显示
            mPaintText; // 文字

    /**
     * Pixels, used as is for the ring and for the text offsets, radius/2 for the title and
     * radius/5 for the body, with integer division.
     */
    private int radius = 100; // 定义半径

    private String titleText = ""; // 标题文字
    /**
     * Filled by setTitleText; empty by default, so no title lines are drawn.
     */
    private String[] splitTitleText = {}; // 拆分多行字符串

    private String text = ""; // 内容文字
    private String[] splitText = {};

    private int staticCircleStrokeWidth = 30; // 圆环粗细
    private int staticCircleColor = Color.RED; // 圆环颜色
    private float textSize = 22; // 字体大小
    private int textColor = Color.WHITE; // 字体颜色
    private int CircleInnerColor = Color.RED; // 圆内部颜色

    /** 仅有Context参数的情况下的构造函数 **/
    public DrawTextView(Context context) {
        super(context);
        init();
    }

    public DrawTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** 初始化画笔 **/
    private void init() {
        mPaintCircle = new Paint();
        mPaintCircleInnerColor = new Paint();
        mPaintText = new Paint();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fields are copied into the paints here, so setters called after layout take effect
        // only at the next size change.
        initPaintCircle();
        initPaintCircleInnerColor();
        initPaintText();
    }

    /* 圆环内部颜色画笔 */
    private void initPaintCircleInnerColor() {
        mPaintCircleInnerColor.setColor(CircleInnerColor);
        mPaintCircleInnerColor.setAntiAlias(true);
        mPaintCircleInnerColor.setStyle(Paint.Style.FILL);
    }

    /* 文字画笔 */
    private void initPaintText() {
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(textColor);
    }

    /* 圆环画笔 */
    private void initPaintCircle() {
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setStyle(Paint.Style.STROKE);
        mPaintCircle.setStrokeWidth(staticCircleStrokeWidth);
        mPaintCircle.setColor(staticCircleColor);
        // Alpha 50 replaces the alpha of staticCircleColor, making the ring translucent.
        mPaintCircle.setAlpha(50);
    }

    /**
     * The stroke is centered on the radius and the fill is drawn after it with the same radius, so
     * the fill covers the inner half of the ring. With width 30, only 15 px show outside the fill;
     * for height 500 the center y is 200.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画圆环
        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), radius,
                mPaintCircle);

        // 画内部填充的颜色
        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), radius,
                mPaintCircleInnerColor);

        /* 拆分字符串的位置计算 */
        // Title lines use textSize dp and sit radius/2 below the center, 50 px for radius 100.
        // Each line is centered using half its measured width.
        mPaintText.setTextSize(Tools.dpToPx(getContext(), textSize));
        // 文字大小信息
        float verticalTextOffset = (mPaintText.descent() - mPaintText.ascent()) / 2 - mPaintText.descent();
        // verticalTextOffset starts where the middle of the first line's glyph box sits on the
        // reference y, and grows by one font spacing per line.
        for(String slt : splitTitleText) {
            float horizontalTextOffset = mPaintText.measureText(slt) / 2;
            canvas.drawText(slt, getWidth() / 2 - horizontalTextOffset, (float) (getHeight() / 2.5) + verticalTextOffset + (radius / 2) , mPaintText);
            verticalTextOffset += mPaintText.getFontSpacing();
        }
        // Body text is 10 dp larger than the title, and its first line sits radius/5 above the
        // reference y (20 px for radius 100).
        mPaintText.setTextSize(Tools.dpToPx(getContext(), textSize + 10));
        verticalTextOffset = (mPaintText.descent() - mPaintText.ascent()) / 2 - mPaintText.descent();
        for(String st : splitText) {
            float horizontalTextOffset = mPaintText.measureText(st) / 2;
            canvas.drawText(st, getWidth() / 2 - horizontalTextOffset, (float) (getHeight() / 2.5) + verticalTextOffset - (radius / 5) , mPaintText);
            verticalTextOffset += mPaintText.getFontSpacing();
        }
    }

    public int getRadius() {
        return radius;
    }

    /**
     * No setter here calls invalidate(), so the old drawing remains until the view is redrawn.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // Trailing newlines add no lines: "A\nB\n" gives two lines, while "" gives one empty line.
        splitText = this.text.split("\n");
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        splitTitleText = this.titleText.split("\n");
    }

    public int getStaticCircleStrokeWidth() {
        return staticCircleStrokeWidth;
    }

    public void setStaticCircleStrokeWidth(int staticCircleStrokeWidth) {
        this.staticCircleStrokeWidth = staticCircleStrokeWidth;
    }


    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getStaticCircleColor() {
        return staticCircleColor;
    }

    public void setStaticCircleColor(int staticCircleColor) {
        this.staticCircleColor = staticCircleColor;
    }

    public int getCircleInnerColor() {
        return CircleInnerColor;
    }

    public void setCircleInnerColor(int circleInnerColor) {
        CircleInnerColor = circleInnerColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
