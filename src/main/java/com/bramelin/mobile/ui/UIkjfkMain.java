/*
 * Menu for the quick-payment screens. Each of four entries opens one activity with no extras:
 * UIkjskSK for card lookup, UIKjskRecorder, UIKjskBankCards and UIKjskAgreement. The header back
 * button finishes this screen.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * 快捷支付产品主界面Activity，提供界面之间的跳转
 */
public class UIkjfkMain extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_main);
        initViews();
    }

    /**
     * 初始化布局控件
     */
    private void initViews() {
    	((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_titile));
    	
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // All four entries share this activity as their click listener, and onClick tells them
        // apart by view id.
        findViewById(R.id.kjsk_sk).setOnClickListener(this);
        findViewById(R.id.kjsk_skjl).setOnClickListener(this);
        findViewById(R.id.kjsk_yhkgl).setOnClickListener(this);
        findViewById(R.id.kjsk_xy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kjsk_sk:
                // No extras are passed, so each target screen starts from its own state.
                Intent intent1 = new Intent(this, UIkjskSK.class);
                startActivity(intent1);
                break;
            case R.id.kjsk_skjl:
                Intent intent2 = new Intent(this, UIKjskRecorder.class);
                startActivity(intent2);
                break;
            case R.id.kjsk_yhkgl:
                Intent intent3 = new Intent(this, UIKjskBankCards.class);
                startActivity(intent3);
                break;
            case R.id.kjsk_xy:
                Intent intent4 = new Intent(this, UIKjskAgreement.class);
                startActivity(intent4);
                break;
            case R.id.main_head_back:
                finish();
                break;
        }
    }

}
