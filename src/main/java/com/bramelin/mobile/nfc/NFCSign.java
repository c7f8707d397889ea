/*
 * Captures a handwritten signature for a card payment and uploads it with the transaction's
 * reference data. setupViews reads signFlag from the intent: 2 is a new signature, 1 re-signs a
 * stored order from its TradeItemBean, and 0 resends a previously saved picture without drawing.
 * For a drawn signature, the confirm button runs btnClick, which on a worker thread turns the
 * canvas into a JBIG picture and passes it through buildData, initInfo and sendData. Results
 * return to the main thread as handler message codes, and field 55 and the picture hex are kept
 * under the reference number so a later re-sign can reuse them.
 */
package com.bramelin.mobile.nfc;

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
import android.view.Window;
import android.widget.TextView;

import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestNfcSignBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseNfcSignBean;
import com.bramelin.mobile.client.business.BusinessNfcSignImpl;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.jni.JbigTools;
import com.bramelin.mobile.ui.common.NfcConsumeScreen;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.ElecSignNew;
import com.bramelin.okhttp.responseBean.TradeItemBean;

import java.io.File;

public class NFCSign extends Activity implements View.OnClickListener {

	// 报文初始化
	private static final int INITINFO_SUCC = 0x1001;
	private static final int INITINFO_FAIL = 0x1002;

	// 签名结果
	private static final int SIGN_SUCCESS = 0x01;
	/**
	 * Values of Message.what posted to handler; NO_SIGNAGUTER only shows a toast, while
	 * SIGN_SUCCESS and SIGN_FAILED also open the result dialog.
	 */
	private static final int SIGN_FAILED = -0x01;
	private static final int NO_SIGNAGUTER = -0x02;
	/**
	 * Hex text of the JBIG picture; it is what sendData saves under "sign_pic_" plus the reference
	 * number.
	 */
	private ElecSignNew elecSign = null;
	private String srcmapPath;
	private String jbgPath;
	private String fileDir;
	private String monochromeMapPath;
	private String signData = "";// 签名图片

	private String retrievalReferenceNumber = ""; // 检索参考号

	private String field55ForSign = ""; // 用于签名上送的55域信息

