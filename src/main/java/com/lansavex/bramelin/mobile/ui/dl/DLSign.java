/*
 * Collects a handwritten signature, turns it into a JBIG image and sends it with the transaction's
 * card data as an ISO 8583 signature message, then routes the user by the outcome. Touching the
 * canvas enables the buttons. Confirming validates the drawing and starts a worker thread that
 * runs takeScreenShot and then buildData. While encoding, the encoder calls back into
 * generateMacWithPos, which polls the card reader for a MAC. Results reach the main thread through
 * the handler. signFlag picks the data source: 2 for a fresh signature, 1 for a signature on an
 * existing order, 0 to resend data saved earlier under keys built from the retrieval reference
 * number.
 */
package com.lansavex.bramelin.mobile.ui.dl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.LefuLogger;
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
import com.bramelin.mobile.ui.UIKcSuccessOrFail;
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

/**
 * Implements InteractWithPos so that PosMessageEncoder.encoding and PosMessageDecoder.decoding,
 * which both receive this activity, can reach generateMacWithPos.
 */
public class DLSign extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes for the handler. SIGN_SUCCESS and SIGN_FAILED are sent by the worker thread;
	 * NO_SIGNAGUTER only shows a "please sign" toast.
	 */
	private static final int NO_SIGNAGUTER = -2;
	private static final int SIGN_FAILED = -1;
	private static final int SIGN_SUCCESS = 1;

	private ElecSignNew elecSign = null;
	private String fileDir;
	private String srcmapPath;// bmp源文件
	private String jbgPath;// jbg文件
	private String monochromeMapPath;// 单色图文件
	private byte[] signPic;
	private TradeItemBean toSignOrderInfo = null;
	private String mac = null;
	/**
	 * Volatile because the reader's callbacks write these while the sending thread polls them in
	 * generateMacWithPos.
	 */
	private volatile String oldMac = null;
	private volatile String macErrMsg = null;
	/**
	 * Read from the intent and defaults to 2. Values 0 and 1 require a toSignOrderInfo extra, and
	 * 0 skips drawing entirely.
	 */
	private int signFlag = 2;
	private String field55ForSign;
	private String retrievalReferenceNumber;
	/**
	 * The activity is constructed on the main thread, so this Handler is bound to the main looper.
	 * Worker-thread results are therefore handled where views and dialogs can be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			// Set for every message, including the no-signature toast, so order lists are
			// refreshed later.
			AppContext.updateOrders = true;
			switch (msg.what) {
			case SIGN_SUCCESS:
				// Guarded so the pending-signature counter never drops below zero.
				if (AppContext.undoCount > 0) {
					AppContext.undoCount--;
				}
				// When currentBusinessType is 92, both success and failure clear the saved data
				// and go to UIRzInfoActivity with the card flag instead of showing a result.
				if (currentBusinessType == 92) {
					deleteTempFile(true);
					Intent intent = new Intent(DLSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					finish();
				} else {
					deleteTempFile(true);
					if ("kc".equals(activityFlag)) {
						Intent intent = new Intent(DLSign.this, UIKcSuccessOrFail.class);
						intent.putExtra("state", "succ");
						startActivity(intent);
						finish();
					} else {
						showResultDialog(getString(R.string.sign_success));
					}
				}

				break;

			case SIGN_FAILED:
				if (currentBusinessType == 92) {
					deleteTempFile(true);
					Intent intent = new Intent(DLSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					finish();
				} else {
					// On an ordinary failure only the JBIG file is removed. The saved field 55 and
					// picture are kept so a signFlag 0 resend can read them back.
					deleteTempFile(false);
					String errMsg;
					if (msg.obj == null) {
						errMsg = "";
					} else {
						errMsg = (String) msg.obj;
					}
					if ("kc".equals(activityFlag)) {
						Intent intent = new Intent(DLSign.this, UIKcSuccessOrFail.class);
						intent.putExtra("state", "fail");
						startActivity(intent);
						finish();
					} else {
						showResultDialog(getString(R.string.sign_failed, errMsg));
					}
				}
				break;

			case NO_SIGNAGUTER:
				Tools.showToast(DLSign.this, getString(R.string.plz_sign));
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Deletes only the JBIG file; the two BMP files are left in place to be overwritten on the
	 * next attempt. Passing true also removes both saved entries for this reference number.
	 */
	private void deleteTempFile(boolean needClearData) {
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (needClearData) {
			AppContext.commonDelData(DLSign.this, "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(DLSign.this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	private String activityFlag;
	private String cardType;
	private int currentBusinessType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign);
		setupViews();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

		// All intermediate images go under the app's private files directory with fixed names, so
		// each attempt overwrites the previous one.
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

		// Starts with the disabled-looking placeholder buttons shown. MyOnTouchListener swaps in
		// the real ones on the first drag.
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);
		elecSign.setOnTouchListener(new MyOnTouchListener());

		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55ForSign = intent.getStringExtra("field55ForSign");
		signFlag = intent.getIntExtra("signFlag", 2);
		activityFlag = intent.getStringExtra("activity_flag");
		cardType = intent.getStringExtra("ICFlag");
		currentBusinessType = intent.getIntExtra("currentBusinessType", 21);

		// An empty or missing extra falls back to the globally stored field 55.
		if (TextUtils.isEmpty(field55ForSign)) {
			field55ForSign = AppContext.field55;
		}

		// For signFlag 0 or 1 the order extra must be present, since it is dereferenced at once.
		// Its values overwrite the global card, amount, batch and trace fields that buildData
		// reads.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
		}
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);

		// A resend needs no drawing, so buildData runs straight away on a worker thread behind a
		// non-cancelable progress dialog.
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
			// Inside this branch signFlag is not 0, so the order is used only when signFlag is 1.
			if (signFlag == 0 || signFlag == 1) { 
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "") + toSignOrderInfo.getExternalId();
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}
			// Packs the digits two per byte and XORs the first 4 bytes with the next 4. For
			// example, "1234567890123456" gives 12 34 56 78 and 90 12 34 56, which yields 82 26 62
			// 2E as the watermark. The source must give at least 8 bytes, or arraycopy throws.
			byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
			byte[] header = new byte[4];
			byte[] footer = new byte[4];
			System.arraycopy(uniqueSrcBCD, 0, header,0, 4);
			System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
			String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(header, footer, 4));
			elecSign.setWaterMarkText(uniqueCode);
		}
	}

	/**
	 * Re-enables the canvas and offers two ways on. "Next" goes to a consume screen only when no
	 * signatures remain pending; otherwise it shows a reminder and stays. The other button opens
	 * the trade list.
	 */
	private void showResultDialog(String message) {
		Tools.closeDialog();
		elecSign.setEnabled(true);
		Tools.showToast(this, message);
		new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (AppContext.undoCount <= 0) {
					// The VIP consume screen is chosen when the VIP flag is exactly "S" or "Y".
					if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
						Intent intent = new Intent(DLSign.this, ConsumeScreenVip.class);
						intent.putExtra("content", AppContext.getVipContent());
						startActivity(intent);
					} else {
						startActivity(new Intent(DLSign.this, ConsumeScreen.class));
					}
					finish();
				} else {
					Tools.showNotify(DLSign.this, getString(R.string.check_sign_tips));
				}
			}
		}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(DLSign.this, UITradeManageActivity.class));
				finish();
			}
		}).create().show();
	}

	/**
	 * Confirms leaving without signing. Leaving goes to UIRzInfoActivity for business type 92,
	 * otherwise to the trade list; "resume" only closes the dialog.
	 */
	private void showCancelDialog() {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View tipsContent = mInflater.inflate(R.layout.dialog_content, null);
		TextView tips = (TextView) tipsContent.findViewById(R.id.dialog_content_tv);
		tips.setText(R.string.reversale_tips);
		new AlertDialog.Builder(DLSign.this).setCustomTitle(tipsContent).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (currentBusinessType == 92) {
					Intent intent = new Intent(DLSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
				} else {
					startActivity(new Intent(DLSign.this, UITradeManageActivity.class));
				}
				finish();
			}
		}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		}).create().show();
	}

	/**
	 * The checks run in order: signed at all, passes the canvas watermark check, then at least 6
	 * strokes. Only then are network and reader link checked, and the background send is started.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			Tools.showToast(DLSign.this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			Tools.showToast(DLSign.this, getString(R.string.resign_tips));
		} else if (elecSign.getStrokeCount() < 6) {
			Tools.showToast(DLSign.this, getString(R.string.stroke_limit));
		} else {
			// 检查网络
			if (Tools.isNetAvail(DLSign.this)) {
				if (Tools.checkBtLink(DevizeType.DL)) {
					Tools.showDialogUnCancelable(DLSign.this);
					new Thread() {

						@Override
						public void run() {
							try {
								takeScreenShot();
							} catch (Exception e) {
								LefuLogger.error("sign err:", e);
								// Any exception while converting the drawing or sending is
								// reported through the handler's SIGN_FAILED case.
								UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F6");
							}
						}

					}.start();
				} else {
					Tools.showNotify(DLSign.this, "请先初始化您的刷卡器");
				}
			} else {
				Tools.toastNoNetWork(DLSign.this);
			}
		}
	}

	private class MyOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only a drag (ACTION_MOVE) enables the buttons, so a single tap with no movement
			// leaves them disabled.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.clear_gray).setVisibility(View.GONE);
				findViewById(R.id.clear).setVisibility(View.VISIBLE);
				findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}
			// Returning false leaves the event unconsumed, so ElecSignNew still receives the touch
			// and draws the stroke.
			return false;
		}
	}

	/**
	 * Conversion chain: view bitmap, black and white, byte matrix, BMP file, monochrome BMP, JBIG.
	 * buildData runs only if every step succeeds and bmp2jbg returns 0. Otherwise an exception is
	 * thrown to the caller.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);// 将图片转换黑白图片
		byte[][] imgData = Compressor.img2Byte(bitmap);
		// The pixel matrix already holds the image, so the black-and-white bitmap is released
		// before writing the BMP.
		bitmap.recycle();
		Compressor.writeBytesToBmp(imgData, srcmapPath);
		Bitmap inputBitmap = null;
		// Decodes the BMP just written. A null result means the write or decode failed and falls
		// through to the exception below.
		inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (inputBitmap != null) {

			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (status == 0) {
					signPic = Tools.readFileSdcard(jbgPath);
					buildData();
					return;
				}
			}
		}
		throw new Exception("sign image conversion failed");
	}

	private void buildData() {
		try {
			// Cleared first so an error code from a previous attempt cannot be reported for this
			// one.
			macErrMsg = null;
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			extendPayBean.setTransType(TransType.SIGNATURE);
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			// Fresh signature: for IC cards, field 55 is saved and sent, and the image hex is
			// saved and sent. Signature on an existing order: only the image. Resend: both values
			// are read back from storage instead of from signPic, which is never filled on that
			// path.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					AppContext.commonSaveData(DLSign.this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
					unionPayBean.setICSystemRelated(field55ForSign);
				}

				String signData = ISO8583Utile.bytesToHexString(signPic);
				// The hex string has two characters per byte, so anything over 3000 characters (an
				// image over 1500 bytes) is rejected before any MAC is requested or anything is
				// sent.
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				// Saved under the reference number before sending, so a failed send can be retried
				// later with signFlag 0.
				AppContext.commonSaveData(DLSign.this, "sign_pic_" + retrievalReferenceNumber, signData);
				unionPayBean.setSwitchingData(signData);

			} else if (signFlag == 1) {
				String signData = ISO8583Utile.bytesToHexString(signPic);
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(DLSign.this, "sign_pic_" + retrievalReferenceNumber, signData);
				unionPayBean.setSwitchingData(signData);

			} else if (signFlag == 0) {
				// Whatever was saved under this reference number is sent as is. If nothing was
				// saved, the read result is passed on unchecked.
				field55ForSign = AppContext.commonReadData(DLSign.this, "sign_f55_" + retrievalReferenceNumber);
				unionPayBean.setICSystemRelated(field55ForSign);
				String signData = AppContext.commonReadData(DLSign.this, "sign_pic_" + retrievalReferenceNumber);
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
			
			// Orders being signed or resent use the fixed value "3000" here; a fresh signature
			// uses the global timeTrace instead.
			if (signFlag == 0 || signFlag == 1) {
				requestSignPicBean.setData(sendData, "3000" );
			} else {
				requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
			}
			BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
			ResponseSignPicBean responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			// Two levels of result: the server's own responseCode must be "00" before the embedded
			// 8583 reply is decoded, and that reply's response code must also be "00" for success.
			if ("00".equals(responseSignPicBean.responseCode)) {
				LefuLogger.info("++++++++++++++++++ MFSign  ------->   PosMessageDecoder.decoding ");
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + resUnionPayBean.getResponseCode());
				}
			} else if ("02".equals(responseSignPicBean.responseCode)
					|| "01".equals(responseSignPicBean.responseCode)) {
				// Server codes "01" and "02" both map to the phone-side MAC error text; any other
				// code is shown as E69 followed by the code.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseSignPicBean.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 reports the phone-side MAC error; any other type reports the 8583 MAC
			// error text.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			LefuLogger.error("fatal err:", e);
			// If the reader's error callback ran, its E66 code is shown. Otherwise the generic E70
			// is used, for example when the MAC wait timed out.
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, macErrMsg != null ? macErrMsg : "E70");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back mirrors the header back button: the order-based modes return to the trade list,
			// while a fresh signature asks for confirmation first.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(DLSign.this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			Tools.dataCount(this, AppContext.event_id, "sign_p27", "返回");

			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(DLSign.this, UITradeManageActivity.class));
				DLSign.this.finish();
			} else {
				showCancelDialog();
			}
			break;
		case R.id.clear:
			Tools.dataCount(this, AppContext.event_id, "sign_p27", "重新签名");

			elecSign.clearCanvas();
			elecSign.clearCanvas();
			// Clearing returns the buttons to the disabled look until the next drag.
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			break;
		case R.id.sign_sure:
			Tools.dataCount(this, AppContext.event_id, "sign_p27", "确认签名");

			btnClick();
			break;
		}

	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// The reader works out the MAC asynchronously. The source gets 16 hex zeros (8 zero bytes)
		// appended before it is sent, and the callbacks only fill oldMac or keep the reader's
		// error code.
		oldMac = null;
		mac = null;
		AppContext.dlController.calculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError(int errorCode, String arg1) {
				macErrMsg = "E66#" + errorCode;
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				oldMac = DCCharUtils.showResult16Str(mac);
			}
		});
		// oldMac may still be null in this log line, since the reader reports its result through
		// the callback.
		LefuLogger.info("++++++++++++++++++ macXORSource MFSign ------->  " + macXORSource + "  oldMac -----> " + oldMac);
		// Wait for the asynchronous MAC result; an interrupted sleep does not count as an attempt
		int i = 0;
		// Polls every 200 ms for at most 101 completed sleeps, about 20 seconds. Both values are
		// cleared before the request, so any result ends the wait early.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macErrMsg != null) {
					break;
				}
				if (null != oldMac) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				continue;
			}
		}
		// On timeout or a reader error no mac is returned; an exception ends the send instead.
		if (macErrMsg != null || i > 100) {
			throw new IllegalStateException("no mac from card reader");
		}
		return mac;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog so it does not outlive the paused screen.
		Tools.closeDialog();
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		System.gc();
		// Dropping the handler here means messages posted after finishing are not handled by this
		// activity.
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with request code 200 and RESULT_OK re-runs the same confirm checks and send as
		// tapping the confirm button.
		if (resultCode == Activity.RESULT_OK && requestCode == 200) {
			btnClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}
}
