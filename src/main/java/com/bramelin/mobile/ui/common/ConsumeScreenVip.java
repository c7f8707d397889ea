/*
 * Runs the VIP consume screen: the user types an amount, a text watcher keeps it to digits with at
 * most two decimals, and OK (with GPS on) validates it, checks network and device binding, stores
 * the amount in AppContext, then either posts REQ_SUCCESS to the handler at once or asks the
 * current device's tools class to connect over Bluetooth. The handler opens the swipe-and-PIN
 * screen for the current device type and may start a one-shot location fix stored in AppContext.
 * Device failures and successes arrive as EventBus messages, received only between onStart and
 * onStop. The VIP flag in AppContext decides how the VIP area looks and whether its dialog opens.
 */
package com.bramelin.mobile.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.BBTools;
import com.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.qpos.QpsTools;
import com.bramelin.mobile.ui.dralero.CenterBtTools;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dl.DongLianTools;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.IcTools;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.landi.LandiTools;
import com.bramelin.mobile.ui.listener.NoDoubleClickListener;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFTools;
import com.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.newland.NewLandTools;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TyTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.VipDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * VIP消费
 * 
 */
public class ConsumeScreenVip extends Activity implements OnClickListener {

	private EditText inputAmount;			//输入金额
	/**
	 * Last text the watcher accepted; an edit that breaks the amount pattern is replaced by this
	 * value, so it starts empty and only ever holds a matching string.
	 */
	private String amount = "";				//金额
	private int selectPisition = 0;
	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;
	private Button vipBtn;				//VIP
	private String vipContent;				//VIP内容
	private RelativeLayout vipLayout;
	/**
	 * Built once on first use and reused, so its content is the vipContent read in setupViews.
	 */
	private VipDialog vipDialog;

