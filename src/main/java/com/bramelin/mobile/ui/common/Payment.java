/*
 * Shows the pending settlement count, sum and order list from the "orders" extra, and on
 * confirmation starts Paying with a field-48 string built from those two values. setupViews reads
 * the bean and builds the highlighted summary line. The confirm button checks that there are
 * orders and a usable device, while an OK result for request 200 skips those checks; both build
 * the field-48 data, start Paying and finish. The header back button and the hardware back key
 * both return to OrderScreen. While started, the screen listens on EventBus and turns device
 * sign-in, init, Bluetooth and open results into dialogs.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.PaymentAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.OrderSettleListBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Payment extends Activity implements View.OnClickListener {

	private TextView todayPayView;
	private ListView ordersList;
	private Button payokBtn;
	private PaymentAdapter adapter;	
	private OrderSettleListBean settleOrder;
	
	  /**
	   * Both start as display strings from the order bean and are rewritten in place by
	   * buildDomain48Data.
	   */
	  String settleCount;//结算笔数
	 String settleSum;//结算总额
  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_layout);
		setupViews();

	}
	
	
	

	private void setupViews() {
		todayPayView = (TextView) findViewById(R.id.today_pay);
		ordersList = (ListView) findViewById(R.id.order_list);
		// The "orders" extra must hold an OrderSettleListBean; its list feeds the adapter, and its
		// count and sum feed the summary line.
		settleOrder = (OrderSettleListBean)getIntent().getSerializableExtra("orders");
		adapter = new PaymentAdapter(this, settleOrder.orderList);
		ordersList.setAdapter(adapter);
		payokBtn = (Button) findViewById(R.id.pay_ok);
		payokBtn.setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.settle);
		 settleCount = settleOrder.waitSettleCount;
		 settleSum = Tools.amountFormat(settleOrder.watiSettleSum);
		 String text = String.format(getString(R.string.pay_today), settleCount, settleSum);
		 // Spans go on the first occurrence of each value in the formatted text, colored orange
		 // (255, 108, 0).
		 int[] index = { text.indexOf(settleCount), text.indexOf(settleSum) };
		 SpannableStringBuilder style = new SpannableStringBuilder(text);
		 style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), index[0], index[0] + settleCount.length(),
		 Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		 style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)), index[1], index[1] + settleSum.length(),
		 Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		 todayPayView.setText(style);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			startActivity(new Intent(this, OrderScreen.class));
			finish();
			break;
		case R.id.pay_ok:
			// A zero count blocks settlement; otherwise the N38 needs posExist, and other device
			// types must pass Tools.IsCheck on their Bluetooth info before Paying starts.
			if(settleCount.equals("0")){//当无收款订单时，点击确认收款按钮
				Tools.showToast(this, getString(R.string.no_settleed_order));
				
			}else{
				if (AppContext.getCurrDevizeType() == DevizeType.N38 ) {
					if(!AppContext.posExist){//如果没有检测到pos，给予提示
						Tools.showToast(this, getString(R.string.connect_device_tips));
					}else{
				
						Intent intent = new Intent(this, Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
						
					}
					
				}else{//其他设备的处理
						if(Tools.IsCheck(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH))){//判断设备是否正常
							Intent intent = new Intent(this, Paying.class);
							intent.putExtra("domain48", buildDomain48Data());
							startActivity(intent);
							finish();
						}
				}
			}

			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 构建批结算48域数据
	 */
	private String buildDomain48Data() {
		// Strips commas and the point from the sum, left-fills it with zeros to 12 digits, appends
		// the count filled to 3, then right-fills the result to 62 characters; e.g. "1,234.50" and
		// "7" give "000000123450007" followed by 47 zeros. It overwrites settleSum and
		// settleCount, and every caller finishes the screen right after.
		String retdata = "";
		settleSum = settleSum.replaceAll(",", "");
		settleSum = settleSum.replace(".", "");
		settleSum = ISO8583Utile.StringFillLeftZero(settleSum, 12);
		settleCount = ISO8583Utile.StringFillLeftZero(settleCount, 3);
		retdata = settleSum + settleCount;
		retdata = ISO8583Utile.StringFillRightZero(retdata, 62);
		return retdata;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {// 拦截音量键
			processed = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back behaves like the header back button, returning to OrderScreen instead of just
			// closing.
			processed = true;
			startActivity(new Intent(this, OrderScreen.class));
			finish();
		} else {
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A result with request code 200 and RESULT_OK proceeds to Paying the same way as a
		// successful pay_ok press.
		if(resultCode==RESULT_OK&&requestCode==200){
			Intent intent = new Intent(this, Paying.class);
			intent.putExtra("domain48", buildDomain48Data());
			startActivity(intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onStart() {
		super.onStart();
		 // Registration is tied to onStart and onStop, so onMessage only receives events while the
		 // screen is started.
		 EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		 EventBus.getDefault().unregister(this);
		
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		String failrason = null;
		String openrason = null; 
		// Each failure shows its reason from msg.obj when a single device is bound, otherwise a
		// combined failure dialog; only sign-in and init failures reset the init flag, and any
		// other code is ignored.
		switch(msg.what){
		
		case 100:// 签到成功
			Tools.showSuc(this);
			break;
			
		case -2:// 签到失败
			AppContext.setInitSuccess(this, false);
			String signfailereason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "签到失败原因" + signfailereason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
			
		case -100:// 设备初始化失败
			AppContext.setInitSuccess(this, false);
			String initfailereason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "设备初始化失败，原因：" + initfailereason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
			
		case 818:// 蓝牙连接失败
			failrason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "蓝牙连接失败，原因：" + failrason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
			
		
			
		case -300:// 设备打开失败
			openrason = (String) msg.obj; 
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "设备打开失败，原因：" + openrason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
			
			
		}
		
		
	}
	

}
