/*
 * Amount-entry screen for a card payment. An on-screen keypad builds a two-decimal amount in a
 * text view. The confirm key checks the network, a nonzero amount, device binding and
 * initialisation, then takes a path chosen by the current device type. For N38, a worker thread
 * writes the device configs once and then asks the device to swipe; for the other types, a
 * Bluetooth link check either opens a search screen or posts success straight away. Success
 * reaches the main-thread handler, which opens that type's swipe-and-PIN screen and may take a
 * location fix. The sending flag blocks repeat requests until the handler runs or a failure path
 * clears it.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.lansavex.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.qpos.QPSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dralero.STSwipAndPIN;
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
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.VipDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 消费页面
 */
public class ConsumeScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Initial display text, and also the sentinel that startConsume compares against to reject an
	 * empty amount and that delete uses to detect the cleared state.
	 */
	private static final String ZERO = "0.00";
	/**
	 * Message codes the handler switches on; a REQ_FIALED message may carry the toast text in obj.
	 */
	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;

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
	/**
	 * Last amount text written to result by keyboardAction.
	 */
	private String total;

	/**
	 * Set by processSucc and consumed by onResume, so the amount is wiped only after a handoff to
	 * a swipe screen.
	 */
	private boolean resetAmount = false;
	/**
	 * True from the moment validation passes until the handler runs or a failure or timeout path
	 * clears it; while it is set, startConsume returns early.
	 */
	private boolean sending = false;
	private Vibrator vibe;                                  // 震动
    private VipDialog vipDialog;
    private String vipContent;

	/**
	 * Success and failure posted from the device callbacks and the worker thread arrive here. For
	 * either outcome the handler first closes the progress dialog and clears sending, so a new
	 * confirm becomes possible.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// 消费出不去时避免再次点击，保证只有一次点击生效
			MeTools.closeDialog();
			sending = false;

			switch (msg.what) {
			case REQ_FIALED:
				// A message without obj shows an empty toast instead of failing on the cast.
				String txt = msg.obj == null ? "" : (String) msg.obj;
                MeTools.showToast(ConsumeScreen.this, txt);
				break;
			case REQ_SUCCESS:
				// Location is attempted only after a successful request, and after the swipe
				// screen has been started.
				processSucc();
                beginLoc();
				break;
			}
		}
	};

	/**
	 * Amount state: integer holds up to six digits, decimal always holds two characters, and sb
	 * holds the zero to two decimal digits typed after the dot; null means none yet.
	 */
	private boolean isdot = false;
	private String integer = "0";
	private String decimal = "00";
	private StringBuffer sb = new StringBuffer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_consume_layout);
        // Text that showVipDialog passes to the dialog builder.
        vipContent = getIntent().getStringExtra("content");
        System.out.println("-----------------------------------------"+vipContent);
		setupViews();
	}

	/**
	 * 请求成功后进入刷卡页面
	 */
	private void processSucc() {
		// Set so that the next resume wipes the entered amount; onResume clears it again.
		resetAmount = true;

		// Every branch passes the same businessType extra. M35 and LD18 share one screen, and a
		// type that matches no branch starts nothing, with only resetAmount changed.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			Intent i = new Intent(this, N38SwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			Intent i = new Intent(this, LDSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
			Intent i = new Intent(this, STSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			Intent i = new Intent(this, NLSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			Intent i = new Intent(this, BTbbposSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			Intent i = new Intent(this, TYSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			Intent i = new Intent(this, MFSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			Intent i = new Intent(this, QPSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			Intent i = new Intent(this, ICSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			Intent i = new Intent(this, DLSwipAndPIN.class);
			i.putExtra("businessType", 21);
			startActivity(i);
		}
	}

	private void setupViews() {

		// 头部
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_title_consume);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// 右上角的“订单”
		TextView orderText = (TextView) findViewById(R.id.main_head_right_text);
		orderText.setVisibility(View.VISIBLE);
		orderText.setText(R.string.tool_title_order);
		orderText.setOnClickListener(this);

		// Used for a 50 ms tap on every click and a 100 ms tap on the delete long press.
		vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		result = (TextView) findViewById(R.id.result);

		// 禁止弹出软键盘
		result.setInputType(InputType.TYPE_NULL);
		result.setCursorVisible(false);
		result.setText(ZERO);

		// 数字0~9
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

		// 点
		dotBtn = (Button) findViewById(R.id.dot);

		// 确定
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
		// Long press on delete clears the whole amount; see onLongClick.
		btDelete.setOnLongClickListener(this);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 震动效果
		vibe.vibrate(50);
		switch (v.getId()) {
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
			// Enters decimal mode and drops any typed decimal digits. The display is not refreshed
			// here: "12.50" stays shown, and a following 3 gives sb "3", decimal "30" and "12.30".
			isdot = true;
			sb = null;
			break;
		case R.id.bt0:
			keyboardAction("0");
			break;
		case R.id.btDelete:
			keyboardAction("-1");
			break;
		case R.id.ok:
			// 发送消费请求
			startConsume();
			break;
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			startActivity(new Intent(this, MeOrderScreen.class));
			break;
		}
	}

	/*
     * 点击消费，开始消费
     */
	private void startConsume() {

		// The network check runs before the sending guard, and it clears the flag as well.
		if (!MeTools.isNetAvail(this)) {
			sending = false;
			MeTools.toastNoNetWork(this);
			return;
		}

		// 点击消费后屏蔽按钮，直到消费交易结束
		if (sending)
			return;

		sending = true;
		// 消费额判断
		if (result.getText().toString().equals(ZERO)) {
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			result.startAnimation(shake);
			MeTools.showToast(this, getString(R.string.consume_amount_hint));
			sending = false;
			return;
		}

		// 设备绑定状态判断
		if (!AppContext.isDeviceIsBind()) {
			MeTools.showToast(this, getString(R.string.bind_one_device_tip));
			sending = false;
			return;
		}

		// 设备初始化状态判断
		if (!AppContext.isInitSuccess()) {
			MeTools.showToast(this, getString(R.string.init_device_tips));
			sending = false;
			return;
		}

		// N38设备消费额
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			// N38 additionally requires posExist; without it the user is asked to connect the
			// device.
			if (!AppContext.posExist) {
				MeTools.showToast(this, getString(R.string.connect_device_tips));
				sending = false;
				return;
			}
			// The dialog stays open until the handler closes it or the config write times out.
			MeTools.showDialog(this);
			// amountForShow keeps the displayed text, and amount holds the version returned by
			// MeTools.formatAmount; reqSwipCard sends amountForShow to the device.
			AppContext.amountForShow = result.getText().toString();
			AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
			// Device work runs on a new thread so the UI thread is not held while the device
			// responds.
			startReqSwipe();
		} else {

			// 获取金额
			AppContext.amountForShow = result.getText().toString();
			AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);

			// 检查蓝牙连接状态
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
					|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
				// LD18 shares the M35 link check and search screen.
				if (!MeTools.checkBtLink(MeDevizeType.M35)) {
					Intent intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 200);
					// onActivityResult ignores the request code and posts success on RESULT_OK, so
					// a successful search continues this same consumption. Clearing sending lets
					// the user confirm again if the search is cancelled.
					startActivityForResult(intent, 200);
					sending = false;
				} else {
					// Link already up: success goes straight to the handler, which starts the
					// swipe screen.
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
				if (!MeTools.checkBtLink(MeDevizeType.C821)) {
					Intent intent = new Intent(this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					sending = false;
				} else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}

			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
				if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
					Intent intent = new Intent(this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					sending = false;
				} else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
				// M188 relies on the app-wide btBbposConnectState flag instead of checkBtLink.
				if (!AppContext.btBbposConnectState) {
					Intent intent = new Intent(this, BtSearchBTbbpos.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					sending = false;
				} else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {

				if (!MeTools.checkBtLink(MeDevizeType.TY)) {
					Intent intent = new Intent(this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					sending = false;
				} else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}

			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {

				if (!MeTools.checkBtLink(MeDevizeType.MF)) {
					Intent intent = new Intent(this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					sending = false;
				} else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {

				if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
					Intent intent = new Intent(this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					sending = false;
				} else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
				if (!MeTools.checkBtLink(MeDevizeType.IC)) {

					Intent intent = new Intent(this, BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					sending = false;
				} else {

					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
				if (!MeTools.checkBtLink(MeDevizeType.DL)) {

					Intent intent = new Intent(this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
					sending = false;
				} else {

					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}
		}
	}

	/**
	 * Each call starts a fresh thread that runs configDevice.
	 */
	public void startReqSwipe() {
		Thread readTh = new Thread() {
			public void run() {
				configDevice();
			}
		};

		readTh.start();
	}

	/**
	 * 配置设备参数
	 */
	private void configDevice() {
		MeA.i("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
		// Configs are written only once. After the write callback, the flag is persisted through
		// setDeviceIsConfiged, so later consumptions go directly to reqSwipCard.
		if (!AppContext.isDeviceIsConfiged()) {
			AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {

				@Override
				public void setOperationTimeout(boolean arg0) {
				}

				@Override
				public void isTimeout(boolean arg0) {
					// This timeout only clears sending; the progress dialog opened by startConsume
					// is left to other paths.
					sending = false;
				}
			});
			AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {

				@Override
				public void writeConfigs(int arg0) {
					// The flag is recorded before the swipe request, so a later swipe failure does
					// not cause the configs to be written again.
					AppContext.setDeviceIsConfiged(ConsumeScreen.this, true);
					reqSwipCard();
				}

				@Override
				public void isTimeout(boolean arg0) {
					MeTools.closeDialog();
					sending = false;
				}
			});
		} else {
			reqSwipCard();
		}
	};

	/**
	 * 请求刷卡
	 */
	private void reqSwipCard() {
		// The amount passed to the device is the displayed text, for example "305.70".
		AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123", 2, 3,
				new EventListener.SwiperCardListener() {

					@Override
					public void swipeCard(int result) {
						// 0 posts success and -2 posts failure with the device-not-active text.
						// Any other code matches no case, leaving the dialog open and sending set.
						switch (result) {
						case 0:
							UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							break;
						case -2:
							UIHelper.sendMsgToHandler(handler, REQ_FIALED, getString(R.string.device_not_active));
							break;
						}
					}

					@Override
					public void isTimeout(boolean isTimeout) {
						// Only a real timeout is acted on: posStandBy closes the dialog, clears
						// sending and shows the standby toast.
						if (isTimeout) {
							sending = false;
							posStandBy();
						}
					}
				});
	}

	/**
	 * "-1" means delete and any other value is a digit. Typing 1, 2, dot, 5 shows "1.00", "12.00",
	 * "12.00", then "12.50"; one delete then gives "12.00" and leaves decimal mode.
	 */
	private void keyboardAction(String txt) {
		if (txt.equals("-1")) {// 删除键
			// The display is already 0.00, so all state is reset and nothing is removed.
			if (result.getText().toString().equals(ZERO)) {// 已为0.00
				isdot = false;
				integer = "0";
				decimal = "00";
				sb = null;
			} else {
				// 已有输入
				if (isdot) { // 已点击小数点
					// Decimal digits are treated as entered when sb holds any;
					// otherwise delete falls through to the integer part and leaves decimal mode.
					if (sb != null && sb.length() > 0) { // 已输入小数
						// Example: sb "45" shown as "12.45" becomes sb "4", decimal "40", display
						// "12.40".
						if (sb.length() == 2) {
							sb.deleteCharAt(1);
							decimal = sb.substring(0, 1) + "0";
						} else if (sb.length() == 1) {
							// The last decimal digit is removed, so decimal mode ends and the next
							// digit extends the integer part.
							sb.deleteCharAt(0);
							decimal = "00";
							isdot = false;
						}
					} else {
						// The dot was pressed but no decimal digit was typed: delete trims the
						// integer instead, and a single digit becomes "0".
						if (integer.length() == 1) {
							integer = "0";
						} else {
							integer = integer.subSequence(0, integer.length() - 1).toString();
						}
						isdot = false;
					}
				} else {
					if (integer.length() == 1) {
						integer = "0";
					} else {
						integer = integer.subSequence(0, integer.length() - 1).toString();
					}
				}
			}
		} else {
			if (isdot) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				// At most two decimal digits are taken; with sb at length 2 neither branch runs,
				// and the unchanged amount is written again.
				if (sb.length() == 0) {
					sb.append(txt);
					decimal = sb.toString() + "0";
				} else if (sb.length() == 1) {
					sb.append(txt);
					decimal = sb.toString();
				}
			} else {
				// Typing an integer digit discards any decimal buffer.
				sb = null;
				// The integer is capped at six digits, so the largest amount is 999999.99. A
				// leading "0" is replaced: "0" then 5 gives "5", and 0 pressed on "0" stays "0".
				if (integer.length() < 6) {
					if (integer.equals("0")) {
						integer = txt;
					} else {
						integer = integer + txt;
					}
				}
			}
		}

		// The display is always integer, a dot, then two decimals, for example "305.70".
		total = integer + "." + decimal;
		result.setText(total);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 消费请求成功后返回本页时重置金额
		if (resetAmount) {
			resetAmount = false;
			integer = "0";
			decimal = "00";
			result.setText(ZERO);
			isdot = false;
			sb = null;
		}

		// For N38 the check dialog is enabled only while this screen is in the foreground; onPause
		// turns it off.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(true, this);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.btDelete) {
			sb = null;
			integer = "0";
			decimal = "00";
			isdot = false;
			// 长按清空，震动100ms
			vibe.vibrate(100);
			result.setText(ZERO);
		}
		// Returning false leaves the press unconsumed, so the delete click still follows on
		// release; on 0.00 that click only resets the state again.
		return false;
	}

	private void posStandBy() {
		MeTools.closeDialog();
		sending = false;
		MeTools.showToast(this, getString(R.string.pos_standby));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(false, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; a search screen that ends with RESULT_OK resumes the
		// consumption through the handler.
		if (resultCode == RESULT_OK) {
			UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

    /*
    * 距上次定位超过时间间隔时重新定位
    * */
    private void beginLoc() {
        // The time is saved before locating, so a fix that never arrives still counts toward the
        // 30-minute interval.
        if (needLocate()) {
            AppContext.setLastLocateTime(this);
            locate();
        }
    }

    /*
    * 定位函数
    * */
    private void locate() {
        try {
            if (AppContext.locClient != null) {
                // A new listener is registered on each call. It handles one fix, then unregisters
                // itself and stops the shared client.
                AppContext.locClient.registerLocationListener(new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // Locale.US keeps '.' as the decimal separator. Five places give data such
                        // as "T31.23000|121.47000".
                        String latitude = String.format(Locale.US, "%.5f", location.getLatitude());
                        String longitude = String.format(Locale.US, "%.5f", location.getLongitude());
                        String locateData = "T"+latitude+"|"+longitude;
                        MeA.i("## latitude,lontitude: " + locateData);
                        AppContext.setLocateData(ConsumeScreen.this, locateData);
                        // One fix is all this listener is for, so it lets go of the shared client.
                        AppContext.locClient.unRegisterLocationListener(this);
                        if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
                            MeA.i("## locClient.stop..");
                            AppContext.locClient.stop();
                        }
                    }
                });

                // Options are set before start: battery-saving mode and no address lookup.
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                option.setCoorType("gcj02");
                option.setScanSpan(1);
                option.setIsNeedAddress(false);
                AppContext.locClient.setLocOption(option);
                AppContext.locClient.start();
            }
        } catch (Exception e) {
            // Any SDK exception is logged and swallowed, so a location failure never affects the
            // payment flow.
            MeA.e("## locate SDK err", e);
        }
    }

    /*
    * 是否需要定位
    * */
    private boolean needLocate() {
        boolean needLoc = false;
        String lastTime = AppContext.getLastLocateTime();
        MeA.i("## loc lastTime:"+lastTime);

        // No saved time means no earlier fix, so locating starts at once.
        if ("".equals(lastTime)) {
            MeA.i("## no send time saved! locating..");
            needLoc = true;
        } else {
            try {
                // lastTime must parse with this pattern. A ParseException is logged and leaves
                // needLoc false, so no fix is taken.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date last = sdf.parse(lastTime);
                Date now = new Date();
                // Whole minutes, truncated: 10:00:00 to 10:31:10 is 1,870,000 ms, which divided by
                // 60,000 gives 31, so locating runs. A clock moved backwards gives a negative
                // value and skips the fix.
                long minutes = (now.getTime() - last.getTime()) / (1000 * 60);
                if (minutes >= 30) {
                    MeA.i("## minutes >= 30! locating..");
                    needLoc = true;
                } else {
                    MeA.i("## minutes < 30! ignore..");
                }
            } catch (ParseException e1) {
                MeA.e("calcute locate time err", e1);
            }
        }
        return needLoc;
    }


    /*
     * 弹框，回调事件
     * */
    private void showVipDialog(Activity context,final DialogCallBack callBack){
        // Nothing happens without a context or while the dialog is already showing. The dialog is
        // built with vipContent on the first call and reused afterwards, so its positive button
        // keeps the callback given on that first call; the button dismisses the dialog and then
        // calls the callback.
        if(context == null){
            return;
        }
        if (vipDialog != null && vipDialog.isShowing()) {
            // 防止重复弹窗
            return;
        }
        VipDialog.Builder builder = new VipDialog.Builder(context);
        builder.setPositiveButton(context.getResources().getString(R.string.vip_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callBack.onClickPositiveButton();
                    }
                });
        if (vipDialog == null) {
            vipDialog = builder.create(vipContent);
        }
        vipDialog.show();
    }
    /**
     * Callback that showVipDialog runs after its positive button dismisses the dialog.
     */
    public interface DialogCallBack {
        void onClickPositiveButton();
    }

}
