/*
 * Shows the reason the customer cannot withdraw cash, read from AppContext, with a fallback
 * message when no reason is stored; the back arrow and the back key both close the screen.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;

public class UICashException extends Activity implements View.OnClickListener {
    private LinearLayout ly_next;
    private TextView main_head_title;
    private ImageView main_head_back;
    private TextView consume_state;
    private TextView tv_cash_exception;
    private String reason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏，即隐藏顶栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cash_exception);
        initView();
    }

    private void initView() {
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        tv_cash_exception = (TextView) findViewById(R.id.tv_cash_exception);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_title.setText("自助提现");
        // TextUtils.isEmpty covers both null and empty, so either case shows the fallback text.
        if (!TextUtils.isEmpty(AppContext.getCanotCashReason())){
            tv_cash_exception.setText(AppContext.getCanotCashReason());

        }else {
            tv_cash_exception.setText("查询不可提现原因失败");

        }

        main_head_back.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下返回键后关闭当前页面
        if (keyCode == event.KEYCODE_BACK) {
            // Back closes the screen here, and the event is then still passed on to the default
            // key handling.
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

}
