/*
 * Shows the outcome screen for a top-up, or for opening the fast-recharge service, chosen by the
 * "state" extra: "succ", "fail" or "open_kc". onCreate reads the state and toasts the error text
 * on failure; initViews then sets the title, the icon and whether the retry button shows. Every
 * button except back opens UIKcMain and closes this screen.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

public class UIKcSuccessOrFail extends Activity implements View.OnClickListener{
     /**
      * Any other value, including a missing extra, leaves the layout's own title, icon and buttons
      * in place.
      */
     private String state;//fail succ open_kc
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kc_cz_success);
		state=getIntent().getStringExtra("state");
		if("fail".equals(state)){
			String err = getIntent().getStringExtra("errMsg");
			// The string concatenation means a missing errMsg extra is shown as the text "null".
			MeTools.showToast(this, "" + err);
		}
		initViews();
	}
    private void initViews(){
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);	//返回
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_go_main).setOnClickListener(this);//完成 
		if("succ".equals(state)){//充值成功
			// Set again here, so a success screen raises the flag even when it is opened from
			// somewhere other than the recharge page.
			AppContext.KCisNeedLoad=true;
			((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.sjcz_pay_result_ok));
			findViewById(R.id.kc_fail_again).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_success);
		}else if("fail".equals(state)){//充值失败
			((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.recharge_status_03));
			findViewById(R.id.kc_fail_again).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.kc_fail_again)).setText(getString(R.string.recharge_re_again));
			findViewById(R.id.kc_fail_again).setOnClickListener(this);//重新尝试
			((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_failure);
	    }else if("open_kc".equals(state)){//开通快充
	    	((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_open));
			findViewById(R.id.kc_fail_again).setVisibility(View.GONE);//开通成功无重新尝试按钮
			((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_success);
			((TextView) findViewById(R.id.kc_go_main)).setText(R.string.kc_open_btn);//开通界面按钮显示 开通
	    }
	  
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kc_go_main:
			if("open_kc".equals(state)){//开通成功后跳转到快充主界面
				Intent intent=new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
				startActivity(intent);
				finish();
			}else{
			Intent intent=new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
			// Only this path sets AppContext.mEWhichPage to MeNaviPage.MAIN before opening
			// UIKcMain; the open_kc path leaves it unchanged.
			AppContext.mEWhichPage = MeNaviPage.MAIN;
			startActivity(intent);
			finish();
			}
			break;
		case R.id.kc_fail_again://重新尝试
			// Retry returns to UIKcMain rather than to the recharge page, and closes this screen.
			Intent backIntent=new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
			startActivity(backIntent);
			finish();
			break;
		default:
			break;
		}
		
	}

}
