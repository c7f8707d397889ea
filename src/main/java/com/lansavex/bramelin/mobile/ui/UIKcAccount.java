/*
 * Runs the quick-charge top-up screen: the user types an amount, sees the fee and the credited
 * amount update as they type, and taps confirm to start a card payment on a card reader. The
 * amount field's watcher keeps the last valid text and recomputes both totals on every change. On
 * confirm, the amount is stored in AppContext, and either a device is picked via initDevice or
 * processSJCZ opens the reader's swipe screen with business type 71. Device choice, Bluetooth
 * state and the amount are all shared through AppContext statics.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.lansavex.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.qpos.QPSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.common.ChoseDevice;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.mf.BtSearchMF;
import com.lansavex.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.lansavex.bramelin.mobile.utils.AmountUtil;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.bramelin.mobile.ui.Clickable;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class UIKcAccount extends Activity implements View.OnClickListener {
	
	private EditText money;//金额
	private TextView sxfTextview;//手续费
	private TextView dzjeTextview;//到账金额
	private TextView warm;
	
	/**
	 * Last text that matched the amount pattern; the watcher puts it back whenever an edit breaks
	 * the pattern, so it starts empty to allow clearing the field.
	 */
	private String amount="";
	/**
	 * getClickableSpan makes the last seven characters of this text clickable, so the text must
	 * keep ending with the agreement title and its full stop.
	 */
	private String mather="点击确认进行账户充值操作将视为您同意《快充协议》。";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kc_account);
	
		initViews();
	}
	
	//初始化界面
	private void initViews(){
		((TextView) findViewById(R.id.main_head_title))
		.setText(getString(R.string.kc_account));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_right_text))
				.setText(R.string.hqb_head_histoty);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);
		
		sxfTextview = (TextView) findViewById(R.id.kc_sxf);
		warm = (TextView) findViewById(R.id.kc_account_warm);
		warm.setText(getClickableSpan());
		// LinkMovementMethod is what passes taps on this TextView to the Clickable span; without
		// it the agreement link would not open UIKcXy.
		warm.setMovementMethod(LinkMovementMethod.getInstance());
		
		money = (EditText) findViewById(R.id.kc_amount);
		// The watcher filters what may be typed and also refreshes sxfTextview and dzjeTextview on
		// every change.
		money.addTextChangedListener(new AmountTextWatcher(money));
		
		dzjeTextview = (TextView) findViewById(R.id.kc_dzje);
		
		findViewById(R.id.kc_acconut_btn).setOnClickListener(this);
	}
	//寻找设备
	private boolean initDevice() {
		// Binds a device from the user's comma-separated device list; the result is true unless
		// several devices are listed and a chooser is opened instead.
		boolean isSingle = true;
		// An empty device list and the value "N" both mean no device is bound, so only a toast is
		// shown.
		if (!TextUtils.isEmpty(AppContext.getUserDevizeType())) {
			if ("N".equals(AppContext.getUserDevizeType())) {
				MeTools.showToast(this, getString(R.string.bind_no_device));
				return isSingle;
			} else {
				// 初始化设备
				CharSequence[] deviceTypes = AppContext.getUserDevizeType().split(",");
				// For example "M35" gives one entry and is bound directly, while "M35,ME30" gives
				// two entries and goes to the chooser below.
				if (deviceTypes.length == 1) {
					MeA.i("only one device:" + deviceTypes[0]);
					// Each known single code initialises its MeDevizeType and opens that reader's
					// Bluetooth search screen so the binding can be completed.
					if ("M35".equals(deviceTypes[0])) {
						AppContext.initMeDevice(UIKcAccount.this, MeDevizeType.M35);
						// 去完成绑定
						startActivity(new Intent(UIKcAccount.this,
								BtSearchLandi.class));
						return isSingle;
					} else if ("C821".equals(deviceTypes[0])) {
						AppContext.initMeDevice(UIKcAccount.this, MeDevizeType.C821);
						// 去完成绑定
						startActivity(new Intent(UIKcAccount.this,
								BtSearchDralero.class));
						return isSingle;
					} else if ("ME30".equals(deviceTypes[0])) {
						AppContext.initMeDevice(UIKcAccount.this, MeDevizeType.ME30);
						// 去完成绑定
						startActivity(new Intent(UIKcAccount.this,
								BtSearchNewLand.class));
						return isSingle;
					}else if ("N38".equals(deviceTypes[0])) {
						// N38 is only initialised here; no search screen is opened, because
						// processSJCZ checks AppContext.posExist for this reader instead.
						AppContext.initMeDevice(UIKcAccount.this, MeDevizeType.N38);
						return isSingle;
					}else if ("M188".equals(deviceTypes[0])) {
						AppContext.initMeDevice(UIKcAccount.this, MeDevizeType.M188);
						// 去完成绑定
						startActivity(new Intent(UIKcAccount.this,
								BtSearchBTbbpos.class));
						return isSingle;
					}else if ("TY".equals(deviceTypes[0])) {
						AppContext.initMeDevice(UIKcAccount.this, MeDevizeType.TY);
						// 去完成绑定
						startActivity(new Intent(UIKcAccount.this,
								BtSearchTy.class));
						return isSingle;
					}else if ("MF".equals(deviceTypes[0])) {
						AppContext.initMeDevice(UIKcAccount.this, MeDevizeType.MF);
						// 去完成绑定
						startActivity(new Intent(UIKcAccount.this,
								BtSearchMF.class));
						return isSingle;
					}else if ("A19".equals(deviceTypes[0])) {
						// These codes map to device types under other names: "A19" uses Qpos and,
						// further down, "P27" uses DL.
						AppContext.initMeDevice(this, MeDevizeType.Qpos);
						// 去完成绑定
						startActivity(new Intent(this,
								QPBtSearchQpos.class));
						return isSingle;
					}else if ("IC".equals(deviceTypes[0])) {
						AppContext.initMeDevice(this, MeDevizeType.IC);
						// 去完成绑定
						startActivity(new Intent(this,
								BtSearchIC.class));
						return isSingle;
					}else if("P27".equals(deviceTypes[0])){
						AppContext.initMeDevice(this, MeDevizeType.DL);
						// 去完成绑定
						startActivity(new Intent(this,
								BtSearchDL.class));
						return isSingle;
					}else {
						// An unrecognised code is only reported in a toast; no device is
						// initialised.
						MeTools.showToast(this, "unknown device:"
								+ deviceTypes[0]);
						return isSingle;
					}

				} else {
					// With several devices the user picks one in ChoseDevice, which receives the
					// whole split array as "deviceTypes".
					isSingle = false;
					Intent intentTo = new Intent(this, ChoseDevice.class);
					intentTo.putExtra("deviceTypes", deviceTypes);
					startActivity(intentTo);
					return isSingle;
				}

			}
		} else {
			MeTools.showToast(UIKcAccount.this, getString(R.string.bind_no_device));
		}
		return isSingle;
	
	}
	//消费进行消费操作
	private void processSJCZ() {

		// Starts the payment only when the network is up and AppContext reports the device
		// initialised. If the reader's link is up, it opens that reader's swipe/PIN screen;
		// otherwise it opens the reader's search screen for result with code 206, which is also
		// passed as the "REQUEST_CODE" extra.
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else {
			if (!AppContext.isInitSuccess()) {
				MeTools.toastDeviceNotInit(this);
			} else {

				// N38 does not use the Bluetooth branches below: it needs the reader plugged in
				// (posExist) and then starts through reqSwipe's callback.
				if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
					if (!AppContext.posExist) {
						MeTools.showToast(UIKcAccount.this,
								getString(R.string.connect_device_tips));
						return;// 未插入POS
					}
					reqSwipe();
				}

				// LD18 shares the M35 path: both check the link as M35 and use the same search and
				// swipe screens.
				if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
						|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
					// 检查蓝牙连接是否OK
					if (MeTools.checkBtLink(MeDevizeType.M35)) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								LDSwipAndPIN.class);
						// Business type 71 is the value every swipe screen receives from this
						// screen, including the N38 path in reqSwipe.
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								BtSearchLandi.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}

				} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
					// 检查蓝牙连接是否OK
					if (MeTools.checkBtLink(MeDevizeType.C821)) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								STSwipAndPIN.class);
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								BtSearchDralero.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}

				} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
					// 检查蓝牙连接是否OK
					if (MeTools.checkBtLink(MeDevizeType.ME30)) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								NLSwipAndPIN.class);
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								BtSearchNewLand.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}
				} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
					// 检查蓝牙连接是否OK
					if (AppContext.btBbposConnectState) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								BTbbposSwipAndPIN.class);
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								BtSearchBTbbpos.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}
				}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
					// 检查蓝牙连接是否OK
					if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								QPSwipAndPIN.class);
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								QPBtSearchQpos.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}
				}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
					// 检查蓝牙连接是否OK
					if (MeTools.checkBtLink(MeDevizeType.TY)) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								TYSwipAndPIN.class);
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								BtSearchTy.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}
				}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
					// 检查蓝牙连接是否OK
					if (MeTools.checkBtLink(MeDevizeType.MF)) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								MFSwipAndPIN.class);
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								BtSearchMF.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}
				}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
				// 检查蓝牙连接是否OK
					if (MeTools.checkBtLink(MeDevizeType.IC)) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								ICSwipAndPIN.class);
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								BtSearchIC.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}
				}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {			
					if (MeTools.checkBtLink(MeDevizeType.DL)) {
						// 进行刷卡操作
						Intent i = new Intent(UIKcAccount.this,
								DLSwipAndPIN.class);
						i.putExtra("businessType", 71);
						startActivity(i);
					} else {
						Intent i = new Intent(UIKcAccount.this,
								BtSearchDL.class);
						// 检查蓝牙连接
						i.putExtra("REQUEST_CODE", 206);
						startActivityForResult(i, 206);
					}
				}

			}

		}

	}
	
	public void reqSwipe() {

		// Asks the N38 reader to prepare a card read; the outcome comes back asynchronously
		// through the listener rather than as a return value.
		AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3,
				new EventListener.SwiperCardListener() {

					@Override
					public void swipeCard(int result) {

						// 0 opens the N38 swipe/PIN screen; -2, -3 and -4 show a matching error
						// toast; any other code is ignored without feedback.
						switch (result) {

						case 0:

							Intent i = new Intent(UIKcAccount.this,
									N38SwipAndPIN.class);
							i.putExtra("businessType", 71);
							startActivity(i);

							break;

						case -2:
							MeTools.showToast(UIKcAccount.this,
									getString(R.string.device_not_active));
							break;
						case -3:
							MeTools.showToast(UIKcAccount.this,
									getString(R.string.error_amount_too_large));
							break;
						case -4:
							MeTools.showToast(UIKcAccount.this,
									getString(R.string.keys_error));
							break;
						}

					}

					@Override
					public void isTimeout(boolean flag) {
						// A timeout reported as true tells the user to put the reader on standby;
						// false is ignored.
						if (flag == true) {
							MeTools.showToast(UIKcAccount.this,
									getString(R.string.pos_standby));
						}
					}
				});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			Intent intent=new Intent(this,UIKcAccRecorder.class);
			startActivity(intent);
			break;
		case R.id.kc_acconut_btn:
			
			// An empty field stops here with a toast. Otherwise, the raw text is kept for display,
			// and the version formatted by MeTools.formatAmount is what the payment uses.
			if(!TextUtils.isEmpty(money.getText().toString())){
				AppContext.amountForShow = money.getText().toString();
				AppContext.amount
						= MeTools.formatAmount(AppContext.amountForShow);
					// With no current device, initDevice starts binding and the tap ends; the user
					// must confirm again once a device is ready.
					if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
						initDevice();
						break;
					}
					// A dropped link makes the current device be initialised again before
					// processSJCZ checks the link for its own branch.
					if (!MeTools.checkBtLink(AppContext.getMeCurrDevizeType())) {
						AppContext.initMeDevice(this,
								AppContext.getMeCurrDevizeType());
					}
					processSJCZ();
			}else{
				MeTools.showToast(this,getString( R.string.kc_toos_01));
			}
			
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private SpannableString getClickableSpan()
    {
          View.OnClickListener l = new View.OnClickListener()
          {
                       @Override
                       public void onClick(View v)
                       {
                          Intent intent2 = new Intent(UIKcAccount.this, UIKcXy.class);
                       	  intent2.putExtra("flag", "xy_show");
                       	  startActivity(intent2);
                       }
          };

         
         SpannableString spanableInfo = new SpannableString(mather);
         // 最后7个字符（《快充协议》。）可点击
         int start =  spanableInfo.length()-7;
         int end = spanableInfo.length();
         spanableInfo.setSpan(new Clickable(l), start, end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
         return spanableInfo;
     }
	
	/**
	 * Keeps the amount field to digits with at most two decimals and shows the fee and the
	 * credited amount for the current value.
	 */
	private class AmountTextWatcher implements
			TextWatcher {
		private EditText et;

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		private Pattern pat = Pattern
				.compile(regEx);
		/**
		 * Accepted while typing: "12", "12." and "12.5" or "12.50"; rejected: "12.345", ".5" or
		 * "1a". Being a constant, it can be used by pat above.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";

		@Override
		public void onTextChanged(CharSequence charSequence, int start,
				int before, int count) {
			if (!TextUtils.isEmpty(charSequence)) {

				// The ^ and $ anchors make find() test the whole text, so partial matches do not
				// count.
				if (pat.matcher(charSequence.toString()).find()) {
					amount = charSequence.toString();
				} else {
					if ("0.00".equals(charSequence.toString())) {
						et.setText("0.0");
						et.setSelection(3);
					} else {
						// Rejected input is replaced by the last valid text, with the cursor at
						// the end. Because the restored text matched before, the watcher's second
						// call accepts it and stops there.
						et.setText(amount);
						et.setSelection(amount.length());
					}
				}
			}

		}
		@Override
		public void afterTextChanged(Editable s) {
			  // A cleared field resets both totals to 0.00 and skips the calculation.
			  if (TextUtils.isEmpty(s.toString())) {
	                sxfTextview.setText("0.00");
	                dzjeTextview.setText("0.00");
	                return ;
	            }
			  double main;double d1;double d2;double d3;
			  try {
                  // The fee is 0.5% of the amount. For example, 1000 gives d2 = 5.0, so the fee
                  // shows "5.0" and 995.00 is credited.
                  main=Double.parseDouble("15");
                  d1=Double.parseDouble(s.toString());
                  d2=AmountUtil.mul(d1, Double.parseDouble("0.005"));
                  d3=AmountUtil.round(d2, 2);
                  // The cap is tested on the unrounded fee. For example, 4000 gives 20.0, which is
                  // at least 15, so the fee shows "15.00" and 3,985.00 is credited.
                  if(d2>= main){
                	  sxfTextview.setText("15.00");
                	  double ma = AmountUtil.sub(d1, Double.parseDouble("15"));
	    	          // The pattern adds thousands separators and two decimals, and keeps the
	    	          // trailing space after the number.
	    	          DecimalFormat df = new DecimalFormat("#,##0.00 ");
	    	          String m = df.format(ma);
                	  dzjeTextview.setText(m);
                  }else {
                	  // Below the cap the fee is shown through String.valueOf, so 5.0 shows as
                	  // "5.0", not "5.00".
                	  sxfTextview.setText(String.valueOf(d3));
                	  double ma = AmountUtil.sub(d1, d3);
	    	          DecimalFormat df = new DecimalFormat("#,##0.00 ");
	    	          String m = df.format(ma);
                	  dzjeTextview.setText(m);
				}
              } catch (Exception e) {
                  // A parse failure is only logged; both totals keep their previous text.
                  MeA.e("praseDOU err  "+e);
              }
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

	}

}
