/*
 * Captures a customer's on-screen signature for a card transaction, compresses it to a JBIG image
 * and sends it with the transaction's identifiers as an ISO 8583 signature message. onCreate reads
 * the mode (signFlag) and the transaction data from the intent. In mode 0 the saved field 55 and
 * signature hex are resent at once; in the other modes the user draws over a watermark and then
 * confirms. Confirming runs takeScreenShot and then buildData on a background thread, and
 * buildData reports its outcome by posting SIGN_SUCCESS, SIGN_FAILED or NO_SIGNAGUTER to handler
 * on the main thread. The message MAC comes from the card reader: generateMacWithPos asks the
 * reader for it, then polls until MyQPOSServiceListener.onRequestCalculateMac stores the result in
 * oldMac.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.bramelin.mobile.client.business.BusinessSignPicImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.jni.JbigTools;
import com.bramelin.mobile.ui.UIRzInfoActivity;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ElecSignNew;
import com.bramelin.okhttp.responseBean.TradeItemBean;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPSign extends Activity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Message codes for handler. NO_SIGNAGUTER only shows a "please sign" toast. SIGN_FAILED and
	 * SIGN_SUCCESS close the flow and clear temporary data.
	 */
	private static final int NO_SIGNAGUTER = -2;
	private static final int SIGN_FAILED = -1;
	private static final int SIGN_SUCCESS = 1;
	private ElecSignNew elecSign = null;
	private byte[] signPic;
	private String srcmapPath;
	private String fileDir;
	/**
	 * Mode of this screen, taken from the intent with 2 as the default. Modes 0 and 1 load the
	 * order from toSignOrderInfo, and mode 0 resends stored data without a new drawing.
	 */
	private int signFlag = 2;
	private String field55ForSign;
	private String retrievalReferenceNumber;
	private String cardType;
	private int currentBusinessType;
	private String monochromeMapPath;
	private String jbgPath;
	private TradeItemBean toSignOrderInfo = null;

	/**
	 * Both MAC fields are volatile so that the value written in onRequestCalculateMac is visible
	 * to the thread polling in generateMacWithPos. mac holds the last value returned, and a new
	 * value counts as arrived only when oldMac differs from it.
	 */
	private volatile String mac = null;
	private volatile String oldMac = null;

	/**
	 * Only the JBIG output is deleted here; the two BMP files stay in the files directory. With
	 * needClearData the stored field 55 and signature hex for this reference number are also
	 * removed, so a later mode-0 resend can no longer find them.
	 */
	private void deleteTempFile(boolean needClearData) {
		File file = null;
		file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}


		if (needClearData) {
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	/**
	 * The listener is registered with the shared reader in onResume, so reader callbacks reach
	 * this screen while it is in the foreground.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign);
		setupViews();
	}

	/**
	 * All three image paths are in app-private storage and are reused by every capture, so a new
	 * capture overwrites the previous files.
	 */
	private void setupViews() {
		((TextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getCustomerName());

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

		fileDir = this.getApplicationContext().getFilesDir() + "/";

		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";
		TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

		// The gray placeholder buttons are shown until the first finger movement.
		// MyOnTouchListener then swaps in the working clear and confirm buttons, so the user
		// cannot confirm an empty canvas.
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);
		elecSign.setOnTouchListener(new MyOnTouchListener());

		Intent intent = getIntent();
		retrievalReferenceNumber = intent
				.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55ForSign = intent.getStringExtra("field55ForSign");
		cardType = intent.getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);
		signFlag = intent.getIntExtra("signFlag", 2);
		// For modes 0 and 1 the order object overrides the intent extras: the card number,
		// amounts, batch, trace number and reference number are copied into AppContext, where
		// buildData reads them. Field 55 is reloaded from storage under the same key that
		// buildData wrote it to in mode 2.
		if (signFlag == 0
				|| signFlag == 1) {
			toSignOrderInfo = (TradeItemBean) intent
					.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo
					.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo
					.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo
					.getAmount());
			retrievalReferenceNumber = toSignOrderInfo
					.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo
					.getTraceNo();
			field55ForSign = AppContext.commonReadData(this,
					"sign_f55_" + retrievalReferenceNumber);
		}
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);

		// Mode 0 needs no drawing and gets no watermark, so the stored message is rebuilt and sent
		// at once. The send runs on a worker thread because buildData blocks on the network.
		if (signFlag == 0) {
			Tools.showDialogUnCancelable(this);
			new Thread() {
				@Override
				public void run() {
					buildData();
				}
			}.start();
		} else {
			String uniqueSrc;
			if (signFlag == 0
					|| signFlag == 1) {
				// In mode 1 the source is the trade date with its dashes removed, followed by the
				// external id. For example, the date "2019-01-02" becomes "20190102" before the id
				// is appended.
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")
						+ toSignOrderInfo.getExternalId();

				AppLogger.error("toSignOrderInfo.getTradeDate()---"
						+ toSignOrderInfo.getTradeDate() + "---toSignOrderInfo.getOrderId()"
						+ toSignOrderInfo.getOrderId());

			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}

			// Watermark code: XOR of the first and second 4 bytes of the BCD-encoded source
			byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);

			// uniqueSrc must give at least 8 BCD bytes (16 digits), or System.arraycopy throws
			// IndexOutOfBoundsException here. Any bytes after the eighth are ignored. For example,
			// bytes 12 34 56 78 87 65 43 21 XOR to 95 51 15 59, and the watermark text is then
			// "95511559".
			byte[] header = new byte[4];
			byte[] footer = new byte[4];

			System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
			System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);

			String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile
					.getXorbyte(header, footer, 4));
			elecSign.setWaterMarkText(uniqueCode);
		}

	}

	/**
	 * The positive button leads to a new consume screen only when AppContext.undoCount is zero or
	 * less; otherwise the user stays here with a notice to check the pending signatures. A VIP
	 * flag of "S" or "Y" selects the VIP screen and passes the VIP content along.
	 */
	private void showResultDialog(String content) {
		Tools.closeDialog();
		elecSign.setEnabled(true);
		Tools.showToast(this, content);
		new SignDialog.Builder(this)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();
								if (AppContext.undoCount <= 0) {
									if (!("S").equals(AppContext.getVipFlag()) && !("Y").equals(AppContext.getVipFlag())) {
										startActivity(new Intent(QPSign.this,
												ConsumeScreen.class));
									}else{
										Intent vipIntent = new Intent(	QPSign.this,
												ConsumeScreenVip.class);
										vipIntent.putExtra("content",AppContext.getVipContent());
										startActivity(vipIntent);
									}
									finish();
								} else {
									Tools.showNotify(QPSign.this,
											getString(R.string.check_sign_tips));
								}
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();

								startActivity(new Intent(QPSign.this,
										UITradeManageActivity.class));

								finish();
							}
						}).create().show();
	}

	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_content, null);
		((TextView) view.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);
		new AlertDialog.Builder(QPSign.this)
				.setCustomTitle(view)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {

								// Business type 92 returns to UIRzInfoActivity with the card type
								// flag. Every other type returns to the trade list. Either way
								// this screen finishes without sending a signature.
								if (currentBusinessType == 92) {
									Intent intent = new Intent(QPSign.this,
											UIRzInfoActivity.class);
									intent.putExtra("ICFlag", cardType);
									startActivity(intent);
								} else {
									startActivity(new Intent(QPSign.this,
											UITradeManageActivity.class));
								}

								finish();
							}
						})
				.setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
			// Volume keys are consumed with no action, so they do not change the volume on this
			// screen.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			case KeyEvent.KEYCODE_BACK:
				if (signFlag == 0
						|| signFlag == 1) {
					startActivity(new Intent(this, UITradeManageActivity.class));
					finish();
				} else {
					showCancelDialog();
				}
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	/**
	 * Checks run in order and stop at the first failure: a signature exists, it passes the
	 * watermark check, and it has at least 6 strokes. Only then are the network and the reader's
	 * Bluetooth link checked. Five strokes, for example, stop at the stroke-limit toast.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			Tools.showToast(this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			Tools.showToast(this, getString(R.string.resign_tips));
		} else if (elecSign.getStrokeCount() < 6) {
			Tools.showToast(this, getString(R.string.stroke_limit));
		} else {
			if (Tools.isNetAvail(this)) {
				if (Tools.checkBtLink(DevizeType.Qpos)) {
					Tools.showDialogUnCancelable(this);
					new Thread() {
						public void run() {
							try {
								takeScreenShot();
							} catch (Exception e) {
								UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
										getString(R.string.sign_failed, "F6"));
							}
						}

					}.start();
				} else {
					Tools.showNotify(this, "请先初始化您的刷卡器");
				}
			} else {
				Tools.toastNoNetWork(this);
			}
		}
	}

	/**
	 * Pipeline: canvas bitmap, black-and-white, byte matrix, BMP file, monochrome BMP, JBIG file.
	 * If any step fails, the method posts NO_SIGNAGUTER without sending.
	 * Thrown exceptions go to the caller, which posts NO_SIGNAGUTER.
	 */
	public void takeScreenShot() throws Exception {
		// Each conversion reads the previous step's file or bitmap, so the order cannot change.
		// The JBIG step succeeds only when bmp2jbg returns 0.
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		byte[][] imgData = Compressor.img2Byte(bitmap);
		// The black-and-white bitmap is recycled as soon as its pixel matrix has been extracted;
		// it is not used after this point.
		bitmap.recycle();
		Compressor.writeBytesToBmp(imgData, srcmapPath);
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (null != inputBitmap) {
			BitmapConvertor convertor = new BitmapConvertor();
			if (convertor.convertBitmap(inputBitmap, monochromeMapPath)
					&& JbigTools.bmp2jbg(monochromeMapPath, jbgPath) == 0) {
				signPic = Tools.readFileSdcard(jbgPath);
				buildData();
				return;
			}
		}
		UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
	}

	/**
	 * buildData runs on a background thread, called from takeScreenShot or the mode-0 thread,
	 * because the send blocks. This activity is passed to the encoder and decoder as the
	 * InteractWithPos that supplies the MAC.
	 */
	private void buildData() {
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			extendPayBean.setTransType(TransType.SIGNATURE);
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

			// Mode 2 stores field 55 only for IC cards, then stores the new signature hex. Modes 1
			// and 2 both store the hex so that a later mode-0 resend can read it back under the
			// "sign_pic_" key.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					AppContext.commonSaveData(this, "sign_f55_"
							+ retrievalReferenceNumber, field55ForSign);
					unionPayBean.setICSystemRelated(field55ForSign);
				}
				String signData = ISO8583Utile.bytesToHexString(this.signPic);
				// The hex string has two characters per byte, so the 3000-character limit allows
				// at most 1500 bytes of JBIG data. For example, 1600 bytes give 3200 characters
				// and end as SIGN_FAILED before anything is sent.
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_"
						+ retrievalReferenceNumber, signData);
				unionPayBean.setSwitchingData(signData);

			} else if (signFlag == 1) {
				String signData = ISO8583Utile.bytesToHexString(this.signPic);
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_"
						+ retrievalReferenceNumber, signData);
				unionPayBean.setSwitchingData(signData);
			} else if (signFlag == 0) {
				field55ForSign = AppContext.commonReadData(this,
						"sign_f55_" + retrievalReferenceNumber);
				unionPayBean.setICSystemRelated(field55ForSign);
				String signData = AppContext.commonReadData(this,
						"sign_pic_" + retrievalReferenceNumber);
				unionPayBean.setSwitchingData(signData);
			}

			unionPayBean.setMsgTypeCode("22");

			extendPayBean.setUnionPayBean(unionPayBean);

			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();

			// Modes 0 and 1 pass a fixed "3000" to setData, while mode 2 passes the current
			// AppContext.timeTrace.
			if (signFlag == 0
					|| signFlag == 1) {
				requestSignPicBean.setData(sendData, "3000");
			} else {
				requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
			}

			BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
			ResponseSignPicBean responseSignPicBean = businessSignPicImpl
					.send(requestSignPicBean);
			// Two levels of result are checked. The outer response code covers the transport
			// reply, and only "00" leads to decoding the ISO 8583 message, whose own response code
			// must also be "00". Failures are prefixed E68 for the inner code and E69 for the
			// outer code, so the user sees which level failed.
			if ("00".equals(responseSignPicBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
						responseSignPicBean.msg8583, this);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#"
							+ resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#"
						+ responseSignPicBean.responseCode);
			}
		} catch (MacCheckException e) {
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					getString(R.string.error_net));
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
		}
	}

	/**
	 * handler runs on the main thread, so the background work touches the UI only through these
	 * messages. Every message closes the progress dialog and sets AppContext.updateOrders before
	 * it is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
				case SIGN_SUCCESS:
					// The pending-signature counter is decremented only when it is above zero, so
					// it never goes negative.
					if (AppContext.undoCount > 0) {
						--AppContext.undoCount;
					}
					if (currentBusinessType == 92) {
						AppContext.updateOrders = true;
						deleteTempFile(true);
						Intent intent = new Intent(QPSign.this,
								UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						startActivity(intent);
						finish();
					} else {
						AppContext.updateOrders = true;
						deleteTempFile(true);
						showResultDialog(getString(R.string.sign_success));
					}
					break;
				case SIGN_FAILED:
					// For business type 92, a failure clears the stored data just as a success
					// does. For other types, failure keeps field 55 and the signature hex so they
					// can be resent later in mode 0.
					if (currentBusinessType == 92) {
						AppContext.updateOrders = true;
						deleteTempFile(true);
						Intent intent = new Intent(QPSign.this,
								UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						startActivity(intent);
						finish();
					} else {
						deleteTempFile(false);
						String context = null;
						// A message with no obj still fills the format string, using an empty
						// string.
						if (msg.obj == null) {
							context = "";
						} else {
							context = (String) msg.obj;
						}
						showResultDialog(getString(R.string.sign_failed, context));
					}
					break;
				case NO_SIGNAGUTER:
					Tools.showToast(QPSign.this, getString(R.string.plz_sign));
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_header_left_btn:
				Tools.dataCount(this, AppContext.event_id, "sign_a19","返回");
				if (signFlag == 0
						|| signFlag == 1) {
					startActivity(new Intent(this, UITradeManageActivity.class));
					finish();
				} else {
					showCancelDialog();
				}
				break;
			case R.id.clear:
				Tools.dataCount(this, AppContext.event_id, "sign_a19","重新签名");
				elecSign.clearCanvas();
				findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
				findViewById(R.id.clear).setVisibility(View.GONE);
				findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
				findViewById(R.id.sign_sure).setVisibility(View.GONE);
				break;
			case R.id.sign_sure:
				Tools.dataCount(this, AppContext.event_id, "sign_a19","确认签名");
				btnClick();
				break;
			default:
				break;
		}
	}

	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_MOVE enables the buttons, so a single tap that never moves leaves them
			// gray. Returning false leaves the event unconsumed, so the canvas still receives it
			// and draws the stroke.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.clear_gray).setVisibility(View.GONE);
				findViewById(R.id.clear).setVisibility(View.VISIBLE);
				findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}
			return false;
		}
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// The hex MAC source is converted to bytes and run through QPOSUtil.ecb, and the result is
		// sent to the reader as hex.
		byte[] bs = Tools.hexString2ByteArray(macXORSource);
		byte[] ecb = QPOSUtil.ecb(bs);
		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(ecb), 5);
		// Poll until the reader reports a new MAC through onRequestCalculateMac
		int x = 0;
		// The loop waits 200 ms per pass for up to 101 passes, about 20 seconds. It leaves early
		// once oldMac is set and differs from the last returned mac. It then copies oldMac into
		// mac, so the next call waits for a different value. An interrupt skips the increment for
		// that pass, which extends the wait.
		while (x <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				x++;
			} catch (InterruptedException e) {
			}
		}
		if (x > 100) {
			throw new IllegalStateException("no MAC from device");
		}
		return mac;
	}

	@Override
	protected void onPause() {
		Tools.closeDialog();
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		System.gc();
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 200 with RESULT_OK runs the confirm checks again, as if the user had
		// pressed confirm.
		if (resultCode == RESULT_OK && requestCode == 200) {
			btnClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
		// The listener is registered again on each resume, so callbacks from the shared reader
		// object come back to this activity.
		AppContext.qpos.initListener(initlistener);
	}

	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onRequestSignatureResult(byte[] signature) {

		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestQposConnected() {

		}

		@Override
		public void onRequestNoQposDetected() {

		}

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

		}

		@Override
		public void onRequestTransactionLog(String transactionLog) {

		}

		@Override
		public void onRequestTime() {
			// The reader receives the phone's local time as 14 digits in yyyyMMddHHmmss form.
			SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar curCalendar = Calendar.getInstance();
			String terminalTime = s.format(curCalendar.getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestSetPin() {
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onRequestSetAmount() {
			// Leading zeros are stripped before the amount is sent to the reader. For example,
			// "000000001000" becomes "1000", while an amount of only zeros becomes an empty
			// string.
			String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");
			AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// The first application in the list is chosen without asking the user.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
		}

		@Override
		public void onRequestIsServerConnected() {
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestFinalConfirm() {
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {

		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
			byte[] temp2 = QPOSUtil.bcd2asc(temp1);
			QPOSUtil.byteArray2Hex(temp2);
			// Only the first 8 characters of the reported MAC are kept. Writing oldMac is what
			// ends the polling loop in generateMacWithPos.
			oldMac = calMac.substring(0, 8);
		}

		@Override
		public void onRequestBatchData(String tlv) {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {

		}

		@Override
		public void onError(QPOSService.Error error) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result,
									Hashtable<String, String> decodeData) {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onEmvICCExceptionData(String tlv) {

		}

		@Override
		public void onPinKey_TDES_Result(String encryptedPin) {

		}

		@Override
		public void onGetPosComm(int mode, String amount, String posId) {

		}

		@Override
		public void onGetInputAmountResult(boolean success, String amount) {

		}

		@Override
		public void onGetCardNoResult(String cardNo) {

		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean success) {

		}

		@Override
		public void onReadBusinessCardResult(boolean success, String content) {

		}

		@Override
		public void onConfirmAmountResult(boolean confirmed) {

		}

		@Override
		public void onReturnReversalData(String tlv) {

		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> batchApduResult) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean success) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean success, String ksn,
											 String atr, int atrLength) {

		}

		@Override
		public void onReturnApduResult(boolean success, String apdu, int apduLength) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean success) {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {

		}

		@Override
		public void onCbcMacResult(String result) {

		}

		@Override
		public void onSetParamsResult(boolean success, Hashtable<String, Object> data) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> result) {
		}

		@Override
		public void onReturnDownloadRsaPublicKey(
				HashMap<String, String> keyData) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean success, String result) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean success) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean success,
											Hashtable<String, String> result) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean success) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean success) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean success, String ksn,
											 String atr, int atrLength) {
		}

		@Override
		public void onReturnNFCApduResult(boolean success, String apdu, int apduLength) {

		}

	}

}
