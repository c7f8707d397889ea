/*
 * Shows the pending settlement count and sum from the "orders" intent extra, lists the orders and,
 * on confirm, starts Paying with a domain48 string from buildDomain48Data. The path to Paying
 * depends on AppContext's current device type. N38 needs AppContext.posExist, and the other listed
 * types need a live Bluetooth link or else open their own search screen with request code 200.
 * onActivityResult continues to Paying when that search returns RESULT_OK. The header back button
 * and the hardware back key both return to MeOrderScreen.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.lansavex.bramelin.mobile.adptr.ishua.PaymentAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.OrderSettleListBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.mf.BtSearchMF;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * 类说明   确认收款界面
 *
 */
public class Payment extends Activity implements View.OnClickListener{
	/** 今日收款*/
	private TextView todayPayView;
	/** 待收款列表 */
	private ListView ordersList;
	/** 收款适配器类 */
	private PaymentAdapter adapter;
	/**待支付订单信息  */
	private OrderSettleListBean settleOrder;
	/**确认收款 */
	private Button payokBtn;
	/** 待付款笔数*/
	String settleCount;
	/** 待付款金额*/
	String settleSum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_payment_layout);
		setupViews();
		
	}
	@SuppressWarnings("unchecked")
	private void setupViews(){
		todayPayView = (TextView) findViewById(R.id.today_pay);
		ordersList = (ListView) findViewById(R.id.order_list);
		/**获取待付款列表*/
		settleOrder=(OrderSettleListBean)getIntent().getSerializableExtra("orders");
		// The screen requires the "orders" extra. Its orderList feeds the adapter, and its count
		// and sum feed the header text.
		adapter = new PaymentAdapter(Payment.this, settleOrder.orderList);
		ordersList.setAdapter(adapter);
		/**确认付款*/
		payokBtn = (Button) findViewById(R.id.pay_ok);
		payokBtn.setOnClickListener(this);
		/**返回键*/
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		/**主标题文本赋值*/
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.settle);
		
		settleCount = settleOrder.waitSettleCount;//待付款笔数
		// settleSum keeps the display form from MeTools.amountFormat. buildDomain48Data later
		// strips its commas and decimal point.
		settleSum = MeTools.amountFormat(settleOrder.watiSettleSum);//待付款金额
		String text = String.format(this.getString(R.string.pay_today),
				settleCount, settleSum);
		// indexOf takes the first place each value appears in the formatted text. Those positions
		// are used for the two colour spans.
		int[] index = { text.indexOf(settleCount), text.indexOf(settleSum) };
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		// Both numbers are coloured orange (255,108,0). EXCLUSIVE_INCLUSIVE makes text inserted at
		// a span's end take on the colour.
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)),
				index[0], index[0] + settleCount.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 设置种颜色
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 108, 0)),
				index[1], index[1] + settleSum.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 设置种颜色
		
		todayPayView.setText(style);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			startActivity(new Intent(Payment.this,MeOrderScreen.class));	
			Payment.this.finish();	
			break;
		/**确认收款*/
		case R.id.pay_ok:
			// Only the exact string "0" stops here with a toast.
			if(settleCount.equals("0")){
				MeTools.showToast(Payment.this, getString(R.string.no_settleed_order));
				return;
			}
			
			// 判断是否有连接保持
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {

				if (!AppContext.posExist) {
					MeTools.showToast(this, this.getString(R.string.connect_device_tips));
					return;
				}
				Intent intent = new Intent(Payment.this,Paying.class);
				intent.putExtra("domain48", buildDomain48Data());
				startActivity(intent);
				finish();
				return;

			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35||AppContext.getMeCurrDevizeType() ==MeDevizeType.LD18) {
				// Every Bluetooth branch follows one pattern. With no link it opens that device's
				// search screen with request code 200 and returns; with a link it goes straight to
				// Paying. A device type not listed here does nothing.
				if (!MeTools.checkBtLink(MeDevizeType.M35)) {
					Intent intent = new Intent(this,BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}else{
					Intent intent = new Intent(Payment.this,Paying.class);
					intent.putExtra("domain48", buildDomain48Data());
					startActivity(intent);
					finish();
				}

			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
				if (!MeTools.checkBtLink(MeDevizeType.C821)) {
					Intent intent = new Intent(this,
							BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}else{
					Intent intent = new Intent(Payment.this,Paying.class);
					intent.putExtra("domain48", buildDomain48Data());
					startActivity(intent);
					finish();
				}
			} else if (AppContext.getMeCurrDevizeType() ==MeDevizeType.ME30) {
					if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
						Intent intent = new Intent(this,BtSearchNewLand.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);
						return;
					}else{
						Intent intent = new Intent(Payment.this,Paying.class);
						intent.putExtra("domain48", buildDomain48Data());
						startActivity(intent);
						finish();
					}
			

			} else if (AppContext.getMeCurrDevizeType() ==MeDevizeType.TY) {
				if (!MeTools.checkBtLink(MeDevizeType.TY)) {
					Intent intent = new Intent(this,BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}else{
					Intent intent = new Intent(Payment.this,Paying.class);
					intent.putExtra("domain48", buildDomain48Data());
					startActivity(intent);
					finish();
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
				if (!MeTools.checkBtLink(MeDevizeType.MF)) {
					Intent intent = new Intent(this,BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}else{
					Intent intent = new Intent(Payment.this,Paying.class);
					intent.putExtra("domain48", buildDomain48Data());
					startActivity(intent);
					finish();
				}
			
			} else if (AppContext.getMeCurrDevizeType() ==MeDevizeType.Qpos) {
				if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
					Intent intent = new Intent(this,QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}else{
					Intent intent = new Intent(Payment.this,Paying.class);
					intent.putExtra("domain48", buildDomain48Data());
					startActivity(intent);
					finish();
				}
			
			} else if (AppContext.getMeCurrDevizeType() ==MeDevizeType.IC) {
				if (!MeTools.checkBtLink(MeDevizeType.IC)) {
					Intent intent = new Intent(this,
							BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}else{
					Intent intent = new Intent(Payment.this,Paying.class);
					intent.putExtra("domain48", buildDomain48Data());
					startActivity(intent);
					finish();
				}
			
			} else if (AppContext.getMeCurrDevizeType() ==MeDevizeType.DL) {
				if (!MeTools.checkBtLink(MeDevizeType.DL)) {
					Intent intent = new Intent(this,
							BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					return;
				}else{
					Intent intent = new Intent(Payment.this,Paying.class);
					intent.putExtra("domain48", buildDomain48Data());
					startActivity(intent);
					finish();
				}
			}
			
			
			break;

		default:
			break;
		}
		
	}
	/**
	 * @Title: buildDomain48Data
	 * @Description: 组装48域
	 * @param @return
	 * @return String
	 */
	private String buildDomain48Data() {
		
		// Writes back into the settleSum and settleCount fields. For example, "1,234.56" becomes
		// "123456" and then the 12-character "000000123456", and count "7" becomes "007". The
		// joined 15 characters are then zero-filled on the right to 62.
		settleSum = settleSum.replaceAll(",", "");
		settleSum = settleSum.replace(".", "");
		settleSum = ISO8583Utile.StringFillLeftZero(settleSum, 12);
		settleCount = ISO8583Utile.StringFillLeftZero(settleCount, 3);
		String dyInfo = settleSum + settleCount;
		dyInfo = ISO8583Utile.StringFillRightZero(dyInfo, 62);
		return dyInfo;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing, because handle stays true. Back goes to
		// MeOrderScreen, and any other key goes to the default handling.
		boolean handle = true;
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode
				|| KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
		}
		/**系统返回键*/
		else if (KeyEvent.KEYCODE_BACK == keyCode) 
			{
			startActivity(new Intent(Payment.this,MeOrderScreen.class));	
			Payment.this.finish();		
		} 
		else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a search started with request code 200 and ending in RESULT_OK goes on to Paying. A
		// cancelled search leaves this screen open.
		if(RESULT_OK == resultCode && 200 == requestCode){
			Intent intent = new Intent(Payment.this,Paying.class);
			intent.putExtra("domain48", buildDomain48Data());
			startActivity(intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
