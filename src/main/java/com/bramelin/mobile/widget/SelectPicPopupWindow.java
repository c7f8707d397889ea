package com.bramelin.mobile.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bramelin.mobile.R;

/**
 * 分享平台选择弹窗：微信、朋友圈、QQ、新浪微博由调用方的监听按id区分，取消键关闭弹窗
 */
public class SelectPicPopupWindow extends PopupWindow {

    private View mMenuView;

    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.share_popup_window, null);
        mMenuView.findViewById(R.id.weixin_ll).setOnClickListener(itemsOnClick);
        mMenuView.findViewById(R.id.weixin_circle_ll).setOnClickListener(itemsOnClick);
        mMenuView.findViewById(R.id.qq_ll).setOnClickListener(itemsOnClick);
        mMenuView.findViewById(R.id.sina_ll).setOnClickListener(itemsOnClick);
        // 取消按钮
        mMenuView.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        // 半透明背景
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        // A release above the menu closes the popup.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < height) {
                    dismiss();
                }
                return true;
            }
        });
    }
}
