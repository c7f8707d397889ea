/*
 * Collects a payment amount on an on-screen keypad and, once the amount and the bound card reader
 * are ready, opens the reader-specific swipe-and-PIN screen. Key presses feed keyboardAction,
 * which keeps the integer and decimal parts in fields and shows them as integer.decimal. The OK
 * key runs startConsume. It checks network, amount, binding and initialisation, then either asks
 * the N38 reader to swipe on a worker thread or checks the Bluetooth link and opens a search
 * screen when it is down. Each success path posts REQ_SUCCESS to the handler, which opens the
 * swipe screen and may refresh the stored location, while the sending flag blocks a second OK
 * during a request.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.app.Service;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RzScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Display text for an empty amount. startConsume treats exactly this text as no amount
	 * entered, and both reset paths write it back.
	 */
	private static final String ZERO = "0.00";
	private Vibrator vibe;
	private TextView result;
	private Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9, btDelete, dotBtn, okBtn;
	/**
	 * True while digits go to the decimal part. The dot key sets it, and the delete and reset
	 * paths clear it.
	 */
	private boolean isdot = false;

	/**
	 * Set by processSucc so that the next onResume clears the keypad. Nothing in this class sets
	 * it back to false.
	 */
	private boolean resetAmount = false;
	/**
	 * Guards against a second OK while a request is pending. startConsume sets it first and clears
	 * it on each rejecting branch. Otherwise the handler, the device timeouts and a non-zero swipe
	 * result clear it.
	 */
	private boolean sending = false;

	/**
	 * Message codes posted through UIHelper.sendMsgToHandler; a failure message may carry its text
	 * in obj.
	 */
	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;

	/**
	 * Created during activity construction, so it runs on the main thread; swipe callbacks from
	 * the device thread reach the UI only through here. Any message ends the pending request.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case REQ_SUCCESS:
				processSucc();
				// Runs after every success, but needLocate limits actual locating to once per 30
				// minutes.
				beginLoc();
				break;
			case REQ_FIALED:
				// A null obj shows an empty toast instead of failing the cast.
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				MeTools.showToast(RzScreen.this, errMsg);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_consume_layout);
		setupViews();

	}

	/**
	 * Chooses the swipe-and-PIN screen by the current reader type and passes businessType 92 to
	 * each. A type outside these branches opens nothing but still sets resetAmount.
	 */
	private void processSucc() {
		resetAmount = true;

		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			Intent i = new Intent(RzScreen.this, N38SwipAndPIN.class);
			i.putExtra("businessType", 92);
			startActivity(i);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			Intent intent = new Intent(RzScreen.this, LDSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
			Intent intent = new Intent(RzScreen.this, STSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			Intent intent = new Intent(RzScreen.this, NLSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			Intent intent = new Intent(RzScreen.this, BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			Intent intent = new Intent(RzScreen.this, TYSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			Intent intent = new Intent(RzScreen.this, MFSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			Intent intent = new Intent(RzScreen.this, QPSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			Intent intent = new Intent(RzScreen.this, ICSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			Intent intent = new Intent(RzScreen.this, DLSwipAndPIN.class);
			intent.putExtra("businessType", 92);
			startActivity(intent);
		}

	}

	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_title_rzconsume);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		vibe = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		result = (TextView) findViewById(R.id.result);
		// With input type none and a hidden cursor, only the on-screen keys change the amount.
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
		// A long press on delete clears the whole amount through onLongClick.
		btDelete.setOnLongClickListener(this);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every click vibrates for 50 ms, including OK and back.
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
			// The dot only switches mode and does not redraw. Dropping sb makes the next digit
			// restart the decimal part, e.g. 12.34, then dot, then 5 gives 12.50.
			isdot = true;
			sb = null;
			break;
		case R.id.bt0:
			keyboardAction("0");
			break;
		case R.id.btDelete:
			// Delete is sent as the key "-1", which keyboardAction handles apart from digits.
			keyboardAction("-1");
			break;
		case R.id.ok:
			startConsume();
			break;
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	/**
	 * Checks run in order: network, sending guard, zero amount, binding, initialisation. Each
	 * rejection shows a toast and clears sending so that OK works again.
	 */
	private void startConsume() {
		if (!MeTools.isNetAvail(this)) {
			sending = false;
			MeTools.toastNoNetWork(this);
		} else {
			if (!sending) {
				sending = true;
				// Compares the shown text, so any non-zero amount such as 0.01 passes.
				if (result.getText().toString().equals(ZERO)) {
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					result.startAnimation(shake);
					MeTools.showToast(RzScreen.this, getString(R.string.consume_amount_hint));
					sending = false;
				} else if (!AppContext.isDeviceIsBind()) {
					MeTools.showToast(RzScreen.this, getString(R.string.bind_one_device_tip));
					sending = false;
				} else if (!AppContext.isInitSuccess()) {
					MeTools.showToast(RzScreen.this, getString(R.string.init_device_tips));
					sending = false;
				} else {
					if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
						// N38 needs no Bluetooth search here. It only requires posExist, then goes
						// straight to the card request on a worker thread.
						if (!AppContext.posExist) {
							MeTools.showToast(RzScreen.this, getString(R.string.connect_device_tips));
							sending = false;
						} else {
							// Both amount fields are written before the request; reqSwipCard sends
							// amountForShow to the reader.
							AppContext.amountForShow = result.getText().toString();
							AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
							startReqSwipe();
						}
					} else {
						AppContext.amountForShow = result.getText().toString();
						AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
						// M35 and LD18 both test the link as M35. When the link is down, the
						// search screen opens with request code 200 and sending is cleared;
						// onActivityResult resumes the flow on RESULT_OK.
						if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
							if (!MeTools.checkBtLink(MeDevizeType.M35)) {
								Intent intent = new Intent(RzScreen.this, BtSearchLandi.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
							if (!MeTools.checkBtLink(MeDevizeType.C821)) {
								Intent intent = new Intent(RzScreen.this, BtSearchDralero.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
							if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
								Intent intent = new Intent(RzScreen.this, BtSearchNewLand.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
							// M188 reads a stored connection flag instead of calling checkBtLink.
							if (!AppContext.btBbposConnectState) {
								Intent intent = new Intent(RzScreen.this, BtSearchBTbbpos.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
							if (!MeTools.checkBtLink(MeDevizeType.TY)) {
								Intent intent = new Intent(RzScreen.this, BtSearchTy.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
							if (!MeTools.checkBtLink(MeDevizeType.MF)) {
								Intent intent = new Intent(RzScreen.this, BtSearchMF.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
							if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
								Intent intent = new Intent(RzScreen.this, QPBtSearchQpos.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
							if (!MeTools.checkBtLink(MeDevizeType.IC)) {
								Intent intent = new Intent(RzScreen.this, BtSearchIC.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
							} else {
								UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
							}
						} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
							if (!MeTools.checkBtLink(MeDevizeType.DL)) {
								Intent intent = new Intent(RzScreen.this, BtSearchDL.class);
								intent.putExtra("REQUEST_CODE", 200);
								startActivityForResult(intent, 200);
								sending = false;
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
	 * Runs configDevice off the main thread; results come back through the handler or the sending
	 * flag.
	 */
	public void startReqSwipe() {
		new Thread() {
			public void run() {
				configDevice();
			}
		}.start();
	}

	/**
	 * Writes the reader configuration once, records that in AppContext, then requests the swipe. A
	 * reader already configured goes straight to the swipe.
	 */
	private void configDevice() {
		MeA.i("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
		if (!AppContext.isDeviceIsConfiged()) {
			// Either timeout clears sending, so OK can be pressed again even though no handler
			// message arrives.
			AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {
				@Override
				public void setOperationTimeout(boolean result) {
				}

				@Override
				public void isTimeout(boolean flag) {
					sending = false;
				}
			});
			AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new EventListener.PosWriteConfigs() {
				@Override
				public void writeConfigs(int result) {
					// Recorded before the swipe request, so later consumes skip the config write.
					AppContext.setDeviceIsConfiged(RzScreen.this, true);
					reqSwipCard();
				}

				@Override
				public void isTimeout(boolean flag) {
					sending = false;
				}
			});
		} else {
			reqSwipCard();
		}
	}

	private void reqSwipCard() {
		// A swipe result of -2 shows the not-active message and 0 continues the flow. Other codes
		// send nothing and clear sending.
		AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123", 2, 3, new EventListener.SwiperCardListener() {
			@Override
			public void swipeCard(int result) {
				switch (result) {
				case -2:
					UIHelper.sendMsgToHandler(handler, REQ_FIALED, getString(R.string.device_not_active));
					break;
				case 0:
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
					break;
				default:
					sending = false;
					break;
				}
			}

			@Override
			public void isTimeout(boolean flag) {
				// Only a true flag counts as a timeout. It ends the request and shows the standby
				// toast.
				if (flag) {
					sending = false;
					posStandBy();
				}
			}
		});
	}

	/**
	 * Builds the amount from fields: integer holds up to six digits with no leading zero, decimal
	 * is always two characters, and sb holds the decimal digits typed so far. E.g. 5, 3, dot, 7, 2
	 * gives integer 53 and decimal 72, shown as 53.72. A third decimal digit is ignored.
	 */
	private void keyboardAction(String key) {
		if (key.equals("-1")) {
			// Delete on 0.00 resets every field, which also ends a dot mode that has no digits
			// shown yet.
			if (result.getText().toString().equals(ZERO)) {
				isdot = false;
				integer = "0";
				decimal = "00";
				sb = null;
			} else {
				if (isdot) {
					// With decimal mode on but no decimal digit typed, delete removes the last
					// integer digit instead and leaves decimal mode.
					if (sb != null && sb.length() > 0) {
						// Removing the second decimal digit pads with 0, so 53.72 becomes 53.70.
						if (sb.length() == 2) {
							sb.deleteCharAt(1);
							decimal = sb.substring(0, 1) + "0";
						} else if (sb.length() == 1) {
							// Removing the only decimal digit leaves dot mode, so the next delete
							// trims the integer: 53.70 becomes 53.00, then 5.00.
							sb.deleteCharAt(0);
							decimal = "00";
							isdot = false;
						}
					} else {
						// A one-digit integer becomes 0 rather than empty, keeping the display as
						// 0.xx.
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
				if (sb.length() == 0) {
					sb.append(key);
					decimal = sb.toString() + "0";
				} else if (sb.length() == 1) {
					sb.append(key);
					decimal = sb.toString();
				}
			} else {
				// A digit typed outside dot mode drops sb, so a later dot starts fresh decimals.
				sb = null;
				// Digits past the sixth are ignored, capping the amount at 999999.99. A first
				// digit replaces the placeholder 0, so typing 0 on 0 stays 0.
				if (integer.length() < 6) {
					if (integer.equals("0"))
						integer = key;
					else
						integer = integer + key;
				}
			}
		}
		total = integer + "." + decimal;
		result.setText(total);
	}

	/**
	 * Keypad state read and rewritten by keyboardAction, onResume and onLongClick. sb may be null,
	 * which keyboardAction treats as no decimal digits typed.
	 */
	private String integer = "0";
	private String decimal = "00";
	private StringBuffer sb = new StringBuffer();
	private String total;

	@Override
	protected void onResume() {
		super.onResume();
		// Once a consume has succeeded, every later resume clears the amount, because resetAmount
		// stays true.
		if (resetAmount) {
			integer = "0";
			decimal = "00";
			result.setText(ZERO);
			isdot = false;
			sb = null;
		}
		// N38 enables the check dialog while this screen is in front; onPause disables it again.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(true, RzScreen.this);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.btDelete) {
			sb = null;
			integer = "0";
			decimal = "00";
			isdot = false;
			vibe.vibrate(100);
			result.setText(ZERO);
		}
		// Returning false leaves the long press unconsumed, so a following delete click finds 0.00
		// and only resets the same fields.
		return false;
	}

	/**
	 * Called from the swipe timeout. It closes the dialog shown through MeTools and clears
	 * sending.
	 */
	private void posStandBy() {
		MeTools.closeDialog();
		sending = false;
		MeTools.showToast(RzScreen.this, RzScreen.this.getString(R.string.pos_standby));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(false, RzScreen.this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any screen returning RESULT_OK, whatever its request code, continues into processSucc. A
		// cancelled search leaves the amount in place for another OK.
		if (resultCode == Activity.RESULT_OK) {
			UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * Saves the locate time before the fix arrives, so the 30-minute window counts from the
	 * request, not from the result.
	 */
	private void beginLoc() {
		if (needLocate()) {
			AppContext.setLastLocateTime(this);
			locate();
		}
	}

	private void locate() {
		try {
			if (AppContext.locClient != null) {
				// The listener is one-shot: it saves the first fix, unregisters itself and stops
				// the client.
				AppContext.locClient.registerLocationListener(new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						// Locale.US fixes the decimal point to a dot on any device locale, giving
						// stored text like T31.23000|121.47000.
						String latitude = String.format(Locale.US, "%.5f", location.getLatitude());
						String longitude = String.format(Locale.US, "%.5f", location.getLongitude());
						String locateData = "T" + latitude + "|" + longitude;
						MeA.i("## latitude,lontitude: " + locateData);
						AppContext.setLocateData(RzScreen.this, locateData);
						if (AppContext.locClient != null) {
							AppContext.locClient.unRegisterLocationListener(this);
						}
						if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
							MeA.i("## locClient.stop..");
							AppContext.locClient.stop();
						}

					}
				});
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
				option.setCoorType("gcj02");
				option.setScanSpan(1);
				option.setIsNeedAddress(false);
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		} catch (Exception e) {
			// SDK errors are only logged; the consume flow has already moved on.
			MeA.e("## locate SDK err", e);
		}
	}

	/**
	 * Elapsed minutes are truncated. A saved time of 10:00:00 with now at 10:29:59 gives 29, so no
	 * locate; 10:30:00 gives 30 and locates. An empty saved time locates, and an unparsable one
	 * does not.
	 */
	private boolean needLocate() {
		boolean needed;
		String lastTime = AppContext.getLastLocateTime();
		MeA.i("## loc lastTime:" + lastTime);
		if ("".equals(lastTime)) {
			MeA.i("## no send time saved! locating..");
			needed = true;
		} else {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date last = sdf.parse(lastTime);
				Date now = new Date();
				final long minutesPerMSec = 1000L * 60L;
				long minutes = (now.getTime() - last.getTime()) / minutesPerMSec;
				if (minutes >= 30) {
					MeA.i("## minutes >= 30! locating..");
					needed = true;
				} else {
					MeA.i("## minutes < 30! ignore..");
					needed = false;
				}
			} catch (ParseException e) {
				MeA.e("calcute locate time err", e);
				needed = false;
			}
		}
		return needed;
	}
}
