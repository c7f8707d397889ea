/*
 * Shows why a redemption failed, using the "reason" intent extra, and closes when either its
 * confirm button or its header back button is pressed.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

/*
* 利息宝赎回失败
*/
public class UIHqbRollOutFail extends Activity implements View.OnClickListener {
    /**
     * The default is replaced in onCreate by the extra, which is null when the rollout screen
     * sends no reason.
     */
    private String failreason = "  ";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_hqb_rollout_fail);
        // Read before initViews so that the reason label is filled from it.
        failreason = getIntent().getStringExtra("reason");
        initViews();
    }
    public void initViews(){
        findViewById(R.id.hqb_rollout_fail_callback).setOnClickListener(this);
        ((TextView) findViewById(R.id.hqb_rollout_fail_reason)).setText(failreason);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollout_result);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons only finish this screen, which returns to whatever is below it, since
            // the rollout screen has already closed.
            case R.id.hqb_rollout_fail_callback:
                finish();
                break;
            case R.id.main_head_back:
                finish();
                break;
        }
    }
}
