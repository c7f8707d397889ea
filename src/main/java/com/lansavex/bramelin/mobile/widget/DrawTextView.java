/*
 * Custom view that draws one circle with centred text inside it: a translucent stroked ring with a
 * filled disc over it, smaller title lines below the centre and larger main lines above it. The
 * setters split the text into lines on line breaks. Size, colour and stroke values are plain
 * fields that the paints pick up in onSizeChanged, and onDraw places everything around the point
 * (width / 2, height / 2.5).
 */
package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.lansavex.bramelin.mobile.utils.MeTools;

public class DrawTextView extends View{

    /*
     * 半径
     */
    private int radius = 100;
    /*
     * 二级title文本
     */
    private String titleText = "";
    /**
     * Cached lines of titleText, rebuilt by setTitleText; it starts empty, so no title is drawn
     * until one is set.
     */
    private String[] splitTitleText = new String[] {};
    /*
     * 显示文本
     */
    private String text = "";
    private String[] splitText = new String[] {};
    /*
     * 圆圈外静止环的对象
     */
    private Paint mPaintCircle;
    /*
     * 圆的宽度
     */
    private int staticCircleStrokeWidth = 30;
    /*
     * 圆的颜色
     */
    private int staticCircleColor = Color.RED;

    /*
     * 文本大小
     */
    private float textSize = 22;
    private Paint mPaintText;
    /*
     * 文本颜色
     */
    private int textColor = Color.WHITE;
    /*
     * 内部圆圈的颜色
     */
    private int CircleInnerColor = Color.RED;
    /*
     * 设置内部圆圈填充画笔
     */
    private Paint mPaintCircleInnerColor;

    public DrawTextView(Context context) {
        super(context);
        init();
    }

    public DrawTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawTextView(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The paints are only created here; their colour, style and width are applied later in
     * onSizeChanged.
     */
    private void init() {
        mPaintCircle = new Paint();
        mPaintCircleInnerColor = new Paint();
        mPaintText = new Paint();
    }

    /**
     * 当视图大小发生改变时调用的方法
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The paints are configured only on a size change, so colour or stroke-width setters
        // called after layout take effect only after the next size change.
        initPaintCircle();
        initPaintCircleInnerColor();

        initPaintText();
    }

    /**
     * 设置内部圆圈填充画笔
     */
    private void initPaintCircleInnerColor() {
        mPaintCircleInnerColor.setColor(CircleInnerColor);
        mPaintCircleInnerColor.setAntiAlias(true);
        mPaintCircleInnerColor.setStyle(Style.FILL);
    }

    /**
     * 设置文本画笔
     */
    private void initPaintText() {
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(textColor);
    }


    /*
     * 设置初始景圆圈绘画对象
     */
    private void initPaintCircle() {
        // 设置抗锯齿
        mPaintCircle.setAntiAlias(true);
        // 设置空心
        mPaintCircle.setStyle(Style.STROKE);
        // 设置圆圈的宽度
        mPaintCircle.setStrokeWidth(staticCircleStrokeWidth);
        // 设置圆圈的颜色
        mPaintCircle.setColor(staticCircleColor);
        // setColor also replaces the alpha, so the alpha must be set after it; the ring keeps its
        // hue at alpha 50 of 255.
        mPaintCircle.setAlpha(50);
    }

    /**
     * 绘制时，调用的方法
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring is drawn first. A stroke is centred on the radius, so the disc drawn next
        // covers its inner half and only the outer half stays visible, 15 px with the default
        // width of 30. The centre sits at height / 2.5, so a view 500 px tall centres it at y =
        // 200.
        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), radius, mPaintCircle);

        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), radius, mPaintCircleInnerColor);

        float horizontalTextOffset;

        /*
         * 绘制二级title
         */
        mPaintText.setTextSize(MeTools.dpToPx(getContext(), textSize));
        // Moves the baseline so the glyph box centres on the target y, at the size just set.
        float verticalTextOffset = (mPaintText.descent() - mPaintText
                .ascent()) / 2 - mPaintText.descent();	//居中绘制所需上下偏移值
        // The first title line sits radius / 2 below the centre; radius 100 puts it 50 px lower.
        // Each further line goes one line spacing lower.
        for(String slt : splitTitleText){
            horizontalTextOffset = mPaintText.measureText(slt) / 2;	//居中绘制所需水平偏移值
            canvas.drawText(slt, getWidth() / 2 - horizontalTextOffset, (float)(getHeight() / 2.5) + verticalTextOffset +  radius / 2, mPaintText);
            verticalTextOffset += mPaintText.getFontSpacing();
        }

        /*
         * 绘制主要显示文本内容
         */
        mPaintText.setTextSize(MeTools.dpToPx(getContext(), textSize + 10));
        // The offset is recomputed because the main text is 10 dp larger than the title, so its
        // ascent and descent differ.
        verticalTextOffset = (mPaintText.descent() - mPaintText.ascent()) / 2 - mPaintText.descent();
        for(String st : splitText){
            horizontalTextOffset = mPaintText.measureText(st) / 2;	//居中绘制所需水平偏移值
            // Main lines start radius / 5 above the centre, 20 px for radius 100 with integer
            // division, and each further line moves down by the font spacing.
            canvas.drawText(st, getWidth() / 2 - horizontalTextOffset, (float)(getHeight() / 2.5) + verticalTextOffset -  radius / 5 , mPaintText);
            verticalTextOffset += mPaintText.getFontSpacing();
        }

    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        // The setters here do not invalidate; a new radius shows on the next draw.
        this.radius = radius;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;

        // Each part is drawn as its own centred line, so "a\nb" gives two lines; text must not be
        // null, because it is split directly.
        this.splitText = this.text.split("\n");
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;

        this.splitTitleText = this.titleText.split("\n");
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
        // onDraw passes this value through MeTools.dpToPx, so it is in dp; the title uses it and
        // the main text uses it plus 10.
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
