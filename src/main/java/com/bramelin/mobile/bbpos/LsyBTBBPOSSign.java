/*
 * Captures a customer's handwritten signature for a card payment and uploads it, together with the
 * card's chip data, as JSON. setupViews reads the launch intent and uses signFlag to choose: a
 * resign (0) skips the canvas and resends stored data at once, while the other modes draw a
 * watermark and wait for the user to sign. Confirming runs takeScreenShot on a worker thread,
 * which turns the canvas into JBIG bytes and hands off to buildData; buildData stores the data
 * locally under the reference number, then creatSendata builds the JSON and sendDataSER posts it.
 * Results reach the UI thread through handler, and success clears the stored entries.
 */
package com.bramelin.mobile.bbpos;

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

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.jni.JbigTools;
import com.bramelin.mobile.ui.UILeShouYin;
import com.bramelin.mobile.ui.UILsySuccess;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.ElecSignNew;
import com.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LsyBTBBPOSSign extends Activity implements View.OnClickListener {

	/**
	 * Message codes that worker threads send to handler; SIGN_FAILED messages carry the text to
	 * show in obj.
	 */
	private static final int SIGN_FAILED = -1;
	private static final int SIGN_SUCCESS = 0x1;

	private ElecSignNew elecSign = null;

	private String fileDir;
	private String srcmapPath;
	private String jbgPath;
	private String monochromeMapPath;
	/**
	 * JBIG-encoded signature bytes filled by takeScreenShot; buildData turns them into the hex
	 * string held in signData.
	 */
	private byte[] signPic;
	private String signData = "";
	private String resultCode;
	private String resultMsg;

	/**
	 * Chip data stored by an earlier attempt for this reference number; creatSendata uses it
	 * instead of field55ForSign whenever signFlag is not 2.
	 */
	private String oldfield55 = "";
	private String retrievalReferenceNumber;
	private String field55ForSign = "";
	private String cardType;
	private int signFlag = 2;// 0重签 1补签 2正常
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

	private String mac = null;

	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.elec_sign);
		setupViews();
	}

	/**
	 * Both action buttons start as grey placeholders; MyOnTouchListener swaps in the live ones
	 * once the user drags on the canvas.
	 */
	private void setupViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

		// 路径
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";// 原图
		jbgPath = fileDir + "test.jbg";// jbg图
		monochromeMapPath = fileDir + "signature.bmp";// 签名图
		
		// 标题
		TextView tv = (TextView) findViewById(R.id.tv_header_left_btn);
		tv.setVisibility(View.VISIBLE);
		tv.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);

		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);

		elecSign.setOnTouchListener(new MyOnTouchListener());
		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		AppLog.i("retrievalReferenceNumber--正常--" + retrievalReferenceNumber);
		field55ForSign = intent.getStringExtra("field55ForSign");
		AppLog.i("field55ForSign--BUON--" + field55ForSign);
		cardType = intent.getStringExtra("card_type");
		signFlag = intent.getIntExtra("signFlag", 2);
		AppLog.i("signFlag---buon--" + signFlag);
		// For resign and supplementary signing the order comes from the intent, and its values
		// overwrite the AppContext statics, so creatSendata later reads amount and pan from this
		// order instead of the current sale.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.lsyAmountForShow = toSignOrderInfo.amount;
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			AppLog.i("retrievalReferenceNumber--补签--" + retrievalReferenceNumber);
			AppContext.batchNo = toSignOrderInfo.batchNo;
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
		}
		// Read for every mode, because the stored chip data is the only source of the TLV field
		// when signFlag is 0 or 1.
		oldfield55 = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
		AppLog.i("AppContext.commonSaveData---" + oldfield55);

		// A resign needs no new drawing: buildData reloads the stored picture and sends it at
		// once, so the signature canvas is never used in this mode.
		if (signFlag == 0) {
			// 重签
			AppLog.i("SIGNFLG----" + signFlag);
			Tools.showDialogUnCancelable(this);
			new Thread() {
				@Override
				public void run() {
					buildData();
				}
			}.start();
		} else {
			// 电子签名显示水印
			String uniqueSrc = null;
			if (signFlag == 0 || signFlag == 1) {
				// Characters 5 to 9 of orderTime with dashes removed, followed by orderNo, give
				// the same source the normal flow passes in as uniqueSrc.
				uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10).replace("-", "")
						+ toSignOrderInfo.orderNo;
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
				AppLog.i("uniqueSrc-------=" + uniqueSrc);
			}
			// Needs at least 8 BCD bytes, so at least 16 digits when BCD packs two digits per
			// byte; shorter input makes arraycopy throw. Bytes 0-3 XOR bytes 4-7 give 4 bytes,
			// drawn as an 8-character hex watermark.
			byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
			byte[] header = new byte[4];
			byte[] footer = new byte[4];
			System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
			System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
			String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(header, footer, 4));
			elecSign.setWaterMarkText(uniqueCode);
			AppLog.i("uniqueCode---"+uniqueCode);
			
			// Saved now so that a later resign or supplementary attempt for this reference number
			// can find the chip data under sign_f55_.
			if (!TextUtils.isEmpty(field55ForSign)) {
				AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
			}
		}
	}

	/**
	 * Runs on a worker thread. Every path ends in sendDataSER, except an oversized picture, which
	 * reports SIGN_FAILED and returns.
	 */
	private void buildData() {
		if (signFlag == 2) {
			// 正常签名
			if ("Y".equals(cardType)) {
				// 卡类型为Y时需要保存F55
				AppLog.i("retrievalReferenceNumber--buildData--"+retrievalReferenceNumber+"----field55ForSign---"+field55ForSign);
				AppLog.i("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
				AppLog.i("ZHENGCHANG=--field55ForSign---" + field55ForSign);
				AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
			}
			AppLog.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
			// Hex doubles the length, so the 3000-character limit allows at most 1500 bytes of
			// JBIG data.
			signData = ISO8583Utile.bytesToHexString(signPic);
			AppLog.i("debug- sign size:" + signData.length());
			if (signData.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
				return;
			}
			// Stored before sending so that a resign of the same order can reload it if the upload
			// fails.
			AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
			AppLog.i("save sign-pic data to local, value:" + signData);
		} else if (signFlag == 1) {
			// 补签
			signData = ISO8583Utile.bytesToHexString(signPic);
			if (signData.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
				return;
			}
			AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
			AppLog.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
			AppLog.i("save sign-pic data to local, value:" + signData);
		} else if (signFlag == 0) {
			// 重签
			AppLog.i("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
			AppLog.i("read sign-f55 data from local, value:" + field55ForSign);
			AppLog.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
			// Takes the picture saved by an earlier attempt; if nothing was stored, picData goes
			// out as whatever commonReadData returns.
			signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
		}

		// 组装送往服务器的报文格式
		String data = creatSendata();
		// 向服务器发送
		sendDataSER(data);
	}

	/**
	 * Pipeline: canvas bitmap, then black-and-white, then the byte matrix written to sign.bmp,
	 * then decoded again and converted to monochrome signature.bmp, then the native JBIG encoder
	 * writes test.jbg (status 0 means success). Any step that fails falls through to the single
	 * ":N19" failure message.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		byte[][] imgData = Compressor.img2Byte(bitmap);
		bitmap.recycle();
		Compressor.writeBytesToBmp(imgData, srcmapPath);
		// 二值化
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (null != inputBitmap) {
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (status == 0) {
					signPic = Tools.readFileSdcard(jbgPath);
					// Called here only to check that the JSON can be built; buildData builds the
					// final message again after signData is set.
					String data = creatSendata();
					if (!TextUtils.isEmpty(data)) {
						buildData();
						return;
					}
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ":N19"));
	}

	/**
	 * Returns null if JSON building throws. An empty or missing TLV is sent as an empty string,
	 * never omitted.
	 */
	private String creatSendata() {
		String sendData = null;
		try {
			JSONObject jso = new JSONObject();
			jso.put("amount", AppContext.amount);
			jso.put("externalId", retrievalReferenceNumber);
			jso.put("posCati", AppContext.getLsyTerminalCode());
			jso.put("shopNo", AppContext.getLsyStoreCode());
			jso.put("pan", AppContext.debitCardNoField2);
			// Modes 0 and 1 replace the incoming chip data with the locally stored copy, so the
			// TLV field always comes from storage in those modes.
			if (2 != signFlag) {
				field55ForSign = oldfield55;
				AppLog.i("creatSendata---" + TextUtils.isEmpty(field55ForSign));
			}
			if (TextUtils.isEmpty(field55ForSign)) {
				field55ForSign = "";
			}
			jso.put("TLV", field55ForSign);
			jso.put("picData", signData);
			sendData = jso.toString();
			AppLog.i("jso--data--=" + sendData.length());

		} catch (Exception e) {
			AppLog.i("creatSendata--BBPOS--SIGN-ERR--" + e);
		}
		return sendData;
	}

	/**
	 * Always removes the JBIG file; with needClearData it also drops both stored entries for this
	 * reference number, so a later resign finds none.
	 */
	private void deleteTempFile(boolean needClearData) {
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (needClearData) {
			AppLog.i("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
			AppLog.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	/**
	 * Called on the UI thread from handler. It closes the progress dialog and re-enables the
	 * canvas first; both buttons return to the order web page and finish this screen.
	 */
	private void showResultDialog(String content) {
		Tools.closeDialog();
		elecSign.setEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		TextView customTitleView = (TextView) layout.findViewById(R.id.dialog_content_tv);
		customTitleView.setText(content);

		new AlertDialog.Builder(this).setCustomTitle(layout).setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						Intent intent = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
						intent.putExtra("url", AppContext.lsy_url);
						startActivity(intent);
						LsyBTBBPOSSign.this.finish();
					}
				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						Intent intent = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
						intent.putExtra("url", AppContext.lsy_url);
						startActivity(intent);
						LsyBTBBPOSSign.this.finish();
					}
				}).create().show();
	}

	/**
	 * Shown only in the normal flow when the user leaves: OK abandons signing and returns to the
	 * order page, while the other button keeps the user here.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		TextView customTitleView = (TextView) layout.findViewById(R.id.dialog_content_tv);
		customTitleView.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(layout)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
						intent.putExtra("url", AppContext.lsy_url);
						startActivity(intent);
						LsyBTBBPOSSign.this.finish();
					}
				}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}

	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false so the canvas still gets every touch event and can draw the stroke.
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are consumed and do nothing while signing.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			// Resign and supplementary modes leave without asking; the normal flow asks first,
			// because the payment has not been signed yet.
			if (signFlag == 0 || signFlag == 1) {
				Intent intent = new Intent(this, UILeShouYin.class);
				intent.putExtra("url", AppContext.lsy_url);
				startActivity(intent);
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

	/**
	 * Checks run in order: something drawn, the strokes cover the watermark, at least 6 strokes,
	 * then the network is available. Only then does the work move off the UI thread.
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
				Tools.showDialogUnCancelable(this);
				new Thread() {
					@Override
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ":N19"));
						}
					}
				}.start();
			} else {
				Tools.toastNoNetWork(this);
			}
		}
	}

	/**
	 * Request fields: cc fixed to B02 and da holding the JSON, posted with the login key. Only
	 * resultCode "00" counts as success; a network error or a missing JSON key gives the generic
	 * failure text.
	 */
	private void sendDataSER(final String data) {
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cc", "B02");
					params.put("da", data);
					String result = Caller.convertStreamToString(Caller.doPost2(params, AppContext.getLoginKey(), "Android",
							"https://pay.example/customerapp/bbp/sign"));
					AppLog.e(result);
					JSONObject jsonObject = new JSONObject(result);
					resultCode = jsonObject.getString("resultCode");
					resultMsg = jsonObject.getString("resultMsg");
					if ("00".equals(resultCode)) {
						UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_FAILED, resultMsg);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ""));
				}
			}
		}.start();
	}

	/**
	 * Created on the UI thread with the activity, so results sent from the worker threads are
	 * handled there and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SIGN_SUCCESS:
				// Tells the order list to reload, then drops the stored data that was kept for
				// retries.
				AppContext.updateOrders = true;
				deleteTempFile(true);
				Intent intent = new Intent(LsyBTBBPOSSign.this, UILsySuccess.class);
				intent.putExtra("url",AppContext.lsy_url);
				startActivity(intent);
				finish();
				break;
			case SIGN_FAILED:
				showResultDialog((String) msg.obj);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			// The header back button differs from the hardware back key in modes 0 and 1: it goes
			// to OrderScreen instead of the web order page.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		case R.id.clear:
			// After clearing, the buttons go back to their grey placeholders until the next drag.
			elecSign.clearCanvas();
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);

			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			break;
		case R.id.sign_sure:
			btnClick();
			break;
		default:
			break;
		}
	}

}
