/*
 * Shows a withdrawal exception screen whose message is the "reason" extra from the launching
 * intent; the back arrow and the hardware back key both close it.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class UICashException extends Activity implements View.OnClickListener  {
    
    private TextView main_head_title;
    private ImageView main_head_back;
    private LinearLayout ly_next;
    private TextView tv_cash_exception;
    private String reason;
    private TextView consume_state;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.me_activity_cash_exception);
        // The launching intent must carry an extras bundle; its "reason" value becomes the message
        // text.
        reason = getIntent().getExtras().getString("reason");
        initView();
    }

    private void initView() {
            main_head_title =(TextView)findViewById(R.id.main_head_title);
            main_head_back =(ImageView)findViewById(R.id.main_head_back);
            tv_cash_exception =(TextView)findViewById(R.id.tv_cash_exception);
            main_head_back.setVisibility(View.VISIBLE);
            main_head_title.setText("自助提现");
            tv_cash_exception.setText(reason);
            main_head_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;
        }
    }
    
    /*
     *手机物理按钮 
     */ 
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) { 
    // The back key finishes the activity and still passes the event on to the superclass.
    if (keyCode == KeyEvent. KEYCODE_BACK) { 
         finish();
         } 
         return super.onKeyDown(keyCode, event); 
    } 
}
