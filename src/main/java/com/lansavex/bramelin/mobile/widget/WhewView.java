/*
 * Draws one filled circle that grows and fades, then starts over. Each onDraw paints the current
 * radius and alpha, advances both, and posts a delayed message. The handler turns that message
 * into invalidate(), which calls onDraw again, so together they form the animation loop. With the
 * defaults, alpha falls 100, 98, … 0 while the radius rises from 100 to 150, giving 51 frames
 * about 150 ms apart.
 */
package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.bramelin.mobile.R;

/**扩散的波纹圆
 */
public class WhewView extends View {
    /**最大半径*/
    private int maxWidth = 350;

    /**固定半径*/
    private int DynamicRadius = 100;
    /**画笔*/
    private Paint paint;

    /**
     * Only decides whether the next message is posted; drawing ignores it.
     */
    private boolean isStarting = true;

    private final int BOWEN_ANI = 0x122;

    /**
     * Uses the Looper of the thread that builds the view; each message just causes a redraw.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BOWEN_ANI:
                    invalidate();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so init() already sees this color.
     */
    private int rippleColor =  getResources().getColor(R.color.t0_circle_inner_color);

    /**
     * Uses the paint's 0–255 scale, so each cycle starts at about 39% opacity.
     */
    private int alpha = 100;
    /** 扩散圆的初始半径*/
    private int startWidth = 0;

    /**透明色梯度变化速度，控制了扩散速度*/
    private int alphaDesSpeed = 2;

    public WhewView(Context context) {
        super(context);

        init();
    }

    public WhewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WhewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(rippleColor);
        paint.setAntiAlias(true);//抗锯齿
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAlpha(alpha);
        //绘制中心点实心圆
        canvas.drawCircle(getWidth() / 2, (float) (getHeight() / 2.5), DynamicRadius + startWidth, paint);
        // 当扩散的圆未达到最大距离，慢慢扩大;透明度慢慢变小

        if ((startWidth + DynamicRadius) <= maxWidth && alpha >= alphaDesSpeed) {
            alpha -= alphaDesSpeed;
            this.startWidth++;
        } else {
            /*效果持续时间*/
            // Holds for 2 s before the next frame, then restarts the cycle at alpha 100 and radius
            // DynamicRadius.
            alpha = 100;//重置透明度
            startWidth = 0;//重置画圆半径
            if (isStarting) {
                mHandler.sendEmptyMessageDelayed(BOWEN_ANI, 2000);
            }
            return;
        }
        // start() sets the flag and redraws the view, which resumes the loop.
        if(isStarting){
            if (alpha < 0) {
                return;
            }
            if ((startWidth + DynamicRadius) <= maxWidth) {
                // The 150 ms delay sets the expansion speed.
                mHandler.sendEmptyMessageDelayed(BOWEN_ANI, 150);
            }
        }
    }

    public void start(){
        this.isStarting = true;
        // Drops a queued frame so repeated start() calls do not run two message chains at double
        // speed.
        mHandler.removeMessages(BOWEN_ANI);
        invalidate();
    }
    /**
     * A message already queued still redraws once, but that draw sees the cleared flag and posts
     * nothing more.
     */
    public void stop(){
        this.isStarting = false;
    }



    public boolean isStarting() {
        return isStarting;
    }

    public int getDynamicRadius() {
        return DynamicRadius;
    }

    public void setDynamicRadius(int dynamicRadius) {
        DynamicRadius = dynamicRadius;
    }

    public int getRippleColor() {
        return rippleColor;
    }

    public void setRippleColor(int rippleColor) {
        this.rippleColor = rippleColor;
    }

    public int getAlphaDesSpeed() {
        return alphaDesSpeed;
    }

    public void setAlphaDesSpeed(int alphaDesSpeed) {
        this.alphaDesSpeed = alphaDesSpeed;
    }
}
