/*
 * Bottom popup with a delete button and a cancel button, both reporting to the click listener the
 * caller passes in. It fills the width, wraps its height, takes focus, draws a translucent black
 * background and uses the AnimBottom animation style. A touch released above the top of the
 * pop_layout region dismisses the window.
 */
package com.lansavex.bramelin.mobile.widget;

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

public class MyPopupWindow extends PopupWindow {
    
    private View mMenuView;
    private Button delete,cancle;  

    public MyPopupWindow(Activity context,View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        mMenuView = inflater.inflate(R.layout.me_my_alert_dialog, null);
        //变量初始化
        delete = (Button) mMenuView.findViewById(R.id.kjsk_card_delete);
        cancle = (Button) mMenuView.findViewById(R.id.kjsk_card_alert_cancle);
        //设置按钮监听
        cancle.setOnClickListener(itemsOnClick);
        delete.setOnClickListener(itemsOnClick);
        //设置弹出窗体的View
        this.setContentView(mMenuView);
        //设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        //设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        this.setFocusable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        //实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);  
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        
        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {    
            @Override
            public boolean onTouch(View v, MotionEvent event) {    
                 
                // For example, if pop_layout's top is 600, releasing at y 300 dismisses the popup
                // and releasing at y 700 does not; only ACTION_UP is tested.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();    
                int y=(int) event.getY();    
                if(event.getAction()==MotionEvent.ACTION_UP){    
                    if(y<height){    
                        dismiss();    
                    }    
                }                 
                // Consumes every touch that reaches mMenuView itself, so those touches go no
                // further.
                return true;    
            }    
        });
    }
    
}
