/*
 * Collects a customer's handwritten signature for a card payment and uploads it together with the
 * reference number, field 55, amount and store code. setupViews reads the intent's signFlag. Flag
 * 0 reloads a stored picture and sends it at once; other flags show a watermarked canvas. Pressing
 * confirm runs btnClick, which checks the drawing and starts a worker thread that runs
 * takeScreenShot, buildData, initInfo and sendData in turn. The worker reports only through
 * handler messages, which close the progress dialog, clear or keep stored data and show the
 * outcome. AppContext statics carry the amount, batch and trace numbers between screens.
 */
package com.lansavex.bramelin.mobile.nfc;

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
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.jni.JbigTools;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestNfcSignBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseNfcSignBean;
import com.lansavex.bramelin.mobile.client.business.BusinessNfcSignImpl;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.ui.common.NfcConsumeScreen;
import com.lansavex.bramelin.mobile.utils.BitmapConvertor;
import com.lansavex.bramelin.mobile.utils.Compressor;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.PicTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.io.File;

public class NFCSign extends Activity implements View.OnClickListener {

	private ElecSign elecSign = null;
	/**
	 * Hex form of the compressed signature bytes. Only sendData reads it, saving it under the
	 * "sign_pic_" key, which flag 0 later turns back into bytes.
	 */
	private String signData = "";
	private String retrievalReferenceNumber = "";
	private String field55ForSign = "";

	/**
	 * Raw picture bytes that initInfo packs. They must be set before buildData runs, either from
	 * stored hex (flag 0) or from the compressed file (other flags).
	 */
	private byte[] signPic;

	private String fileDir;

	/**
	 * All three paths sit in the app's private files directory and are set in setupViews.
	 * deleteTempFile removes only the compressed file; the two bitmaps are overwritten on each
	 * attempt.
	 */
	private String srcmapPath;
	private String jbgPath;
	private String monochromeMapPath;

	/**
	 * Stays 2 when the intent carries no flag. Flag 2 is the only value for which sendData stores
	 * field 55 and the picture for a later resend.
	 */
	private int signFlag = 2;
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

	private static final int INITINFO_SUCC = 0x1001;
	private static final int INITINFO_FAIL = 0x1002;

	/**
	 * Values of msg.what that the worker threads post to handler. Each one decides whether stored
	 * data is cleared and which dialog follows.
	 */
	private static final int SIGN_SUCCESS = 0x01;
	private static final int SIGN_FAILED = -1;
	private static final int NO_SIGNAGUTER = -2;

	/**
	 * Always removes the compressed signature file. With needClearData it also drops the stored
	 * field 55 and picture keyed by the current reference number, so call it only after
	 * retrievalReferenceNumber holds the intended order.
	 */
	private void deleteTempFile(boolean needClearData) {
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (needClearData) {
			AppContext.commonDelData(this, "sign_f55_"
					+ retrievalReferenceNumber);
			AppContext
					.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		setupViews();
	}

	private void setupViews() {
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getMerchantName());

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";
		deleteTempFile(true);

		Intent intent = getIntent();

		retrievalReferenceNumber = intent
				.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55ForSign = intent.getStringExtra("field55ForSign");
		// An empty or missing intent value falls back to the shared field 55 left by the payment
		// flow.
		if (TextUtils.isEmpty(field55ForSign)) {
			field55ForSign = AppContext.field55;
		}
		// signFlag 0 or 1: signing for an existing order passed in the intent
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent
					.getSerializableExtra("toSignOrderInfo");
			// The order's values overwrite the shared AppContext fields. initInfo later reads
			// AppContext.amount and the store code from there, not from the order object.
			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.amountForShow = toSignOrderInfo.amount;
			AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			AppContext.batchNo = toSignOrderInfo.batchNo;
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
			// Replaces any intent or shared value with the field 55 stored under this order's
			// number. If nothing was stored, initInfo falls back to its fixed default.
			field55ForSign = AppContext.commonReadData(this, "sign_f55_"
					+ retrievalReferenceNumber);
		}

		((TextView) findViewById(R.id.amount))
				.setText(AppContext.amountForShow);

