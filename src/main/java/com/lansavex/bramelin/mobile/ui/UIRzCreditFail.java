/*
 * Shows the failure page after a credit-card swipe and offers a retry. initView reads posType,
 * successType and tip from the intent; a tip of "timeout" hides the tip label and replaces the
 * body text with the timeout message. The retry button then picks the next screen from posType and
 * successType: for small POS, "0" and "1" both return to UIRzSwipCardOne; for large POS, "-1" goes
 * to UIRzBigPosInfoActivity and "0" or "1" to UIRzSwipCardOne.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * 信用卡刷卡失败页面
 */
public class UIRzCreditFail extends Activity implements View.OnClickListener {

    /**
     * POS kind from the intent, compared with "SMALL" and "BIG"; any other value makes the retry
     * button do nothing.
     */
    private String posType;
    private String product;
    private String tip;
    /**
     * Verification stage from the intent, compared with "-1", "0" or "1" in onClick.
     */
    private String successType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_credit_fail);
        initView();
    }

    private void initView() {
        TextView tv_head_title = (TextView) findViewById(R.id.main_head_title);
        tv_head_title.setText(R.string.xinyong_card_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        posType = intent.getStringExtra("posType");
        product = intent.getStringExtra("product");
        successType = intent.getStringExtra("successType");
        tip = intent.getStringExtra("tip");
        TextView tv_tip = (TextView) findViewById(R.id.tv_tip);
        TextView tv_content = (TextView) findViewById(R.id.tv_content);
        // Only the exact value "timeout" changes the screen; any other non-empty tip leaves the
        // layout text as it is.
        if (!TextUtils.isEmpty(tip)) {
            if (TextUtils.equals(tip, "timeout")) {
                tv_tip.setVisibility(View.INVISIBLE);
                tv_content.setText(getResources().getString(R.string.t0_time_out));
            }
        }

        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.btn_apply_jsf).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Stays null when no branch matches, and then no activity is started.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.btn_apply_jsf:
                // Each retry target gets the same posType this screen received, keeping the next
                // screen on the same POS kind.
                if (TextUtils.equals(posType, "SMALL")) {
                    if (TextUtils.equals(successType, "0")) {
                        intent = new Intent(this, UIRzSwipCardOne.class);
                        intent.putExtra("posType", "SMALL");
                        startActivity(intent);
                    } else if (TextUtils.equals(successType, "1")) {
                        intent = new Intent(this, UIRzSwipCardOne.class);
                        intent.putExtra("posType", "SMALL");
                        startActivity(intent);
                    }
                } else if (TextUtils.equals(posType, "BIG")) {
                    // "-1" is handled only for large POS and leads to the info screen instead of
                    // the swipe screen.
                    if (TextUtils.equals(successType, "-1")) {
                        intent = new Intent(this, UIRzBigPosInfoActivity.class);
                        intent.putExtra("posType", "BIG");
                        startActivity(intent);
                    } else if (TextUtils.equals(successType, "0")) {
                        intent = new Intent(this, UIRzSwipCardOne.class);
                        intent.putExtra("posType", "BIG");
                        startActivity(intent);
                    } else if (TextUtils.equals(successType, "1")) {
                        intent = new Intent(this, UIRzSwipCardOne.class);
                        intent.putExtra("posType", "BIG");
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }
}
