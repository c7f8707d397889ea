/*
 * Success screen whose header title comes from a string resource, with three click targets handled
 * in onClick: the header back control only closes it, one button opens UIkjskSK, and the other
 * returns to MeUINavi on the main page.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

public class UIKjskSuccess extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kjfk_pay_success);

        initViews();
    }


    private void initViews() {
        ((TextView) (findViewById(R.id.main_head_title))).setText(getString(R.string.kjsk_sk_success));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.jksk_pay_success_go_main01).setOnClickListener(this);
        findViewById(R.id.jksk_pay_success_go_on01).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.jksk_pay_success_go_on01:
                Intent intent2 = new Intent(UIKjskSuccess.this, UIkjskSK.class);
                startActivity(intent2);
                // Both forward buttons finish this screen after starting the next one, so pressing
                // back from there does not come back here.
                finish();
                break;
            case R.id.jksk_pay_success_go_main01:
                Intent intent = new Intent(UIKjskSuccess.this, MeUINavi.class);
                // The page choice is written to AppContext before startActivity, so it is already
                // set by the time MeUINavi is created.
                AppContext.mEWhichPage = MeNaviPage.MAIN;
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
