/*
 * Lets the merchant enter an amount for a card-tap payment and hands it to UINfcPay. onCreate
 * builds the views and starts loadData, which posts a request on a worker thread; mHandler
 * receives the parsed result or a WSError on the main thread and fills in the merchant name.
 * Tapping OK requires GPS to be on, runs checkMoney, stores the amount in AppContext and opens
 * UINfcPay. Each onResume may start a one-shot location fix, at most once per 30 minutes.
 * AmountTextWatcher keeps the field to digits with at most two decimals by putting back the last
 * accepted text.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.MainScreenResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.ui.UINfcPay;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**   
 * 类说明   NFC 手机支付  
 *
 */
@SuppressLint("HandlerLeak")
public class NfcConsumeScreen extends Activity implements View.OnClickListener{
	/** 输入金额 */
	private EditText inputAmount;
	/** 手续费归属 */
	private Spinner transFeeChoice;
	/** 手续费归属 位置 */
	private Integer selectPisition;
	/**
	 * Last text accepted by AmountTextWatcher's pattern. A rejected edit puts this value back, so
	 * while it is still "" a rejected first keystroke clears the field.
	 */
	private String amount="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_nfc_consume_layout);
		setupViews();
		loadData();
	}
	
	private void setupViews(){
		((TextView) findViewById(R.id.main_head_title)).setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		inputAmount = (EditText) findViewById(R.id.consume_input_edit);
		inputAmount.addTextChangedListener(new AmountTextWatcher(inputAmount));
		
	}
	/**
	 * Set before the worker thread starts and not reset here, so later calls to loadData send no
	 * second request.
	 */
	private boolean isSending = false;
	private void loadData(){
		if (!MeTools.isNetAvail(NfcConsumeScreen.this)) {
			MeTools.showToast(NfcConsumeScreen.this, getString(R.string.no_net_conn));
		} else {
			if (!isSending) {
				// This progress dialog is closed at the start of mHandler.handleMessage, whether
				// the request succeeds or fails, and also in onPause.
				MeTools.showDialog(NfcConsumeScreen.this);
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							MeA.i(AppContext.getCustomerNo() +"=customerNo_search");
							MeA.e("AppContext.getJpushRegistionId()---------->"+AppContext.getJpushRegistionId());
							
							// The request sends the customer number and "ANDROID". The push id is
							// added only when it is non-empty.
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("osType", "ANDROID");
							if (!TextUtils.isEmpty(AppContext.getJpushRegistionId())) {
								params.put("pushId", AppContext.getJpushRegistionId());
							}

							MeA.i("subsearch");
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
									"http://v.pay-service.example/customerapp/user/getindexinfo");
							MeA.i("查询加载==" + rev);
							// Parsing happens on the worker thread, so the handler gets a ready
							// MainScreenResult in msg.obj.
							MainScreenResult result = LefuTMsgParser.parseMainScreenData(rev);
							
							UIHelper.sendMsgToHandler(mHandler,
									MeA.GET_MAIN_SCREEN_DATA_SUCCESS, result);

						} catch (WSError e) {
							UIHelper.sendMsgToHandler(mHandler,
									MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							// Any failure that is not a WSError is wrapped as WSError(FINAL_ERR), so
							// the HANDLE_ERR branch always receives a WSError.
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(mHandler,
									MeA.HANDLE_ERR, new WSError(
											MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}
	// 渲染界面
	protected void renderScreen(MainScreenResult result) {
	
		// A non-empty name from the server is saved as the merchant name. Otherwise the saved name
		// is written back into the result, so the label shows the last known name.
		if(!TextUtils.isEmpty(result.customerShortName)){
				AppContext.setMerchantName(this, result.customerShortName);
			((TextView)findViewById(R.id.consume_to_merchant)).setText(result.customerShortName);
		}else{
			result.customerShortName = AppContext.getMerchantName();
				((TextView)findViewById(R.id.consume_to_merchant)).setText(result.customerShortName);
		}
	}
	/**
	 * Created during field setup on the main thread, so handleMessage runs on the UI thread and
	 * may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
			
			case MeA.GET_MAIN_SCREEN_DATA_SUCCESS:
				MainScreenResult result = (MainScreenResult)msg.obj;
				renderScreen(result);
				
				break;
				
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				MeA.i(err.getErrCode()+"----errcode");
				// Error code 786 is passed to UIHelper.commErrProcess. Other codes try
				// MeTools.showCommonErr first, and the error message is shown as a toast only when
				// that call returns false.
				if(err.getErrCode() == 786){
					UIHelper.commErrProcess(NfcConsumeScreen.this, err);
				}else if (!MeTools.showCommonErr(NfcConsumeScreen.this, err)) {
					MeTools.showToast(NfcConsumeScreen.this,
							err.getMessage());
				}
				break;
			}
		};
	};
	@Override
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.ok:
			// A trade is not started until GPS is on. Otherwise the open-GPS dialog is shown and
			// nothing else happens.
			if (MeTools.gpsIsOpen(this)) {
				// 启动交易
				startConsume();
			} else {
				// 显示打开GPS的等待框
				MeTools.showOpenGPSDialog(this);
		}
			break;
		case R.id.main_head_back:
			 this.finish();
			break;
		}
	}



	/**
	 * 发起交易
	 */
	private void startConsume() {
		if (checkMoney()) {
			if (MeTools.isNetAvail(this)) {
				// The raw text is kept for display, and the formatted value is stored separately.
				// The screen finishes, so going back from UINfcPay does not return here.
				AppContext.amountForShow = inputAmount.getText().toString();
				AppContext.amount = MeTools
						.formatAmount(AppContext.amountForShow);
				
				startActivity(new Intent(this, UINfcPay.class));
				this.finish();
			} else {
				MeTools.toastNoNetWork(this);

			}
		}
	}
	/**
	 * @Title: checkMoney
	 * @Description:检查 金额
	 * @param @return
	 * @return boolean
	 */
	private boolean checkMoney() {
		// Returns true only for a usable amount and shakes the field otherwise. "" and "12." fail;
		// "0.0" parses to zero and fails; "05" starts with 0 but not "0." and fails; "0.5" and
		// "12.34" pass.
		boolean result = false;
		if (TextUtils.isEmpty(inputAmount.getText().toString())) {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.shake);
			inputAmount.startAnimation(animation);
		 } else if (inputAmount.getText().toString().endsWith(".")) {// 输入.
			 Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.shake);
			inputAmount.startAnimation(animation);
		}  else {
			double tranAmount = Double.parseDouble(inputAmount.getText()
					.toString());
			if (0d == tranAmount) {
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				inputAmount.startAnimation(animation);
			} else if (inputAmount.getText()
					.toString().startsWith("0")
					&& !inputAmount.getText().toString()
							.startsWith("0.")) {
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				inputAmount.startAnimation(animation);
			} else {
				result = true;
			}
		}
		return result;
	
	}



	@Override
	protected void onPause() {
		// Closes any progress dialog before the activity leaves the foreground.
		MeTools.closeDialog();
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		// 检查是否需要定位
		beginLoc();
		
		super.onResume();
	}
	
	/**
	 * 启动定位（开启定位条件：1）第一次打开APP，2）上一次定位超过了30分钟，3）定位结果为失败的上一次再次定位）
	 */
	private void beginLoc() {
		// 如果需要定位--->启动定位
		if (needLocate()) {
			locate();
		}
	}

	/**
	 * 执行定位
	 */
	private void locate() {
		try {
			// A new listener is registered for each call. After the first result it unregisters
			// itself and stops the client, so each locate() gives a single fix.
			if (AppContext.locClient != null) {
				AppContext.locClient.registerLocationListener(new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						 // A zero latitude or longitude counts as a failed fix. The saved time is
						 // cleared and the saved location is set to "".
						 if (location.getLatitude() != 0.0
								&& location.getLongitude() != 0.0) {
							// Locale.US keeps "." as the decimal separator on any device locale.
							// For example, 31.2304161 and 121.4737 become "T31.23042|121.47370".
							String latitude = String.format(Locale.US, "%.5f",
									location.getLatitude());
							String longitude = String.format(Locale.US, "%.5f",
									location.getLongitude());
							final String locateData = "T" + latitude + "|" + longitude;
							
							MeA.i("## latitude,lontitude: " + locateData);
							
							// 保存经纬度
							AppContext.setLocateData(NfcConsumeScreen.this, locateData);
							// 保存定位时间
							AppContext.setLastLocateTime(NfcConsumeScreen.this);
						} else {
							AppContext.clearLastLocateTime(NfcConsumeScreen.this);
							AppContext.setLocateData(NfcConsumeScreen.this, "");
						}
						if (AppContext.locClient != null) {
							AppContext.locClient.unRegisterLocationListener(this);
						}
						if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
							MeA.i("## locClient.stop..");
							AppContext.locClient.stop();
						}
					}
				});
				// The options are set before start(): battery-saving mode, gcj02 coordinates and
				// no address lookup.
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
				// 需要gcj02坐标系
				option.setCoorType("gcj02");
				// 设置定位请求的时间间隔
				option.setScanSpan(1);
				// 不需要地址信息
				option.setIsNeedAddress(false);
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		} catch (Exception e) {
			MeA.e("## locate SDK err", e);
		}
	}
	/**
	 * 查看上一次是否已经定位（是否已经满30分钟），默认返回true（需要定位）
	 */
	private boolean needLocate() {
		// An empty saved time means locate. Otherwise the whole minutes since the saved time
		// decide. Saved 10:00:00, now 10:29:59 gives 29, so no fix; at 10:30:00 it gives 30, so a
		// fix runs. A time that cannot be parsed returns false.
		String lastTime = AppContext.getLastLocateTime();
		MeA.i("## loc lastTime:" + lastTime);
		boolean need = true;
		if ("".equals(lastTime)) {
			MeA.i("## no send time saved! locating..");
		} else {
			try {
				// 获取当前时间
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date l_time = sdf.parse(lastTime);
				Date cur_time = new java.util.Date();
				long minutes = (cur_time.getTime() - l_time.getTime()) / (1000 * 60);
				if (minutes >= 30) {
					MeA.i("## minutes >= 30! locating..");
				} else {
					MeA.i("## minutes < 30! ignore..");
					need = false;
				}
			} catch (ParseException pe) {
				MeA.e("calcute locate time err", pe);
				need = false;
			}
		}
		return need;
	}
	
	
	private class AmountTextWatcher implements TextWatcher {
		/**
		 * Digits, then optionally a bare "." or "." with one or two digits. "12", "12.", "12.3"
		 * and "12.34" match; "12.345", ".5" and "1a" do not.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		private Pattern pat = Pattern.compile(regEx);
		private EditText et;

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Empty text is left alone and amount is not changed, so a later rejected edit
			// restores the value from before the field was cleared.
			if (!TextUtils.isEmpty(s)) {
				Matcher mc = pat.matcher(s.toString());
				if (mc.find()) {// 匹配成功则保留字符串的值
					amount = s.toString();
				} else if ("0.00".equals(s.toString())) {
					et.setText("0.0");
					et.setSelection(3);
				} else {
					// setText calls onTextChanged again, but with accepted text (or empty), so it
					// does not loop. The cursor is moved to the end.
					et.setText(amount);
					et.setSelection(amount.length());
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
}