		// Flag 0 sends the saved picture at once from a background thread, without a new drawing.
		// Other flags wait for the user to sign over a watermark.
		if (signFlag == 0) {
			// Only the picture is reloaded here; signData stays empty. Because the flag is 0,
			// sendData does not store anything again.
			signPic = ISO8583Utile.hexStringToByte(AppContext.commonReadData(this,
					"sign_pic_" + retrievalReferenceNumber));
			MeTools.showDialogUnCancelable(this);
			new Thread() {
				public void run() {
					buildData();
				};
			}.start();
		} else {
			String uniqueSrc;
			if (signFlag == 0 || signFlag == 1) {
				// The watermark source is the four digits at characters 5 to 9 of orderTime, with
				// the dash removed, followed by the order number.
				uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10).replace(
						"-", "")
						+ toSignOrderInfo.orderNo;
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}
			// The BCD form must hold at least 8 bytes, or the second copy throws. The first 4
			// bytes are XORed with the next 4; for example, 0x12 against 0x34 gives 0x26. The
			// result becomes 8 hex characters drawn on the canvas.
			byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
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
	 * Re-enables the canvas and offers two exits: a new NFC payment or the order list. Both finish
	 * this screen.
	 */
	private void showResultDialog(String content) {
		MeTools.closeDialog();
		elecSign.setEnabled(true);
		MeTools.showToast(this, content);
		new SignDialog.Builder(this)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(NFCSign.this,
										NfcConsumeScreen.class));
								finish();
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(NFCSign.this,
										MeOrderScreen.class));
								finish();
							}
						}).create().show();
	}

	/**
	 * Back press during a fresh signing. Confirming leaves for the order list without signing; the
	 * other button only dismisses the dialog, so signing can resume.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.me_dialog_content, null);
		((TextView) dialogView.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this)
				.setCustomTitle(dialogView)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(NFCSign.this,
										MeOrderScreen.class));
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

	/**
	 * Checks run in this order: something drawn, the stroke crosses the watermark, at least 6
	 * strokes, network available. Only when all pass does the upload start, on a separate thread,
	 * behind a progress dialog that cannot be cancelled.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			MeTools.showToast(this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(this, getString(R.string.resign_tips));
		} else if (elecSign.getStrokeCount() < 6) {
			MeTools.showToast(this, getString(R.string.stroke_limit));
		} else if (MeTools.isNetAvail(this)) {
			MeTools.showDialogUnCancelable(this);
			new Thread() {
				@Override
				public void run() {
					try {
						takeScreenShot();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
								getString(R.string.sign_failed, "F6"));
					}
				}
			}.start();
		} else
			MeTools.toastNoNetWork(this);
	}

	/**
	 * Turns the canvas into a black and white bitmap, writes it as sign.bmp, re-encodes it as a
	 * monochrome bitmap and compresses that to JBIG with the native tool. Then it reads the bytes
	 * back and continues to buildData on the same worker thread.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);

		Bitmap bitmap = PicTools.convertToBlackWhite(bm);

		byte[][] imgData = Compressor.img2Byte(bitmap);
		bitmap.recycle();

		// 将图像数组写入Bmp图像
		Compressor.writeBytesToBmp(imgData, srcmapPath);

		// 解码本地文件，压缩文件位于files目录下的sign.bmp目录。
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);

		// A missing decode, a failed conversion or a non-zero JBIG status all fall through to the
		// same message, which asks the user to sign again.
		if (inputBitmap != null) {
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap,
					monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (status == 0) {

					signPic = MeTools.readFileSdcard(jbgPath);
					signData = ISO8583Utile.bytesToHexString(signPic);
					MeA.i("signdate============" + signData);
					buildData();
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
				getString(R.string.sign_failed, "F6"));
	}

	/**
	 * Runs on the worker thread. A null or empty packet, which initInfo returns when any step
	 * throws, stops the upload before any network call.
	 */
	private void buildData() {
		byte[] datebyte = initInfo();
		if (datebyte != null && datebyte.length > 0) {
			sendData(datebyte);
		} else {
			MeTools.closeDialog();
			MeTools.showToast(this, "签名数据缺失，加密出错");
		}
	}

	/**
	 * Every message first closes the progress dialog and marks the order list for refresh,
	 * whatever the outcome.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
			case SIGN_SUCCESS:
				deleteTempFile(true);
				showResultDialog(getString(R.string.sign_success));
				break;
			case SIGN_FAILED:
				deleteTempFile(false);
				// sendData posts no text when the request throws, so the failure text then has an
				// empty detail.
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, errorMsg));
				break;
			case NO_SIGNAGUTER:
				MeTools.showToast(NFCSign.this, getString(R.string.plz_sign));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Performs a blocking network call, so it must run off the main thread; its outcome reaches
	 * the user only through handler. A response code of "00" counts as success; any other code is
	 * reported as "code|message".
	 */
	private void sendData(byte[] data) {
		RequestNfcSignBean bean = new RequestNfcSignBean();
		bean.field5 = AppContext.getDevUniqueID();
		bean.loginKey = AppContext.getLoginKey();
		bean.macKey = AppContext.getMacKey();
		bean.operatorCode = AppContext.getOperatorCode();
		// The stored field 55 and picture are saved only for a fresh sale (flag 2). They are saved
		// before the send, so they survive a failed or interrupted request.
		bean.setData(data, 0);

		if (signFlag == 2) {
			AppContext.commonSaveData(this, "sign_f55_"
					+ retrievalReferenceNumber, field55ForSign);
			AppContext.commonSaveData(this, "sign_pic_"
					+ retrievalReferenceNumber, signData);
		}

		BusinessNfcSignImpl businessNfcSignImpl = new BusinessNfcSignImpl();
		try {
			ResponseNfcSignBean responseNfcSignBean = businessNfcSignImpl
					.send(bean);
			if ("00".equals(responseNfcSignBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						responseNfcSignBean.responseCode + "|"
								+ responseNfcSignBean.errorMsg);
			}
		} catch (Exception e) {
			MeA.i("NFC--SIGN--ERR-==" + e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
		}
	}

	/**
	 * Volume keys are consumed and do nothing. Back from an existing order returns straight to the
	 * order list; during a fresh signing it asks first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:

		case KeyEvent.KEYCODE_VOLUME_UP:

			break;
		case KeyEvent.KEYCODE_BACK:
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, MeOrderScreen.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_sure:
			btnClick();
			break;

		case R.id.clear:
			// The stroke count is reset along with the canvas, so the minimum of 6 counts only
			// strokes made after clearing.
			elecSign.setStrokeCount(0);
			elecSign.clearCanvas();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		System.gc();
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Packs reference number, field 55, amount, store code and signature
	 * picture, each prefixed with its 4-digit length.
	 */
	private byte[] initInfo() {

		// Stays null if any step throws, which buildData treats as missing data.
		byte[] al = null;
		try {
			byte[] retrievalReferenceNumbers = retrievalReferenceNumber.getBytes();
			String retrievalReferenceNumberSt = MeTools.getLen(
					retrievalReferenceNumbers.length, 4);
			byte[] retrievalReferenceNumber_byte = MeTools.bytel(
					retrievalReferenceNumberSt.getBytes(),
					retrievalReferenceNumbers);

			// A fixed default keeps field 55 non-empty, so its length prefix is never zero.
			if (TextUtils.isEmpty(field55ForSign)) {
				field55ForSign = "4F00";
			}
			byte[] field55ForSigns = field55ForSign.getBytes();
			String field55SSt = MeTools.getLen(field55ForSigns.length, 4);
			byte[] field55ForSignByte = MeTools.bytel(field55SSt.getBytes(),
					field55ForSigns);

			byte[] storeCodes = AppContext.getStoreCode().getBytes();
			String storeCodeSt = MeTools.getLen(storeCodes.length, 4);
			byte[] storeCode_byte = MeTools.bytel(storeCodeSt.getBytes(),
					storeCodes);

			byte[] writeAmounts = MeTools.formatAmount(AppContext.amount)
					.getBytes();
			String writeAmountSt = MeTools.getLen(writeAmounts.length, 4);
			byte[] writeAmount_byte = MeTools.bytel(writeAmountSt.getBytes(),
					writeAmounts);

			String signPicSt = MeTools.getLen(signPic.length, 4);
			byte[] signPic_byte = MeTools
					.bytel(signPicSt.getBytes(), signPic);

			// The append order sets the layout the server receives: reference number, field 55,
			// amount, store code, picture.
			byte[] packed_data = MeTools.bytel(retrievalReferenceNumber_byte,
					field55ForSignByte);
			packed_data = MeTools.bytel(packed_data, writeAmount_byte);
			packed_data = MeTools.bytel(packed_data, storeCode_byte);
			packed_data = MeTools.bytel(packed_data, signPic_byte);
			al = packed_data;
			MeA.i("al-----------" + al.length);
		} catch (Exception e) {
			MeA.e("initinfo--err ==" + e);
		}
		return al;
	}
}
