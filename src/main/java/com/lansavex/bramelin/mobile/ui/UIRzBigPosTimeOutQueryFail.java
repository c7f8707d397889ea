/*
 * Shows the outcome of an active status query after a large-POS card swipe timed out, choosing its
 * content from the code extra. Code "03" hides the failure label, shows the OK button and sets the
 * timeout tip; "04" does the reverse and sets the query-failure tip; any other code leaves the
 * layout as inflated. The OK button leads on to UIRzBigPosResultIsProduct.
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
 * 刷大pos，超时，主动查询页面
 */
public class UIRzBigPosTimeOutQueryFail extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_big_pos_time_out);
        initView();
    }

    private void initView() {
        TextView tv_head_title = (TextView) findViewById(R.id.main_head_title);
        tv_head_title.setText(R.string.xinyong_card_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        TextView tv_query_fail = (TextView) findViewById(R.id.tv_query_fail);
        TextView tv_tip = (TextView) findViewById(R.id.tv_tip);

        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        Intent intent = getIntent();
        String code = intent.getStringExtra("code");

        // TextUtils.equals accepts null, so a missing code extra falls through both branches.
        if (TextUtils.equals(code, "03")) {
            tv_query_fail.setVisibility(View.GONE);
            findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            tv_tip.setText(getResources().getString(R.string.t0_big_pos_time_out));
        } else if (TextUtils.equals(code, "04")) {
            tv_query_fail.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_ok).setVisibility(View.GONE);
            tv_tip.setText(getResources().getString(R.string.t0_big_pos_query_fail_content));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.btn_ok:
                // Opens the result screen with no extras, so there the tip keeps its layout text
                // and successType is null.
                intent = new Intent(this, UIRzBigPosResultIsProduct.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
