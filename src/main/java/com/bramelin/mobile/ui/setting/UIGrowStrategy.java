/*
 * Deprecated screen that shows the grow-rights header title and a left header button, which closes
 * the activity.
 */
package com.bramelin.mobile.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.okhttp.responseBean.MyRightsBean;

/**
 * @deprecated
 */
@Deprecated
public class UIGrowStrategy extends Activity implements View.OnClickListener {
    /**
     * Three string resources paired by position with the three TextView ids below; both arrays and
     * mTvLabel have three slots.
     */
    private int[] strings = { R.string.grow_power_content1, R.string.grow_power_content2, R.string.grow_power_content3 };
    private int[] ids = { R.id.tv_grow_power_content1, R.id.tv_grow_power_content2, R.id.tv_grow_power_content3 };
    private TextView[] mTvLabel = new TextView[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grow_strategy);

        initViews();
    }

    @Override
    public void onClick(View v) {
        // Only the header's left button is handled, and it just finishes the activity.
        switch (v.getId()) {
        case R.id.tv_header_left_btn:
            finish();
            break;

        default:
            break;
        }
    }

    private void initViews() {
        // getSerializableExtra gives null when the caller set no "rights_bean" extra.
        MyRightsBean bean = (MyRightsBean) getIntent().getSerializableExtra("rights_bean");
        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.rights_grow);
        // The activity is its own listener, so this click goes to onClick.
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        findViewById(R.id.v_header_line).setVisibility(View.VISIBLE);
    }
}