	/**
	 * Every message first closes any progress dialog from Tools; REQ_SUCCESS is posted by
	 * startConsume when the device is ready and by onActivityResult on RESULT_OK.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
				case REQ_SUCCESS:
					// The payment screen is started before the location check, so the fix runs
					// while that screen is open.
					processSucc();
					beginLoc();
					break;
				case REQ_FIALED:
					String s = msg.obj == null ? "" : (String) msg.obj;
					Tools.showToast(ConsumeScreenVip.this, s);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.consume_layout_vip);

		setupViews();
	}

	/**
	 * Chooses the swipe-and-PIN activity from the current device type and passes businessType 21;
	 * M35 and LD18 share LDSwipAndPIN, and a type outside the listed ones starts nothing.
	 */
	private void processSucc() {
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			Intent i = new Intent(this, N38SwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
			Intent intent = new Intent(this, LDSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
			Intent intent = new Intent(this, STSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
			Intent intent = new Intent(this, NLSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
			Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
			Intent intent = new Intent(this, TYSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
			Intent intent = new Intent(this, MFSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
			Intent intent = new Intent(this, QPSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
			Intent intent = new Intent(this, ICSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
			Intent intent = new Intent(this, DLSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}
		
	}

	@SuppressLint("NewApi") 
	private void setupViews() {
		AppLogger.info("普通交易输入交易金额界面");
		
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_consume_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.vip_info).setOnClickListener(this);
        vipBtn = (Button) findViewById(R.id.vip_click);
		vipBtn.setOnClickListener(this);
		vipLayout = (RelativeLayout)findViewById(R.id.vip_flag);
		// TextUtils.equals is null-tolerant, so a missing flag falls to the last branch, which
		// also hides the info icon; only "S" or "Y" enable the VIP button.
		if(TextUtils.equals("S",AppContext.getVipFlag())||TextUtils.equals("Y",AppContext.getVipFlag())){
			vipLayout.setBackground(getResources().getDrawable(R.drawable.bg_vip));
			findViewById(R.id.vip_image).setVisibility(View.VISIBLE);
			vipBtn.setEnabled(true);
		}else if(TextUtils.equals("N",AppContext.getVipFlag())){
			vipLayout.setBackgroundColor(getResources().getColor(R.color.non_vip));
			findViewById(R.id.vip_image).setVisibility(View.GONE);
			vipBtn.setEnabled(false);
		}else {
			vipLayout.setBackgroundColor(getResources().getColor(R.color.non_vip));
			vipBtn.setEnabled(false);
			findViewById(R.id.vip_info).setVisibility(View.INVISIBLE);
			findViewById(R.id.vip_image).setVisibility(View.GONE);
		}
		// Read once here; showVipDialog builds its dialog from this value.
		vipContent = getIntent().getStringExtra("content");
		TextView orderText = ((TextView) findViewById(R.id.main_head_right_text));
		orderText.setVisibility(View.VISIBLE);
		orderText.setText(R.string.tool_order_title);
		orderText.setOnClickListener(this);

		findViewById(R.id.ok).setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
				// The GPS check comes before any amount validation, so with GPS off the amount is
				// not checked at all.
				if (Tools.gpsIsOpen(ConsumeScreenVip.this)) {
					startConsume();
				} else {
					Tools.showOpenGPSDialog(ConsumeScreenVip.this);
				}
			}
		});

		inputAmount = (EditText) findViewById(R.id.consume_input_edit);
		// The watcher receives the same EditText so it can overwrite rejected input.
		inputAmount.addTextChangedListener(new AmountTextWatcher(inputAmount));
		
		((TextView) findViewById(R.id.consume_to_merchant)).setText(AppContext.getCustomerName());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.vip_click:
			case R.id.vip_info:
				// vip_click and vip_info open the same dialog; vip_click only fires when the flag
				// enabled the button.
				showVipDialog(this, new DialogCallBack() {

					@Override
					public void onClickPositiveButton() {

					}
				});
				break;
			case R.id.main_head_back:
				this.finish();

				break;
			case R.id.main_head_right_text:
				startActivity(new Intent(this, OrderScreen.class));
				break;
		}

	}
	
	private void showVipDialog(Activity context, final DialogCallBack callBack) {
		if (context != null) {
			// A second tap while the dialog is showing does nothing; after dismissal the cached
			// dialog is shown again and the new builder and its listener go unused.
			if (vipDialog == null || !vipDialog.isShowing()) {
				VipDialog.Builder builder;

				builder = new VipDialog.Builder(context);

				builder.setPositiveButton(context.getResources().getString(R.string.vip_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								callBack.onClickPositiveButton();
								
							}
						});
				if (vipDialog == null) {// 只创建一个对话框对象
					vipDialog = builder.create(vipContent);
				}
				vipDialog.show();

			}
		} 
	}

	/**
	 * 开始消费，先输入并校验金额，再校验网络与设备状态，最后跳转对应支付页面
	 */
	private void startConsume() {		
		// Each check returns early with a toast; only after network and binding pass is the amount
		// written to AppContext.amountForShow (raw text) and AppContext.amount (via
		// Tools.formatAmount).
		if (checkMoney()) {
			if (!Tools.isNetAvail(this)) {
				Tools.toastNoNetWork(this);
				return;
			} else {
				if (!AppContext.isDeviceIsBind()) {
					Tools.showToast(this, getString(R.string.bind_one_device_tip));
					return;
				} else {
					AppContext.amountForShow = inputAmount.getText().toString();
					AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
					// N38 readiness is read from AppContext.posExist, not from a Bluetooth link
					// check.
					if (AppContext.getCurrDevizeType() == DevizeType.N38) {
						if (!AppContext.posExist) {
							Tools.showToast(this, getString(R.string.connect_device_tips));
							return;
						} else {
							AppContext.amountForShow = inputAmount.getText().toString();
							AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
							UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
						}
					} else {
						AppContext.amountForShow = inputAmount.getText().toString();
						AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
						// Both M35 and LD18 are tested with checkBtLink(DevizeType.M35); when the
						// link is down, a tools object connects and no REQ_SUCCESS is posted here.
						if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
							if (!Tools.checkBtLink(DevizeType.M35)) {
								LandiTools landiTools = new LandiTools(this,
										AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								landiTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
							if (!Tools.checkBtLink(DevizeType.C821)) {
								CenterBtTools draleroTools = new CenterBtTools(this,
										AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								draleroTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						}
						else if(AppContext.getCurrDevizeType() == DevizeType.ME30) {
							if (!Tools.checkBtLink(DevizeType.ME30)) {
								NewLandTools newLandTools = new NewLandTools(this,
										AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								newLandTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
							
						}
						else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
							// M188 uses the btBbposConnectState flag instead of Tools.checkBtLink.
							if (!AppContext.btBbposConnectState) {
								BBTools bbTools = new BBTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								bbTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
							
						}else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
							if (!Tools.checkBtLink(DevizeType.TY)) {
								TyTools tyTools = new TyTools(this,
										AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								tyTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
							
						}else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
							if (!Tools.checkBtLink(DevizeType.Qpos)) {
								QpsTools qpsTools = new QpsTools(this,
										AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								qpsTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
							
						}else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
							if (!Tools.checkBtLink(DevizeType.IC)) {
								IcTools icTools = new IcTools(this,
										AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								icTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
							
						}else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
							if (!Tools.checkBtLink(DevizeType.DL)) {
								DongLianTools dongLianTools = new DongLianTools(this,
										AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								dongLianTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
							
						}else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
							if (!Tools.checkBtLink(DevizeType.MF)) {
								MFTools mfTools = new MFTools(this,
										AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
								mfTools.connect(true, 200);
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
							
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false and shakes the field for empty text, a trailing dot, a value parsing to zero,
	 * or a leading zero not followed by a dot; e.g. "5." fails, "0.0" fails as zero, "007" fails,
	 * "0.5" passes.
	 */
	private boolean checkMoney() {
		boolean checkResult = true;
		if (TextUtils.isEmpty(inputAmount.getText().toString())) {
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			inputAmount.startAnimation(shake);
			checkResult = false;
		} else {
			if (inputAmount.getText().toString().endsWith(".")) {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				inputAmount.startAnimation(shake);
				checkResult = false;
			} else {
				// By now the text has passed the empty and trailing-dot checks and normally came
				// through the watcher's pattern.
				double check = Double.parseDouble(inputAmount.getText().toString());
				if (0 == check) {
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					inputAmount.startAnimation(shake);
					checkResult = false;
				} else {
					if (inputAmount.getText().toString().startsWith("0") && !inputAmount.getText().toString().startsWith("0.")) {
						Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
						inputAmount.startAnimation(shake);
						checkResult = false;
					}
				}
			}
		}
		return checkResult;

	}

	private class AmountTextWatcher implements TextWatcher {
		/**
		 * Accepts digits optionally followed by a dot and zero to two decimals: "12", "12.",
		 * "12.3" and "12.34" match, "12.345" and ".5" do not.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		private Pattern pat = Pattern.compile(regEx);
		private EditText et;

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// Empty text is ignored and leaves amount unchanged, so clearing the field is allowed.
			if (!TextUtils.isEmpty(charSequence)) {
				if (pat.matcher(charSequence.toString()).find()) {
					// A matching edit becomes the new fallback value.
					amount = charSequence.toString();
				} else {
					if ("0.00".equals(charSequence.toString())) {
						et.setText("0.0");
						et.setSelection(3);
					} else {
						// setText calls this watcher again with the stored value, which matches
						// (or is empty) and so ends the recursion; e.g. typing a third decimal
						// into "3.14" restores "3.14" with the cursor at the end.
						et.setText(amount);
						et.setSelection(amount.length());
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with onPause, which turns the same check off again for N38.
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(true,this);
		}

		// Restores the amount kept in AppContext so it shows again when the user returns; setText
		// also runs the watcher.
		inputAmount.setText(AppContext.amountForShow);
		if (!TextUtils.isEmpty(AppContext.amountForShow)) {
			inputAmount.setSelection(AppContext.amountForShow.length());
		}
	}

	@Override
	protected void onPause() {
		// Closes any dialog from Tools before the screen goes to the background.
		Tools.closeDialog();

		super.onPause();
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(false,this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is used; a RESULT_OK from any started activity continues to the
		// payment screen through the handler.
		if (resultCode == RESULT_OK) {
			UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Removes pending messages so processSucc cannot run for a destroyed activity; the handler
		// field is then cleared.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	private void beginLoc() {
		// Location is requested only when needLocate reports the last fix is missing or old.
		if (needLocate()) {
			locate();
		}
	}

	private void locate() {
		try {
			// Does nothing without a shared client in AppContext; any exception from the location
			// SDK is logged, not rethrown.
			if (AppContext.locClient != null) {
				AppContext.locClient.registerLocationListener(new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						// A zero latitude or longitude counts as no fix, which clears the stored
						// time and location data.
						if (location.getLatitude() != 0 && location.getLongitude() != 0) {
							String latitude = String.format(Locale.US, "%.5f", location.getLatitude());
							String longitude = String.format(Locale.US, "%.5f", location.getLongitude());
							// Five decimals in Locale.US keep a dot separator; e.g. 31.230416 and
							// 121.473701 give "T31.23042|121.47370".
							String locateData = "T" + latitude + "|" + longitude;
							AppLogger.info("## latitude,lontitude: " + locateData);
							AppContext.setLocateData(ConsumeScreenVip.this, locateData);
							AppContext.setLastLocateTime(ConsumeScreenVip.this);
						} else {
							AppContext.clearLastLocateTime(ConsumeScreenVip.this);
							AppContext.setLocateData(ConsumeScreenVip.this, "");
						}

						// One result is enough; the listener lets go of the shared client and the
						// client is stopped after it.
						AppContext.locClient.unRegisterLocationListener(this);
						if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
							AppLogger.info("## locClient.stop..");
							AppContext.locClient.stop();
						}
					}
				});
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
				option.setCoorType("gcj02");// 坐标类型gcj02
				// The listener unregisters itself and stops the client after the first result, so
				// the scan span does not lead to repeated saved fixes.
				option.setScanSpan(1);
				option.setIsNeedAddress(false);// 不需要地址信息
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		} catch (Exception e) {
			AppLogger.error("## locate SDK err", e);
		}
	}

	/**
	 * Returns true when no time is stored or the stored "yyyy-MM-dd HH:mm:ss" time is at least 30
	 * whole minutes old; e.g. 45 minutes ago gives 2,700,000 ms / 60,000 = 45, so it locates.
	 */
	private boolean needLocate() {
		boolean need = false;
		String lastTime = AppContext.getLastLocateTime();
		AppLogger.info("## loc lastTime:" + lastTime);

		if ("".equals(lastTime)) {// 没有定位过的优先
			AppLogger.info("## no send time saved! locating..");
			need = true;
		} else {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date last = sdf.parse(lastTime);
				Date now = new Date();
				long timeSpan = now.getTime() - last.getTime();
				// Integer division drops partial minutes, so 29 minutes 59 seconds still counts as
				// 29 and skips.
				long minutes = timeSpan / (60 * 1000);

				if (minutes >= 30) {
					AppLogger.info("## minutes >= 30! locating..");
					need = true;
				} else {
					AppLogger.info("## minutes < 30! ignore..");
				}
			} catch (ParseException e) {
				// An unparsable stored time leaves need false, so no location is requested.
				AppLogger.error("calcute locate time err", e);
			}
		}

		return need;
	}

	
	//--------------eventbus-----------------------------------
	@Override
	protected void onStart() {
		super.onStart();
		// Registration spans onStart to onStop, so device messages posted while the screen is
		// stopped are not handled here.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}


	/**
	 * Delivered on the main thread; msg.obj is cast to String as the failure reason. When one
	 * device is bound the reason is shown; otherwise Tools.showFailedMultiple is used.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 818:
				String failrason = (String) msg.obj;
				if (AppContext.isBindOneDevice) {
					Tools.showFailed(this, "蓝牙连接失败，原因：" + failrason);
				} else {
					Tools.showFailedMultiple(this);
				}
				break;

			case -2:
				// This code and -100 also mark initialisation as failed in AppContext before
				// showing the error.
				AppContext.setInitSuccess(this, false);

				String signfailereason = (String) msg.obj;
				if (AppContext.isBindOneDevice) {
					Tools.showFailed(this, "签到失败原因" + signfailereason);
				} else {
					Tools.showFailedMultiple(this);
				}

				break;

			case -100:
				AppContext.setInitSuccess(this, false);

				String initfailereason = (String) msg.obj;
				if (AppContext.isBindOneDevice) {
					Tools.showFailed(this, "设备初始化失败，原因：" + initfailereason);
				} else {
					Tools.showFailedMultiple(this);
				}

				break;
				
			case -300:
				String openrason = (String) msg.obj;
				if (AppContext.isBindOneDevice) {
					Tools.showFailed(this, "设备打开失败，原因：" + openrason);
				} else {
					Tools.showFailedMultiple(this);
				}

				break;
			// The only success case; codes not listed are ignored.
			case 100:
				Tools.showSuc(this);

				break;
		
		}
	}
	
	/**
	 * Called from the VIP dialog's positive button after the dialog is dismissed.
	 */
	public interface DialogCallBack {
		void onClickPositiveButton();
	}
}
