/*
 * Amount-entry screen for a card payment: a custom keypad builds a two-decimal amount, and the
 * confirm key runs a chain of checks (network, non-zero amount, a bound and initialized device)
 * before handing off to a card-reading screen chosen by the current device type. For the N38 type,
 * the amount goes to the device on a background thread, which configures the device once if
 * needed, and the swipe result comes back through the Handler. Other types either reconnect over
 * Bluetooth or post success straight to the Handler. Device init and connection outcomes also
 * arrive as EventBus messages while the screen is started, and a success there re-enters the same
 * Handler path. The `sending` flag blocks repeated starts; the early-return failure paths clear
 * it, and so does the Handler on any message. On success the screen may request one location fix
 * (at most once per 30 minutes), opens the reader screen and finishes itself.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener.OperationTimeOutListener;
import cn.welvimex.tech.api.dao.EventListener.PosWriteConfigs;
import cn.welvimex.tech.api.dao.EventListener.SwiperCardListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppConfig;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every keypad button and the back button, and as the long-click
 * listener for delete.
 */
public class RzScreen extends Activity implements OnClickListener, OnLongClickListener {
	
	/** 请求成功 */
	private static final int REQ_SUCCESS = 100;
	/** 请求失败 */
	private static final int REQ_FIALED = -100;

	/** 金额默认显示*/
	private static final String ZERO = "0.00";	
	/**
	 * Whether digit keys currently fill the decimal part; static, so its value is shared across
	 * instances, which is why onCreate resets it.
	 */
	private static boolean isdot = false;
	
	private Button bt0;
	private Button bt1;
	private Button bt2;
	private Button bt3;
	private Button bt4;
	private Button bt5;
	private Button bt6;
	private Button bt7;
	private Button bt8;
	private Button bt9;
	private Button btDelete;
	private Button dotBtn;
	private Button okBtn;
	private TextView result;

