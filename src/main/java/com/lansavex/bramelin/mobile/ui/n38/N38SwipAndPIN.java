/*
 * Runs one card-swipe-and-PIN session on an N38 reader. It animates a swipe prompt, polls the
 * device state on a background thread, reads track 2 data and then the PIN block, reads and
 * increments the batch and tracking numbers stored on the terminal, and then opens a follow-up
 * screen chosen by the business type. Device callbacks never touch views directly; they post
 * messages to the handler, which switches animations, shows errors and moves on. Results are left
 * in static AppContext fields for later screens. The isReadingTrack and isReadingPIN flags start
 * each read at most once, and listenerIsAlive stops the polling loop.
 */
package com.lansavex.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;
import com.lansavex.bramelin.mobile.ui.UIPayerActivity;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * N38刷卡输入密码界面
 * 
 */
public class N38SwipAndPIN extends Activity implements View.OnClickListener {
	/**
	 * UI handler 刷卡成功
	 */
	private static final int SWIP_SUCCESS = 100;
	/**
	 * UI handler PIN输入完成
	 */
	private static final int PIN_SUCCESS = 200;
	/**
	 * UI handler 提示
	 */
	private static final int DEV_INTERACT_ERR = 2312;
	/**
	 * UI hander 改变提示界面
	 */
	private static final int CHG_PWD_ANIM = 54;
	/**
	 * UI hander 停止动画
	 */
	private static final int STOP_ALL_ANIM = 342;
	// 页面title
	private TextView pageTitle;
	/**
	 * Shown during both stages; its top margin changes when the PIN stage begins.
	 */
	private ImageView pos;
	/**
	 * Slides sideways on repeat while the user is asked to swipe, then is hidden once the swipe
	 * succeeds.
	 */
	private ImageView magneticCard;
	/**
	 * Hidden while swiping, then shown and animated while the PIN is entered.
	 */
	private ImageView hand;
	/**
	 * Holds the masked card number after a swipe, except for types 51 and 61, which reuse this row
	 * for other values.
	 */
	private TextView cardNumber;
	// 业务类型
	private int currentBusinessType;
	// 是否正在读取磁道数据
	private boolean isReadingTrack;
	// 是否正在读取PIN
	private boolean isReadingPIN;
	// 是否正在监听
	private volatile boolean listenerIsAlive;
	/**
	 * Filled only for business type 81 and passed on unchanged to UIPayerActivity.
	 */
	private UIMoneyBean extra;
	/**
	 * Created with the activity, so handleMessage runs on the UI thread; every view change asked
	 * for by a device callback thread arrives here as a message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SWIP_SUCCESS:
				// readTrack2 sends 555 when a debit card was captured and -555 on the
				// intent-flag-12345 path. Any value other than 555 goes to cancelOperate with an
				// empty hint, which resets the reader and finishes while the captured number stays
				// in AppContext.
				if (555 == msg.arg1){
					// 刷卡成功
					chgeEnterPIN();
				} else {
					cancelOperate("");
				}
				break;
			case PIN_SUCCESS:
				MeA.i("N38刷卡已经成功请指示！！！");
				// Type 81 skips reading the batch and tracking numbers: it sets kkpinbloctype,
				// opens UIPayerActivity with the bean, resets the reader and finishes.
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype="1";
					Intent intent = new Intent(N38SwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					MeTools.resetDevice(MeDevizeType.N38);
					N38SwipAndPIN.this.finish();
				} else {
					// PIN带出成功
					readBatchNoSysNo();
				}
				break;
			case DEV_INTERACT_ERR:
				// obj is null when a sender attaches no text, so the hint becomes an empty string
				// rather than a null cast.
				cancelOperate((String) (null == msg.obj ? "" : msg.obj));
				MeTools.closeDialog();
				break;
			case CHG_PWD_ANIM:
				changeToPWDAnim();
				break;
			case STOP_ALL_ANIM:
				// Also closes the progress dialog that readPinBlock opened.
				magneticCard.clearAnimation();
				hand.clearAnimation();
				MeTools.closeDialog();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me_ldswipcard_layout);
		// Must run before startSwip, because startSwip uses the magneticCard and hand views looked
		// up here.
		setupView();
		// 开始刷卡
		startSwip(Animation.INFINITE);
		// 开始监听设备
		startListenDev();
	}

	/**
	 * 初始化界面
	 */
	private void setupView() {
		// 隐藏IC卡指示
		findViewById(R.id.ic_card_img).setVisibility(View.GONE);
		pos = (ImageView) findViewById(R.id.pos_icon);
		pos.setImageResource(R.drawable.pos_icon);
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCard.setImageResource(R.drawable.card);
		hand = (ImageView) findViewById(R.id.hand);

		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));

		TextView smallTitle = (TextView) findViewById(R.id.small_label);
		smallTitle.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);

		cardNumber = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// When the caller gives no businessType, the screen behaves as type 21 and shows the
		// consume labels.
		currentBusinessType = getIntent().getIntExtra("businessType",
				21);
		// Only the label setup differs by type; a type not matched here, such as 92 outside its
		// shared branch, keeps the layout's default texts.
		if (currentBusinessType == 31) {
			smallTitle.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21 || 
				    currentBusinessType == 92) {
			smallTitle.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) {
			smallTitle.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value))
					.setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);
			// The caller's intent flags decide the layout. With 12345 the amount block is hidden
			// and no card number is shown; otherwise the stored credit card number and both
			// amounts are filled in.
			if (12345 == getIntent().getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout))
						.setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			}else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountValue.setVisibility(View.VISIBLE);
				ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
			}
		} else if (currentBusinessType == 61) {
			smallTitle.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);

			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.phonenumber);

			((TextView) findViewById(R.id.card_title1))
					.setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1))
					.setText(AppContext.rcgAmountForShow);

			TextView realAmountTitle = (TextView) findViewById(R.id.card_title);
			realAmountTitle.setVisibility(View.VISIBLE);
			realAmountTitle.setText(R.string.acturl_amount_title);

			TextView realAmount = (TextView) findViewById(R.id.card_number);
			realAmount.setVisibility(View.VISIBLE);
			realAmount.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 71) {
			smallTitle.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 81) {
			// The bean must be in the intent, because its amount and receiver card are read
			// straight away below.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			MeA.i(extra+"-----------");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");

			TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
			TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());

		}
	}

	/**
	 * 开始读卡动画
	 */
	private void startSwip(int count) {
		MeA.i("startSwip.....");
		magneticCard.setVisibility(View.VISIBLE);
		// Moves horizontally from -0.9 to +1.0 of the image's own width, with no vertical
		// movement, for 2000 ms per pass.
		TranslateAnimation swip = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF,
				1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f);
		swip.setDuration(2000);
		// onCreate passes Animation.INFINITE, so the pass restarts until clearAnimation is called
		// in changeToPWDAnim or in the STOP_ALL_ANIM handler.
		swip.setRepeatCount(count);
		swip.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(swip);
		hand.clearAnimation();
		hand.setVisibility(View.GONE);
	}

	/**
	 * 输入密码动画
	 */
	private void changeToPWDAnim() {
		// Called only through the CHG_PWD_ANIM message, so it runs on the UI thread after a
		// successful swipe.
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pos
				.getLayoutParams();
		params.setMargins(0, 10, 0, 0);
		hand.setVisibility(View.VISIBLE);
		// Moves the hand diagonally from its place by half its width and 0.4 of its height,
		// repeating every 2000 ms until cleared.
		TranslateAnimation pin = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.4f);
		pin.setDuration(2000);
		pin.setRepeatCount(Animation.INFINITE);
		pin.setRepeatMode(Animation.RESTART);
		hand.startAnimation(pin);
	}

	/**
	 * 开始监听设备
	 */
	private void startListenDev() {
		// When no POS is connected, only a toast appears and no listener starts, so the swipe
		// animation runs until the user backs out.
		if (AppContext.posExist) {
			new Thread() {
				@Override
				public void run() {
					try {
						startDevListener();
					} catch (Exception e) {
						// Any exception that escapes the polling loop ends the session, and ":N22"
						// becomes the toast text in cancelOperate.
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
								":N22");
					}
				}
			}.start();
		} else {
			MeTools.showToast(this, getString(R.string.connect_device_tips));
		}
	}

	/**
	 * 监听设备
	 */
	private void startDevListener() {
		// Volatile because the UI thread (cancelOperate, onDestroy) and device callback threads
		// write it, while this loop reads it.
		listenerIsAlive = true;
		// Static flag set for the whole session and cleared again in onDestroy.
		AppContext.offlineConsume = true;
		MeA.i("^^^wait swip card^^^");
		// Registers a fresh state listener every 100 ms until listenerIsAlive is false. The same
		// state can therefore be reported many times, which is why states 0 and 2 are guarded by
		// their reading flags.
		while (listenerIsAlive) {
			try {
				AppContext.deviceDao
						.queryDeviceStateListener(new EventListener.DeviceStateListener() {
							@Override
							public void isTimeout(boolean timeout) {
								if (timeout) {
									UIHelper.sendMsgToHandler(handler,
											DEV_INTERACT_ERR,
											getString(R.string.error_device_out));
								}
							}

							@Override
							public void getDeviceState(int state) {
								switch (state) {
								case 0:
									// 输入PIN
									if (!isReadingPIN) {
										isReadingPIN = true;
										if (12345 != getIntent().getFlags()) {
											// 输入pin密码
											readPinBlock();
										}
									}
									MeA.i("---input pin finish---");
									break;
								case 2:
									// 刷卡成功 读磁道数据
									if (!isReadingTrack) {
										MeA.i("^^^wait input pin^^^");
										isReadingTrack = true;
										readTrack2();
									}
									break;
								case 3:
									// 刷卡失败
									MeA.i("---swipe card fail---");
									// No guard here, so each state 3 report shows the failure
									// toast and resets the magnetic head again; the loop keeps
									// polling for a new swipe.
									swipeFailed();
									break;
								case 4:
									// 用户取消
									if (listenerIsAlive) {
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												getString(R.string.user_cancle));
										listenerIsAlive = false;
									}
									MeA.i("--#user cancel#--");
									break;
								case 5:
									// 电池电压不足
									if (listenerIsAlive) {
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												getString(R.string.device_low_power));
										listenerIsAlive = false;
									}
									break;
								case 6:
									// 设备未启动
									if (listenerIsAlive) {
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												getString(R.string.device_void));
										listenerIsAlive = false;
									}
									MeA.i("--#device void#--");
									break;
								case 7:
									// 主密钥丢失
									if (listenerIsAlive) {
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												getString(R.string.master_key_lost));
										listenerIsAlive = false;
									}
									break;
								}
							}
						});
				Thread.sleep(100);
			} catch (Exception e) {
				// Any device call failure stops polling and ends the session through
				// DEV_INTERACT_ERR with ":N23"; isReadingPIN is left as it was.
				isReadingTrack = false;
				listenerIsAlive = false;
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
						getString(R.string.error_call_dev, ":N23"));
			}
		}
	}

	/**
	 * 读取磁道信息2
	 */
	private void readTrack2() {
		AppContext.deviceDao.getTrack2(new EventListener.Track2Listener() {
			/** 读取磁道信息 */
			@Override
			public void getTrack2(String track2Data) {
				// The card number is the text before the first '=', and validity is the four
				// characters after it. For example, "6222000011112222=2512101" gives cardNo
				// "6222000011112222" and validity "2512". The data must contain '='.
				String cardNo = track2Data.substring(0,
						track2Data.indexOf("="));
				int track2_indexOf = track2Data.indexOf("=");
				// For type 31 the last four digits of the swiped card must match the last four of
				// AppContext.debitCardNoForShow. Both strings need at least four characters. A
				// mismatch cancels with the plz_swipe_err message, and nothing is stored.
				if (currentBusinessType == 31) {
					int len = cardNo.length();
					String cardNoLast4 = cardNo.substring(len - 4, len);
					int len2 = AppContext.debitCardNoForShow.length();
					String cardNo2Last4 = AppContext.debitCardNoForShow.substring(len2 - 4, len2);
					if(!cardNoLast4.equals(cardNo2Last4)) {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.plz_swipe_err));
					} else {
						// Only on a match are the track data and validity stored, and
						// debitCardNoForShow is overwritten with the masked form of the swiped
						// number.
						AppContext.track2Data = track2Data;
						AppContext.validity = track2Data.substring(track2_indexOf + 1,
								track2_indexOf + 5);
						AppContext.debitCardNoField2 = cardNo;
						AppContext.debitCardNoForShow = MeTools
								.hideCardNo(AppContext.debitCardNoField2);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS, 555);
					}
				} else {
					AppContext.track2Data = track2Data;
					AppContext.debitCardNoField2 = cardNo;
					AppContext.validity = track2Data.substring(track2_indexOf + 1,
							track2_indexOf + 5);
					// With flag 12345 the card is stored as the credit card number and -555 is
					// sent, so the handler cancels instead of moving to PIN entry.
					if (12345 == getIntent().getFlags()){
						AppContext.creditCardNoField48 = cardNo;
						AppContext.creditCardNoForShow = MeTools
								.hideCardNo(AppContext.creditCardNoField48);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS, -555);
						
					} else {
						AppContext.debitCardNoField2 = cardNo;
						AppContext.debitCardNoForShow = MeTools
								.hideCardNo(AppContext.debitCardNoField2);
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS, 555);
					}
				}
			}

			/** 超时回调 */
			@Override
			public void isTimeout(boolean timeOut) {
				if (timeOut) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_device_out));
				}
			}
		});

	}

	/**
	 * 读取PinBlock
	 */
	private void readPinBlock() {
		// The dialog stays up until a STOP_ALL_ANIM or DEV_INTERACT_ERR message closes it.
		MeTools.showDialog(this);
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.deviceDao.getPINBlock(new EventListener.PINListener() {
						@Override
						public void isTimeout(boolean isTimeOut) {
							if (isTimeOut) {
								UIHelper.sendMsgToHandler(handler,
										DEV_INTERACT_ERR,
										getString(R.string.error_device_out));
							}
						}

						/** 读取PIN */
						@Override
						public void getPin(String pinBlock) {
							AppContext.pinBlock = pinBlock;
							MeA.i("pinBlock received");
							// Stopping the poll loop here means no further device states are
							// handled once the PIN block has arrived.
							listenerIsAlive = false;
							UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":N24"));
				}
			}
		}.start();
	}

	/**
	 * 刷卡失败
	 */
	private void swipeFailed() {
		// The reset result is ignored; only a timeout of the reset call ends the session.
		MeTools.showToast(N38SwipAndPIN.this,
				getString(R.string.swipe_failure));
		AppContext.deviceDao
				.resetMagHeadListener(new EventListener.MagHeadListener() {
					/** 磁头是否已被复位 */
					@Override
					public void resetMagHeadResult(boolean isReset) {
					}

					@Override
					public void isTimeout(boolean isTimeOut) {
						if (isTimeOut) {
							UIHelper.sendMsgToHandler(handler,
									DEV_INTERACT_ERR,
									getString(R.string.error_device_out));
						}
					}
				});
	}

	/**
	 * 读取批次号和流水号
	 */
	private void readBatchNoSysNo() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The returned data needs at least 12 characters. For example, "000001000123"
					// gives batchNo "000001" and systemTrackingNumber "000123". A null result ends
					// the session with ":N25".
					AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {

						/** 返回读取结果 */
						@Override
						public void readData(int stateCode, String data) {
							if (null != data) {
								AppContext.batchNo = data.substring(0, 6);
								AppContext.systemTrackingNumber = data.substring(6, 12);
								updateSysNoToPOS();
							} else {
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":N25"));
							}
						}

						@Override
						public void isTimeout(boolean isTimeout) {
							if (isTimeout) {
								UIHelper.sendMsgToHandler(handler ,DEV_INTERACT_ERR, 
										getString(R.string.error_device_out));
							}
						}
						
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":N26"));
				}
			}
		}.start();
	}

	/**
	 * 写入流水号到pos机
	 */
	private void updateSysNoToPOS() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Adds one to the stored tracking number (for example "000123" becomes 124
					// before formatting). A non-numeric value makes parseInt throw, which ends the
					// session with ":N28".
					AppContext.systemTrackingNumber = MeTools
							.formatSystemTrackingNo((Integer
									.parseInt(AppContext.systemTrackingNumber) + 1));
					String newBathchNOAndId = AppContext.batchNo
							+ AppContext.systemTrackingNumber;
					// Writes the batch number followed by the new tracking number back to the
					// terminal, so the next session reads the incremented value.
					AppContext.deviceDao.writeDataToTerminal(0,
							newBathchNOAndId, new EventListener.WriteDataListener() {
								/** 返回写入结果 */
								@Override
								public void writeBytes(int writeCount) {
									// Any count other than -1 counts as success and leads to
									// nextBusiness; -1 ends the session with ":N27".
									if (-1 != writeCount) {
										MeA.i(" write system tracking number and batch number to pos successfully ! ");
										nextBusiness();
									} else {
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												getString(R.string.error_call_dev, ":N27"));
									}
								}

								@Override
								public void isTimeout(boolean isTimeout) {
									if (isTimeout) {
										UIHelper.sendMsgToHandler(handler,
												DEV_INTERACT_ERR,
												getString(R.string.error_device_out));
									}
								}
							});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":N28"));
				}
			}
		}.start();
	}

	/**
	 * 转入下一个业务页面
	 */
	private void nextBusiness() {
		// Runs on the write callback's thread. It resets the reader, then starts the trading
		// screen for the type. Types without a branch, such as 92, start nothing and just finish.
		MeTools.resetDevice(MeDevizeType.N38);
		listenerIsAlive = false;
		if (currentBusinessType == 21) {
			startActivity(new Intent(N38SwipAndPIN.this, N38Trading.class));
		} else if (currentBusinessType == 31) {
			startActivity(new Intent(N38SwipAndPIN.this, N38UndoTrading.class));
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(N38SwipAndPIN.this, N38BalanceQuery.class));
		} else if (currentBusinessType == 51) {
			startActivity(new Intent(N38SwipAndPIN.this, N38CCPBTrading.class));
		} else if (currentBusinessType == 61) {
			startActivity(new Intent(N38SwipAndPIN.this, N38MRTrading.class));
		} else if (currentBusinessType == 71) {
			startActivity(new Intent(N38SwipAndPIN.this, N38KcTrading.class));
		}
		// Stopping the animations goes through the handler because this method is not called on
		// the UI thread.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	/**
	 * 切换到输入密码页面
	 */
	private void chgeEnterPIN() {
		// Posted rather than called directly, so the animation switch runs as a separate message
		// after this handler call returns.
		UIHelper.sendMsgToHandler(handler, CHG_PWD_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));
		// For types 51 and 61, card_number1 already holds the credit card number or the recharge
		// amount set in setupView, so the debit card number goes into separate rows instead.
		if (currentBusinessType == 51) {
			TextView creditCardTitle = (TextView) findViewById(R.id.card_title);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.content_sub_title2);
			
			TextView creditNumber = (TextView) findViewById(R.id.card_number);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		} else if (currentBusinessType == 61) {
			TextView creditCardTitle = (TextView) findViewById(R.id.ext_data_title);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);

			TextView creditNumber = (TextView) findViewById(R.id.ext_data);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		} else {
			//卡号显示
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}

	/**
	 * 取消操作
	 */
	private void cancelOperate(String hint) {
		// Stops polling first, so pending device callbacks that check listenerIsAlive send no
		// further errors while the activity closes.
		listenerIsAlive = false;
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		// With flag 12345 there is no toast and no return screen; the reader is reset and the
		// activity simply finishes.
		if (12345 != getIntent().getFlags()){
			MeTools.showToast(this, hint);
		}
		boolean isReset = MeTools.resetDevice(MeDevizeType.N38);
		MeA.i("N38SwipAndPIN device reset:" + isReset);
		if (12345 != getIntent().getFlags()) {
			// Only types 31 and 21 open a return screen. For type 21 a VIP flag of "S" or "Y"
			// opens ConsumeScreenVip with the VIP content; every other type just finishes.
			if (currentBusinessType == 31) {
				startActivity(new Intent(N38SwipAndPIN.this, MeOrderScreen.class));
			} else if (currentBusinessType == 21) {
				if ("S".equals(AppContext.getVipFlag()) || "Y".equals(AppContext.getVipFlag())) {
					Intent intent = new Intent(N38SwipAndPIN.this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(N38SwipAndPIN.this, ConsumeScreen.class));
				}
			} else if (currentBusinessType == 41) {

			} else if (currentBusinessType == 51) {

			} else if (currentBusinessType == 61) {

			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			cancelOperate(getString(R.string.user_cancle));
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen; Back cancels the session
		// like the title-bar back button.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate(getString(R.string.user_cancle));
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onDestroy() {
		// Flags are cleared here, and offlineConsume is reset because it is a static field that
		// outlives this activity.
		handler = null;
		listenerIsAlive = false;
		isReadingTrack = false;
		isReadingPIN = false;
		AppContext.offlineConsume = false;
		super.onDestroy();
	}
	
}
