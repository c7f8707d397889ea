/*
 * Shows the success screen after a completed payment, with three actions: continuing opens
 * UIkjskSK, going home sets AppContext.whichPage to NaviPage.MAIN and opens UINavi, and the header
 * back button just closes the screen; each of the three finishes this activity.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.vo.NaviPage;

public class UIKjskSuccess  extends Activity implements View.OnClickListener {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.kjfk_pay_success);
        initViews();
    }


    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(getString(R.string.kjsk_sk_success));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.jksk_pay_success_go_main01)
                .setOnClickListener(this);
        findViewById(R.id.jksk_pay_success_go_on01)
                .setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.jksk_pay_success_go_on01:
                // Starts a new UIkjskSK and finishes this screen, so going back from there does
                // not return here.
                Intent intent = new Intent(this,UIkjskSK.class);
                this.startActivity(intent);
                this.finish();
                break;
            case R.id.jksk_pay_success_go_main01:
                Intent intent2 = new Intent(this,UINavi.class);
                // whichPage is static shared state and is set before startActivity, so it already
                // holds MAIN when UINavi is created.
                AppContext.whichPage = NaviPage.MAIN;
                this.startActivity(intent2);
                this.finish();
                break;
            case R.id.main_head_back:
                this.finish();
                break;
        }

    }


}
