/*
 * Collects an amount for a card-tap payment, validates it and passes it to UINfcPay through static
 * AppContext fields before closing. AmountTextWatcher filters each edit as it happens, reverting
 * text that breaks the two-decimal pattern to the last accepted value kept in the shared amount
 * field, while checkMoney applies stricter checks when OK is pressed. Each resume may also start a
 * one-shot Baidu location fix when the stored fix time is missing or 30 or more minutes old.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UINfcPay;
import com.bramelin.mobile.utils.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class NfcConsumeScreen extends Activity implements View.OnClickListener{
	
	/**
	 * Last text accepted by AmountTextWatcher; starts empty and is what rejected edits are
	 * restored to.
	 */
	private String amount = "";
	private EditText inputAmount;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_consume_layout);
		setupViews();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		((TextView) findViewById(R.id.consume_to_merchant)).setText(AppContext.getCustomerName());
		inputAmount = (EditText) findViewById(R.id.consume_input_edit);
		inputAmount.addTextChangedListener(new AmountTextWatcher(inputAmount));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.ok:
			// GPS is checked before the amount, so with GPS off the open-GPS dialog appears even
			// for an empty amount.
			if (Tools.gpsIsOpen(this)) {
				startConsume();
			} else {
				Tools.showOpenGPSDialog(this);
			}
			break;

		default:
			break;
		}
	}
	
	


	private void startConsume() {
		if(checkMoney()){
			if(!Tools.isNetAvail(this)){
				Tools.toastNoNetWork(this);
			}else{
				// The amount leaves this screen only through these static AppContext fields, not
				// as Intent extras, and the screen finishes so back does not return here.
				AppContext.amountForShow = inputAmount.getText().toString();
				AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
				startActivity(new Intent(this,UINfcPay.class));
				finish();
			}
			
		}	
		
	}
	
	
	/**
	 * Returns true only for a non-empty, non-zero amount with no trailing point and no redundant
	 * leading zero, shaking the field otherwise; e.g. "12." fails, "0" and "0.00" fail as zero,
	 * "05" fails on the leading zero, and "0.5" passes. parseDouble relies on the watcher having
	 * kept the text numeric.
	 */
	private boolean checkMoney()
	{
		boolean isok = false;
		if(TextUtils.isEmpty(inputAmount.getText().toString()))
		{
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
			inputAmount.startAnimation(anim);
		}else if(inputAmount.getText().toString().endsWith(".")){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
			inputAmount.startAnimation(anim);
			
		}else {
			double inputValue = Double.parseDouble(inputAmount.getText().toString());
			if(0==inputValue){
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
				inputAmount.startAnimation(anim);
			}else if(inputAmount.getText().toString().startsWith("0")&&!inputAmount.getText().toString().startsWith("0.")){
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
				inputAmount.startAnimation(anim);
			}
			else{
				isok = true;
			}
		}
		return isok;
	}
	
	@Override
	protected void onPause() {
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onResume() {
		beginLoc();
		super.onResume();
	}

	private void beginLoc() {
		if (needLocate())
			locate();
	}

	/**
	 * 百度SDK定位
	 */
	private void locate() {
		try {
			if (AppContext.locClient != null) {
				// A new listener is registered on each call; it unregisters itself and stops the
				// shared client after its first callback, so each call yields a single fix.
				AppContext.locClient.registerLocationListener(new BDLocationListener() {

					@Override
					public void onReceiveLocation(BDLocation location) {
						// A zero latitude or longitude counts as no fix: the stored time is
						// cleared so the next resume locates again, and the stored data is
						// emptied.
						if (location.getLatitude() != 0 && location.getLongitude() != 0) {
							// Locale.US forces a dot decimal separator; e.g. 31.2304 and 121.4737
							// become "T31.23040|121.47370".
							String latitude = String.format(Locale.US, "%.5f", location.getLatitude());
							String lontitude = String.format(Locale.US, "%.5f", location.getLongitude());
							String locateData = "T" + latitude + "|" + lontitude;
							A.i("## latitude,lontitude: " + locateData);
							AppContext.setLocateData(NfcConsumeScreen.this, locateData);
							AppContext.setLastLocateTime(NfcConsumeScreen.this);
						} else {
							AppContext.clearLastLocateTime(NfcConsumeScreen.this);
							AppContext.setLocateData(NfcConsumeScreen.this, "");
						}
						if (AppContext.locClient != null) {
							AppContext.locClient.unRegisterLocationListener(this);
						}
						if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
							A.i("## locClient.stop..");
							AppContext.locClient.stop();
						}
					}
				});

				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式为低功耗
				option.setCoorType("gcj02");// 设置返回的定位结果坐标系
				option.setScanSpan(1);// 设置发起定位请求的间隔
				option.setIsNeedAddress(false);// 不需要地址信息
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		} catch (Exception e) {
			A.e("## locate SDK err", e);
		}
	}

	/**
	 * 和上次定位的时间对比，若>=30分钟，则执行定位
	 */
	private boolean needLocate() {
		boolean need = false;
		String lastTime = AppContext.getLastLocateTime();
		A.i("## loc lastTime:" + lastTime);
		if ("".equals(lastTime)) {
			A.i("## no send time saved! locating..");
			need = true;
		} else {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date dt = sdf.parse(lastTime);
				Date curr = new Date();
				// Whole minutes, truncated: 29 min 59 s gives 29, so no fix is taken; an
				// unparsable stored time also yields false.
				long timeSpans = (curr.getTime() - dt.getTime()) / 60000;
				if (timeSpans >= 30) {
					A.i("## minutes >= 30! locating..");
					need = true;
				} else {
					A.i("## minutes < 30! ignore..");
					need = false;
				}
			} catch (ParseException e) {
				A.e("calcute locate time err", e);
				need = false;
			}
		}
		return need;
	}
	
	
	private class AmountTextWatcher implements TextWatcher{

		private EditText et;
		private Pattern pat;
		/**
		 * Digits with an optional point and at most two decimals: "12", "12." and "12.34" match,
		 * while ".5" and "12.345" do not.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";//最多两位小数的正则，若要一位小数就将{1,2}改为{1}
		
		public AmountTextWatcher(EditText et){
			super();
			pat = Pattern.compile(regEx);
			this.et = et;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before,
				int count) {
			// Empty text is skipped without updating amount, so after clearing the field an
			// invalid first entry such as "." is replaced by the previous value.
			if(!TextUtils.isEmpty(charSequence)){
				//根据正则匹配输出字符串，限制两位小数
				if(pat.matcher(charSequence.toString()).find()){ 
					//符合正则，则保存最新的字符串
					amount = charSequence.toString();		
				}else if("0.00".equals(charSequence.toString())){
					et.setText("0.0");
					et.setSelection("0.0".length());
				}
				else{
					//不符合正则时，将输入框中的字符串恢复为上一次记录的可用字符串
					et.setText(amount);
					et.setSelection(amount.length());//光标置于文本末尾
				}
				
			}
			
			
		}


		@Override
		public void afterTextChanged(Editable s) {
			
		}

	}
		

}
