/*
 * A bottom popup built from my_alert_dialog with a delete button and a cancel button. Both buttons
 * go to the single click listener passed in, so that listener must tell them apart by view id. The
 * window spans the full width, takes focus, animates with AnimBottom and is drawn over a
 * translucent dark background.
 */
package com.bramelin.mobile.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bramelin.mobile.R;

public class MyPopupWindow  extends PopupWindow {


    private View mMenuView;
    private Button delete;
    private Button cancle;

    public MyPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.my_alert_dialog, null);
        delete = (Button) mMenuView.findViewById(R.id.kjsk_card_delete);
        cancle = (Button) mMenuView.findViewById(R.id.kjsk_card_alert_cancle);
        // 取消按钮
        cancle.setOnClickListener(itemsOnClick);
        // 设置按钮监听
        delete.setOnClickListener(itemsOnClick);
        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // 实现触摸屏幕的时候让Popup消失
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are measured in mMenuView's coordinates. A release above the top of
                // pop_layout, on the dimmed area, dismisses the popup. For example, with
                // pop_layout starting at y=1400, a release at y=900 dismisses it and one at y=1500
                // does not.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();//菜单区域

                int y = (int) event.getY();//点击的位置
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }

                // Returning true consumes every touch on the root view, including the DOWN event
                // that must be taken before the UP can arrive.
                return true;
            }
        });
    }




}