	//是否需要清空数据
	private boolean resetAmount = false;
	//是否在发送请求
	private boolean sending = false;
	private Vibrator vibe ;
	private String total;
	/**
	 * Every message first clears `sending`, so a finished or failed request lets the confirm key
	 * start again. REQ_SUCCESS may request a location fix and then moves to the reader screen;
	 * REQ_FIALED shows the attached text, or an empty toast when obj is null.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			sending = false;
			switch (msg.what) {
			case REQ_SUCCESS:
				//请求成功后，开始获取定位
				beginLoc();
				processSucc();
				break;
			case REQ_FIALED:
				//请求失败
				String failed = (msg.obj == null) ? "" : (String)msg.obj;
				Tools.showToast(RzScreen.this, failed);
				break;
			}
		};
	};
	//整数部分
	private String integer = "0";
	//小数部分
	private String decimal = "00";
	/**
	 * Holds the up to two decimal digits typed after the dot; it is null until the first decimal
	 * digit and is set back to null by the dot key, by any integer digit and by a long press on
	 * delete.
	 */
	private StringBuffer sb = new StringBuffer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consume_layout);
		// Reset on each creation because the static flag could keep a value from an earlier
		// instance of this screen.
		isdot = false;
		setupViews();
	}

	/**
	 * Sets resetAmount so onResume clears the keypad if this instance is resumed, then opens the
	 * reader activity that matches the current device type with businessType 92. A type with no
	 * branch opens nothing but still finishes.
	 */
	private void processSucc() {
		resetAmount = true;
		DevizeType type = AppContext.getCurrDevizeType();
		if (type == DevizeType.N38) {
			Intent i = new Intent(RzScreen.this, N38SwipAndPIN.class);
			i.putExtra("businessType", 92);
			startActivity(i);
		} else if (type == DevizeType.M35 || type == DevizeType.LD18) {
			Intent intent = new Intent(RzScreen.this, LDSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (type == DevizeType.C821) {
			Intent intent = new Intent(RzScreen.this, STSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (type == DevizeType.ME30){ 
			Intent intent = new Intent(RzScreen.this, NLSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		}else if (type == DevizeType.M188){
			Intent intent = new Intent(RzScreen.this, BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		}else if(type == DevizeType.TY){
			Intent intent = new Intent(this, TYSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		}else if(type == DevizeType.MF){
			Intent i = new Intent(this,MFSwipAndPIN.class);
			i.putExtra("businessType", 92);
			startActivity(i);
		}else if(type == DevizeType.Qpos){
			Intent i = new Intent(this,QPSwipAndPIN.class);
			i.putExtra("businessType", 92);
			startActivity(i);
		}
		/** IC卡部分 */
		else if(type == DevizeType.IC){
			Intent i = new Intent(this,ICSwipAndPIN.class);
			i.putExtra("businessType", 92);
			startActivity(i);
		}else if (type == DevizeType.DL) {
			Intent i = new Intent(this, DLSwipAndPIN.class);
			i.putExtra("businessType", 92);
			startActivity(i);
		}
		
	
		// Runs for every device type, so this amount screen does not stay under the reader screen.
		this.finish();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_title_rzconsume);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		vibe = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		
		result = (TextView) findViewById(R.id.result);
		// The display is written only by code; TYPE_NULL and the hidden cursor keep it from being
		// edited by typing.
		result.setInputType(InputType.TYPE_NULL);
		result.setCursorVisible(false);
		result.setText(ZERO);

		bt0 = (Button) findViewById(R.id.bt0);
		bt1 = (Button) findViewById(R.id.bt1);
		bt2 = (Button) findViewById(R.id.bt2);
		bt3 = (Button) findViewById(R.id.bt3);
		bt4 = (Button) findViewById(R.id.bt4);
		bt5 = (Button) findViewById(R.id.bt5);
		bt6 = (Button) findViewById(R.id.bt6);
		bt7 = (Button) findViewById(R.id.bt7);
		bt8 = (Button) findViewById(R.id.bt8);
		btDelete = (Button) findViewById(R.id.btDelete);
		bt9 = (Button) findViewById(R.id.bt9);
		dotBtn = (Button) findViewById(R.id.dot);
		okBtn = (Button) findViewById(R.id.ok);

		bt0.setOnClickListener(this);
		bt0.setOnClickListener(this);
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);
		bt3.setOnClickListener(this);
		bt4.setOnClickListener(this);
		bt5.setOnClickListener(this);
		bt6.setOnClickListener(this);
		bt7.setOnClickListener(this);
		bt8.setOnClickListener(this);
		bt9.setOnClickListener(this);
		dotBtn.setOnClickListener(this);
		btDelete.setOnClickListener(this);
		// A long press on delete clears the decimal part (see onLongClick) in addition to the
		// normal delete click.
		btDelete.setOnLongClickListener(this);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every click, including back and confirm, gives a 50 ms vibration before it is handled.
		vibe.vibrate(50);
		switch (v.getId()) {
			case R.id.bt0:
				keyboardAction("0");
				break;
			case R.id.bt1:
				keyboardAction("1");
				break;
			case R.id.bt2:
				keyboardAction("2");
				break;
			case R.id.bt3:
				keyboardAction("3");
				break;
			case R.id.bt4:
				keyboardAction("4");
				break;
			case R.id.bt5:
				keyboardAction("5");
				break;
			case R.id.bt6:
				keyboardAction("6");
				break;
			case R.id.bt7:
				keyboardAction("7");
				break;
			case R.id.bt8:
				keyboardAction("8");
				break;
			case R.id.bt9:
				keyboardAction("9");
				break;
			case R.id.dot:
				// Enters decimal mode and discards the decimal digit buffer, but leaves decimal
				// and the display unchanged until the next digit. For example, 12.50, then dot,
				// then 3 shows 12.30.
				isdot = true;
				sb = null;
				break;
			case R.id.btDelete:
				// Delete is passed as the sentinel "-1", which keyboardAction checks before any
				// digit handling.
				keyboardAction("-1");
				break;
			case R.id.ok:
				startConsume();
				break;
			case R.id.main_head_back:
				this.finish();
				break;
		}
	}

	/**
	 * 开始交易
	 * 读卡，密码键盘
	 */
	private void startConsume(){
		// The network check comes before the `sending` guard, so without network it always shows
		// the notice and clears the flag.
		if(!Tools.isNetAvail(this)){
			sending = false;
			Tools.toastNoNetWork(this);
			return;
		}
		if(sending){
			return;
		}
		sending = true;
		
		// The display reads exactly "0.00" only for a zero amount, because keyboardAction always
		// writes integer, a dot and two decimal characters; the shake and hint stop the flow here.
		if(result.getText().toString().equals("0.00")){
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			result.startAnimation(shake);
			Tools.showToast(this, getString(R.string.consume_amount_hint));
			sending = false;
			return;
		}
		
		if(!AppContext.isDeviceIsBind()){
			Tools.showToast(this,getString(R.string.bind_one_device_tip));
			sending = false;
			return;
		}
		
		if(!AppContext.isInitSuccess()){
			Tools.showToast(this,getString(R.string.init_device_tips));
			sending = false;
			return;
		}
		
		// N38 also needs AppContext.posExist. The amount is stored in AppContext, as the display
		// text and as the formatAmount result, before the swipe request, which reads
		// amountForShow.
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			if (!AppContext.posExist) {
				Tools.showToast(this, getString(R.string.connect_device_tips));
				sending = false;
				return;
			}
			//金额处理
	        AppContext.amountForShow = result.getText().toString();
			AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
			startReqSwipe();
		} else {
			//金额处理
			AppContext.amountForShow = result.getText().toString();
			AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
			
			// Same pattern for each Bluetooth type: with no link, a tools object for that type is
			// asked to connect (second argument 0 when init is not marked successful, 200
			// otherwise) and `sending` is cleared, so onMessage code 100 can later resume the
			// flow. With a link up, REQ_SUCCESS goes straight to the Handler.
			if(AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18){
				if(!Tools.checkBtLink(DevizeType.M35)){
					LandiTools landiTools = new LandiTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						landiTools.connect(true,0);
					}else{
						landiTools.connect(true,200);
					}
					sending = false;
				}else{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getCurrDevizeType() == DevizeType.C821){
				if(!Tools.checkBtLink(DevizeType.C821)){
					CenterBtTools draleroTools = new CenterBtTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						draleroTools.connect(true,0);
					}else{
						draleroTools.connect(true,200);
					}
					sending = false;
				}else{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getCurrDevizeType() == DevizeType.ME30){
				if(!Tools.checkBtLink(DevizeType.ME30)){
					NewLandTools newLandTools = new NewLandTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						newLandTools.connect(true,0);
					}else{
						newLandTools.connect(true,200);
					}
					sending = false;
				}else{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getCurrDevizeType() == DevizeType.M188){
				// M188 checks the connect-state flag kept in AppContext instead of calling
				// Tools.checkBtLink.
				if(AppContext.btBbposConnectState==false){
					BBTools bbTools = new BBTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						bbTools.connect(true,0);
					}else{
						bbTools.connect(true,200);
					}
					sending = false;
				}else{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getCurrDevizeType() == DevizeType.TY){
				if(!Tools.checkBtLink(DevizeType.TY)){
					TyTools tyTools = new TyTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						tyTools.connect(true,0);
					}else{
						tyTools.connect(true,200);
					}
					sending = false;
				}else{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getCurrDevizeType() == DevizeType.MF){
				if(!Tools.checkBtLink(DevizeType.MF)){
					MFTools mfTools = new MFTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						mfTools.connect(true,0);
					}else{
						mfTools.connect(true,200);
					}
					sending = false;
				}else{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getCurrDevizeType() == DevizeType.Qpos){
				if(!Tools.checkBtLink(DevizeType.Qpos)){
					QpsTools qpsTools= new QpsTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						qpsTools.connect(true,0);
					}else{
						qpsTools.connect(true,200);
					}
					sending = false;
				}else{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getCurrDevizeType() == DevizeType.IC){
				if(!Tools.checkBtLink(DevizeType.IC)){
					IcTools icTools = new IcTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if(!AppContext.isInitSuccess()){
						icTools.connect(true,0);
					}else{
						icTools.connect(true,200);
					}
					sending = false;
				}else{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
				if (!Tools.checkBtLink(DevizeType.DL)) {
					DongLianTools dongLianTools = new DongLianTools(this,AppContext.getDevizeInfo(this ,AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
					if (!AppContext.isInitSuccess()) {
						dongLianTools.connect(true,0);
					} else {
						dongLianTools.connect(true,200);
					}
					sending = false;
				} else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}
		}
	}
	
	/**
	 * Starts a new thread on each call; configDevice and the swipe request run there, and their
	 * outcomes come back through device callbacks.
	 */
	public void startReqSwipe() {
		new Thread() {
			public void run() {
				configDevice();
			}
		}.start();
	}

	/**
	 * Configures once per device: registers operation timeout 240 and writes the configs. Only the
	 * write callback marks the device configured and requests the swipe; a timeout in either step
	 * just clears `sending`. An already configured device goes straight to reqSwipCard.
	 */
	private void configDevice() {
		LefuLogger.i("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
		if (!AppContext.isDeviceIsConfiged()) {
			/** 设定操作超时时间 */
			AppContext.deviceDao.setOperationTimeoutListener(240, new OperationTimeOutListener() {
				@Override
				public void setOperationTimeout(boolean isSuccess) {
				}
				@Override
				public void isTimeout(boolean isTimeout) {
					sending = false;
				}
			});

			AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new PosWriteConfigs() {
				@Override
				public void writeConfigs(int result) {
					AppContext.setDeviceIsConfiged(RzScreen.this, true);
					reqSwipCard();
				}
				@Override
				public void isTimeout(boolean isTimeout) {
					sending = false;
				}
			});
		} else {
			reqSwipCard();
		}
	}

	private void reqSwipCard() {
		/** 刷卡 */
		AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123", 2, 3, new SwiperCardListener() {
			@Override
			public void swipeCard(int code) {
				switch (code) {
				case 0:
					UIHelper.sendMsgToHandler(handler , REQ_SUCCESS);
					break;
				case -2:
					//设备未激活
					UIHelper.sendMsgToHandler(handler , REQ_FIALED, getString(R.string.device_not_active));
					break;
				default:
					sending = false;
					break;
				}
			}

			@Override
			public void isTimeout(boolean isTimeout) {
				if (isTimeout) {
					sending = false;
					posStandBy();
				}
			}
			
		});
	}

	/**
	 * Rebuilds the display after each key from integer (at most 6 digits) and decimal (always 2
	 * characters). From 0.00, keys 1 and 2 give 12.00; dot and 5 give 12.50; 7 gives 12.57; a
	 * third decimal digit is ignored. Delete then gives 12.50, then 12.00 and leaves dot mode,
	 * then 1.00.
	 */
	private void keyboardAction(String inputkey) {
		if(inputkey.equals("-1")) {
			// At 0.00, delete resets every part of the amount, including dot mode and the decimal
			// buffer.
			if(result.getText().toString().equals("0.00")){
				isdot = false;
				integer = "0";
				decimal = "00";
				sb = null;
			}else if(isdot){
				// With no typed decimal digits (sb null or empty), delete removes an
				// integer digit instead and leaves dot mode.
				if(sb != null && sb.length() > 0){
					if(sb.length() == 2) {
						sb.deleteCharAt(1);
						decimal = sb.substring(0, 1) + "0";
					}else if(sb.length() == 1){
						sb.deleteCharAt(0);
						decimal = "00";
						isdot = false;
					}
				}else{
					if(integer.length() == 1){
						integer = "0";
					}else{
						integer =integer.subSequence(0, integer.length() - 1).toString();
					}
					isdot = false;
				}
			}else if(integer.length() == 1){
				integer = "0";
			}else{
				integer =integer.subSequence(0, integer.length() - 1).toString();
			}
		}else if (isdot) {
			if(sb == null){
				sb = new StringBuffer();
			}
			if(sb.length() == 0){
				sb.append(inputkey);
				decimal = sb.toString()+"0";
			}else if(sb.length() == 1){
				sb.append(inputkey);
				decimal = sb.toString();
			}
		} else {
			// The decimal buffer is dropped, but decimal keeps its value, so it still shows after
			// the new integer digit.
			sb = null;
			// Digits beyond six integer places are ignored, though the display is still rewritten.
			// A lone 0 is replaced rather than extended, so 0 then 5 gives 5.00, not 05.00.
			if(integer.length() < 6){
				if (integer.equals("0")) {			
					integer = inputkey;
				} else {
					integer += inputkey;
				}
			}
		}
		// decimal always holds two characters, so the display always has two decimal places.
		total = integer + "."+decimal; 
		result.setText(total);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set only after a hand-off to the reader screen; clears the amount and dot state if this
		// instance comes back to the foreground.
		if(resetAmount){
			integer = "0";
			decimal = "00";
			result.setText(ZERO);
			isdot = false;
			sb = null;
		}
		
		// Enabled here and disabled in onPause, so the N38 check dialog is on only while this
		// screen is in the foreground.
		if(AppContext.getCurrDevizeType() == DevizeType.N38){
			AppContext.isEnableCheckDialog(true, this);
		}
	}
	@Override
	public boolean onLongClick(View v) {
		// Clears the decimal digits and shows 0.00. Returning false leaves the long press
		// unconsumed, so the normal click still arrives on release; that delete then sees 0.00 and
		// also resets integer and dot mode.
		if(v.getId() == R.id.btDelete){
			sb = null;
			decimal = "00";
			vibe.vibrate(100);
			result.setText(ZERO);
		}
		return false;
	}

	/**
	 * Reached from the swipe timeout callback; closes any open dialog, clears `sending` and shows
	 * the standby notice.
	 */
	private void posStandBy() {
		Tools.closeDialog();
		sending = false;
		Tools.showToast(this, getString( R.string.pos_standby));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(AppContext.getCurrDevizeType() == DevizeType.N38){
			AppContext.isEnableCheckDialog(false, this);
		}
	}
	
	/**
	 * A RESULT_OK from an activity started for a result re-enters the success path through the
	 * Handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			UIHelper.sendMsgToHandler(handler , REQ_SUCCESS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
	
	/**
	 * Saves the locate time before asking for a fix, so needLocate counts the next 30 minutes as
	 * covered even if no fix arrives.
	 */
	private void beginLoc(){
		if(needLocate()){
			AppContext.setLastLocateTime(this);
			locate();
		}
	}
	private void locate() {
		try {
			if (AppContext.locClient != null) {
				// The listener removes itself and stops the client after its first fix, so each
				// locate call stores one result. Coordinates use 5 decimals and Locale.US: a fix
				// at 31.2304, 121.4737 is stored as T31.23040|121.47370.
				AppContext.locClient.registerLocationListener(new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation poi) {
						String latitude = String.format(Locale.US, "%.5f", poi.getLatitude());
						String longitude = String.format(Locale.US, "%.5f", poi.getLongitude());
						String locateData = "T" + latitude + "|" + longitude;
						LefuLogger.i("## latitude,lontitude: " + locateData);
						AppContext.setLocateData(RzScreen.this, locateData);
						if (AppContext.locClient != null) {
							AppContext.locClient.unRegisterLocationListener(this);
						}
						if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
							LefuLogger.i("## locClient.stop..");
							AppContext.locClient.stop();
						}
					}
				});

				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationMode.Battery_Saving);
				option.setCoorType("gcj02"); //定位结果使用gcj02坐标
				option.setScanSpan(1);
				option.setIsNeedAddress(false);
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		} catch (Exception e) {
			LefuLogger.e("## locate SDK err", e);
		}
	}
	/**
	 * An empty stored time means no earlier fix, so locating starts. Otherwise the elapsed whole
	 * minutes are compared with 30: a time stored 29 min 59 s ago truncates to 29 and skips, and a
	 * parse failure also skips.
	 */
	private boolean needLocate() {
		boolean go = false;
		String lastTime = AppContext.getLastLocateTime();
		LefuLogger.i("## loc lastTime:" + lastTime);
		if (("").equals(lastTime)) {
			LefuLogger.i("## no send time saved! locating..");
			go = true;
		} else {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date last = sdf.parse(lastTime);
				Date now = new Date();
				long minutes = (now.getTime() - last.getTime()) / 60000;
				if (minutes >= 30) {
					LefuLogger.i("## minutes >= 30! locating..");
					go = true;
				} else {
					LefuLogger.i("## minutes < 30! ignore..");
					go = false;
				}
			} catch (ParseException e) {
				LefuLogger.e("calcute locate time err", e);
				go = false;
			}
		}
		return go;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Subscribed only between onStart and onStop, so device events posted while the screen is
		// stopped are not handled here.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Device status arrives as Message objects on the main thread. Codes -2 and -100 mark init as
	 * failed; for -2, -100, -300 and 818 the reason in obj is shown when a single device is bound,
	 * otherwise a generic multi-device failure. Code 100 resumes the success path, and other codes
	 * are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		switch (msg.what) {
		case -2:
			//签到失败
			AppContext.setInitSuccess(this, false);
			String signfailereason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "签到失败原因"+signfailereason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
		case -100:
			//初始化失败
			AppContext.setInitSuccess(this, false);
			String initfailereason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "设备初始化失败，原因："+initfailereason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
		case 100 :
			//初始化成功
			UIHelper.sendMsgToHandler(handler , REQ_SUCCESS);
			break;
		case -300:
			//设备打开失败
			String openrason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "设备打开失败，原因："+openrason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
		case 818:
			//蓝牙连接失败
			String failrason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "蓝牙连接失败，原因："+failrason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
		}
	}
}
