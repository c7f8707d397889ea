/*
 * Activity showing the result of a recharge from the "rec" intent extra. "1" shows success text
 * and icon, and "2" shows failure with the "fail_word" extra as the reason. The header back button
 * leaves in a way that depends on that result, and the right header text opens
 * RechargeHistoryList.
 */
package com.lansavex.lefu.mobile.flowrecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.ui.UIKcMain;

/**
 * Description:充值成功失败
 */
public class RechargeFailorSuccess extends Activity implements View.OnClickListener{
    private TextView tv_recharge;
    private ImageView im_recharge;
    private TextView tv_cause;
    //标题
    private TextView main_head_title;
    private TextView main_head_right_text;
    private ImageView main_head_back;
    private String recharge;
    private String fail_word;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_recharge_fail_or_success);
        // Read before initView because both the result branch and onClick depend on it. A null
        // value or any value other than "1" or "2" leaves the layout's default text and icon.
        recharge = getIntent().getStringExtra("rec");
        initView();
    }

    private void initView() {
        tv_recharge = (TextView)findViewById(R.id.tv_recharge);
        im_recharge = (ImageView)findViewById(R.id.im_recharge);
        main_head_title = (TextView)findViewById(R.id.main_head_title);
        tv_cause = (TextView)findViewById(R.id.tv_cause);
        //标题
        main_head_title.setText("流量充值");
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);
        main_head_right_text.setVisibility(View.VISIBLE);
        main_head_right_text.setOnClickListener(this);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_back.setOnClickListener(this);

        if("1".equals(recharge)){
            //成功
            tv_recharge.setText("充 值 成 功");
            tv_cause.setText("预计10分钟到账,最终状态可刷新历史列表获得");
            im_recharge.setImageDrawable(getResources().getDrawable(R.drawable.recharge_succse));
        }else if("2".equals(recharge)){
            // Read only in the failure case; a missing extra makes the reason line end in the text
            // null through string concatenation.
            fail_word = getIntent().getStringExtra("fail_word");
            //失败
            tv_recharge.setText("充 值 失 败");
            tv_cause.setText("原因:"+fail_word);
            tv_recharge.setTextColor(getResources().getColor(R.color.red));
            im_recharge.setImageDrawable(getResources().getDrawable(R.drawable.recharge_fail));
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.main_head_back:
                // With rec empty or missing, the header back does nothing. "2" just closes this
                // screen, and any other value, such as "1", opens UIKcMain first and then
                // finishes.
                if(!TextUtils.isEmpty(recharge)) {
                    if (recharge.equals("2")) {
                        finish();
                    } else {
                        Intent intent = new Intent(this, UIKcMain.class);
                        startActivity(intent);
                        finish();
                    }
                }
                break;
            case R.id.main_head_right_text:
                //去历史
                MeA.i("跳转历史");
                // History opens without finishing this screen, so going back from history returns
                // here.
                Intent intentHistory = new Intent(this,RechargeHistoryList.class);
                startActivity(intentHistory);
                break;
        }
    }
}