	/**
	 * 0 resends the saved picture, 1 re-signs a stored order, 2 (also the default when the intent
	 * has no value) is a new signature; it decides whether data is read back or saved.
	 */
	private int signFlag = 2;
	private TradeItemBean toSignOrderInfo = null; // 需要签名的消费订单

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign);

		setupViews();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext
				.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

		// All working images live in the app's private files directory; deleteTempFile removes
		// only the .jbg file.
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";
		// 删除可能存在的残留签名文件
		deleteTempFile(true);

		TextView back = ((TextView) findViewById(R.id.tv_header_left_btn));
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
		// Both buttons start as grey placeholders; MyOnTouchListener swaps in the active ones on
		// the first finger movement.
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);

		elecSign.setOnTouchListener(new MyOnTouchListener());

		Intent intent = getIntent();
		this.retrievalReferenceNumber = intent
				.getStringExtra("retrievalReferenceNumber");
		this.signFlag = intent.getIntExtra("signFlag", 2);
		this.field55ForSign = intent.getStringExtra("field55ForSign");

		// An empty field 55 from the intent falls back to the shared value from the last
		// transaction; initInfo later substitutes "4F00" if it is still empty.
		if (TextUtils.isEmpty(field55ForSign)) {
			field55ForSign = AppContext.field55;
		}

		// For a re-sign, the stored order overwrites the shared AppContext card number, amounts,
		// batch and trace, so initInfo (which reads AppContext.amount) packs the order's values
		// rather than the last live payment; the reference number becomes the order's external id.
		if (signFlag == 0 || signFlag == 1) {
			// 新签名需要的数据
			toSignOrderInfo = (TradeItemBean) intent
					.getSerializableExtra("toSignOrderInfo");

			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			this.retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();

			// 读取已保存的55域
			this.field55ForSign = AppContext.commonReadData(this, "sign_f55_"
					+ retrievalReferenceNumber);
		}

		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);

		// signFlag 0 skips drawing: the saved hex picture is decoded into signPic and buildData
		// runs at once on a worker thread behind a non-cancelable progress dialog.
		if (signFlag == 0) {
			// 读取已保存的签名图片
			signPic = ISO8583Utile.hexStringToByte(AppContext.commonReadData(this, "sign_pic_"
					+ retrievalReferenceNumber));
			Tools.showDialogUnCancelable(this);
			new Thread() {
				@Override
				public void run() {
					buildData();
				}
			}.start();
		} else {
			String uniqueSrc;
			// The watermark source is the trade date with its dashes removed followed by the
			// external id, or the intent's "uniqueSrc" for a new signature.
			if (signFlag == 0 || signFlag == 1) {
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")
						+ toSignOrderInfo.getExternalId();
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}

			// string2Bcd's result must hold at least eight bytes, or the arraycopy calls throw;
			// the first four and the next four bytes are combined by getXorbyte and shown as hex.
			byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
			byte[] header = new byte[4];
			byte[] footer = new byte[4];
			System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
			System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
			String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile
					.getXorbyte(header, footer, 4));

			// btnClick later requires isViaWaterMask, so the signature has to pass over this text.
			elecSign.setWaterMarkText(uniqueCode);
		}
	}

	/**
	 * 签名后返回
	 * 
	 * @param content
	 */
	private void showResultDialog(String content) {
		Tools.closeDialog();
		// The canvas is re-enabled and the progress dialog closed whether the upload succeeded or
		// failed.
		elecSign.setEnabled(true);
		Tools.showToast(this, content);

		new SignDialog.Builder(this).setPositiveButton(R.string.consume_next,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// undoCount counts orders still waiting for a signature; at zero the user
						// goes back to the payment screen, otherwise they stay here with a
						// reminder.
						if (AppContext.undoCount <= 0) {
							// 没有待签名笔数，回到收款界面
							startActivity(new Intent(NFCSign.this,
									NfcConsumeScreen.class));
							finish();
						} else {
							// 仍有待签名笔数，给出提示
							Tools.showNotify(NFCSign.this,
									getString(R.string.check_sign_tips));
						}
					}
				}).setNegativeButton(R.string.refresh_order_list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(NFCSign.this,
								UITradeManageActivity.class));
						finish();
					}
				}).create().show();
	}

	// 取消
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutShow = inflater.inflate(R.layout.dialog_content, null);
		((TextView) layoutShow.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);
		// Confirming leaves for the trade list without signing; the negative button only closes
		// the dialog so signing can continue.
		new AlertDialog.Builder(this).setCustomTitle(layoutShow)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(NFCSign.this,
								UITradeManageActivity.class));
						finish();
					}
				}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create()
				.show();
	}

	// 提交签名
	private void btnClick() {

		// Checks run in order: something drawn, the watermark crossed, then at least six strokes;
		// the first failure shows its toast and stops.
		if (!elecSign.isSigned()) {
			Tools.showToast(this, getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			Tools.showToast(this, getString(R.string.resign_tips));
			return;
		}
		if (elecSign.getStrokeCount() < 6) {
			Tools.showToast(this, getString(R.string.stroke_limit));
			return;
		}

		// Network is checked before the worker thread starts, so no image is built while offline.
		if (Tools.isNetAvail(this)) {
			Tools.showDialogUnCancelable(this);
			new Thread() {
				public void run() {
					try {
						takeScreenShot();
					} catch (Exception e) {
						// Any exception while building the picture is reported as NO_SIGNAGUTER,
						// the same code takeScreenShot posts when a conversion step fails.
						UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
								NFCSign.this.getString(R.string.sign_failed,
										"F6"));
					}
				}
			}.start();
		} else {
			Tools.toastNoNetWork(this);
		}
	}

	/**
	 * Created in a field initializer on the main thread, so worker threads use it to get back to
	 * the UI; every message closes the progress dialog and sets updateOrders so the order list
	 * reloads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
			case NO_SIGNAGUTER: {
				Tools.showToast(NFCSign.this, getString(R.string.plz_sign));
				break;
			}
			case SIGN_SUCCESS:
				// Clamped so the pending count never drops below zero.
				if (AppContext.undoCount > 0) {
					AppContext.undoCount--;
				}
				// 删除55域及签名图片数据
				deleteTempFile(true);
				showResultDialog(getString(R.string.sign_success));
				break;
			case SIGN_FAILED:
				// 签名失败
				String arg1String = msg.obj == null ? "" : (String) msg.obj;
				// Only the .jbg file is removed here; the stored field 55 and picture stay so the
				// order can be re-signed.
				NFCSign.this.deleteTempFile(false);
				showResultDialog(NFCSign.this.getString(
						R.string.sign_failed, arg1String));

				break;
			default:
				break;
			}
		}
	};

	/**
	 * 1.构建签名图片2.组报文3.发送报文4.获取返回信息
	 * 
	 * @throws Exception
	 */
	public void takeScreenShot() throws Exception {

		// Pipeline: canvas bitmap, black-and-white copy, byte matrix written as sign.bmp, decoded
		// back, converted to signature.bmp, then compressed by JbigTools into test.jbg.
		Bitmap bm = elecSign.getViewBitmap(true);

		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		byte[][] imgData = Compressor.img2Byte(bitmap);
		// The pixels have already been copied into imgData, so the bitmap can be recycled here.
		bitmap.recycle();

		Compressor.writeBytesToBmp(imgData, srcmapPath);
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);

		if (inputBitmap != null) {
			BitmapConvertor convertor = new BitmapConvertor();

			boolean flag = convertor.convertBitmap(inputBitmap,
					monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				// A JbigTools status of 0 means the .jbg file was written; any other status, a
				// failed conversion or an undecodable bmp falls through to NO_SIGNAGUTER.
				if (status == 0) {
					signPic = Tools.readFileSdcard(jbgPath);
					signData = ISO8583Utile.bytesToHexString(signPic);
					A.i("signdate============" + signData);
					// 准备组报文
					buildData();
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
				NFCSign.this.getString(R.string.sign_failed, "F6"));
	}

	/**
	 * Set by takeScreenShot (for signFlag 0, read back from the saved picture) and read by initInfo
	 * for the picture field.
	 */
	private byte[] signPic;

	// 组报文
	private void buildData() {
		// 签名域
		byte[] datebyte = null;
		// 初始化报文
		datebyte = initInfo();

		// initInfo returns null when packing threw, which includes a missing signPic.
		if (datebyte != null && datebyte.length > 0) {
			sendData(datebyte);
		} else {
			Tools.closeDialog();
			Tools.showToast(this, "签名数据缺失，加密出错");
		}
	}

	private void sendData(byte[] data) {
		RequestNfcSignBean requestNfcSignBean = new RequestNfcSignBean();
		requestNfcSignBean.field5 = AppContext.getDevUniqueID();
		requestNfcSignBean.loginKey = AppContext.getLoginKey();
		requestNfcSignBean.macKey = AppContext.getMacKey();
		requestNfcSignBean.operatorCode = AppContext.getOperatorCode();
		// Device id, login key, MAC key and operator code all come from AppContext, so the user
		// must be logged in before signing.
		requestNfcSignBean.setData(data, 0);
		// Field 55 and the picture are saved under the reference number before sending, so a
		// re-sign of this order (signFlag 0 or 1) can read them back.
		if (signFlag == 2) {
			AppContext.commonSaveData(this, "sign_f55_"
					+ retrievalReferenceNumber, field55ForSign);
			AppContext.commonSaveData(this, "sign_pic_"
					+ retrievalReferenceNumber, signData);
		}
		BusinessNfcSignImpl businessNfcSignImpl = new BusinessNfcSignImpl();
		try {
			ResponseNfcSignBean responseNfcSignBean = businessNfcSignImpl
					.send(requestNfcSignBean);
			// Only response code "00" counts as success; any other code is sent on with its error
			// message for the result dialog.
			if ("00".equals(responseNfcSignBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						responseNfcSignBean.responseCode
								+ "|"
								+ responseNfcSignBean.errorMsg);
			}
		} catch (Exception e) {
			A.i("NFC--SIGN--ERR-==" + e);
			// No message object is attached, so the failure dialog shows the sign_failed text with
			// an empty reason.
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
		}
	}

	/**
	 * 报文初始化
	 */
	private byte[] initInfo() {

		byte[] al = null;
		try {
			byte[] retrievalReferenceNumbers = retrievalReferenceNumber
					.getBytes();
			// Each field is its bytes prefixed by the four-character length from Tools.getLen,
			// built from the byte count in the platform default charset.
			String len2 = Tools.getLen(retrievalReferenceNumbers.length, 4);
			byte[] damo = Tools.bytel(len2.getBytes(), retrievalReferenceNumbers);
			if (TextUtils.isEmpty(field55ForSign)) {
				// Default used when neither the intent, AppContext nor the saved data supplied
				// field 55.
				field55ForSign = "4F00"; // 缺省签名标识
			}
			byte[] field55ForSigns = field55ForSign.getBytes();
			String len3 = Tools.getLen(field55ForSigns.length, 4);
			byte[] damp = Tools.bytel(len3.getBytes(), field55ForSigns);
			byte[] StoreCodes = AppContext.getStoreCode().getBytes();
			String len4 = Tools.getLen(StoreCodes.length, 4);
			byte[] dama = Tools.bytel(len4.getBytes(), StoreCodes);
			byte[] amounts = Tools.formatAmount(AppContext.amount)
					.getBytes();
			String len5 = Tools.getLen(amounts.length, 4);
			byte[] dams = Tools.bytel(len5.getBytes(), amounts);
			String len6 = Tools.getLen(signPic.length, 4);
			byte[] damd = Tools.bytel(len6.getBytes(), signPic);

			// Packing order is reference number, field 55, amount, store code, picture; it differs
			// from the order the pieces were built in.
			byte[] tmp1 = Tools.bytel(damo, damp);
			byte[] tmp2 = Tools.bytel(tmp1, dams);
			byte[] tmp3 = Tools.bytel(tmp2, dama);
			al = Tools.bytel(tmp3, damd);
			A.i(("al-----------" + al.length));
		} catch (Exception e) {
			A.e(("initinfo--err ==" + e));
		}
		return al;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		// Volume keys are consumed and do nothing, since flag stays true.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK: {
			// A re-sign goes straight back to the trade list; a new signature asks for
			// confirmation first.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		}
		default :
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		case R.id.clear:
			// Resetting the stroke count keeps the six-stroke check in btnClick in step with the
			// cleared canvas.
			elecSign.setStrokeCount(0);
			elecSign.clearCanvas();
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			break;
		case R.id.sign_sure:
			btnClick();
			break;
		default :
			break;
		}
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog so it does not outlive the visible activity.
		Tools.closeDialog();
		super.onPause();
	}

	private class MyOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.clear_gray).setVisibility(View.GONE);
				findViewById(R.id.clear).setVisibility(View.VISIBLE);
				findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}
			// Returning false lets the canvas still receive the events and draw the stroke.
			return false;
		}

	}

	@Override
	public void finish() {
		System.gc();
		// Pending handler messages are dropped before the handler field is cleared.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.finish();
	}

	private void deleteTempFile(boolean isClearSignData) {
		// 删除临时文件
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}

		if (isClearSignData) {
			// 删除55域及签名图片等信息
			AppContext.commonDelData(this, "sign_f55_"
					+ retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_"
					+ retrievalReferenceNumber);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
