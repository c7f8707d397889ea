/*
 * Collects a handwritten signature for the current card payment and sends it to a backend as a
 * compressed bilevel image inside an ISO 8583 signature message. Tapping confirm runs some checks,
 * then a worker thread calls takeScreenShot, which writes the image files and calls buildData to
 * encode, send and decode. Every outcome is posted to handler, which closes the progress dialog
 * and opens UILsySuccess. buildData passes this activity to the encoder and decoder as their
 * InteractWithPos; generateMacWithPos asks the card reader for a MAC and polls fields shared with
 * the reader's callback.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.jni.JbigTools;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.lansavex.bramelin.mobile.client.business.LsyBusinessIshuaAPISignPicImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UILeShouYin;
import com.lansavex.bramelin.mobile.ui.UILsySuccess;
import com.lansavex.bramelin.mobile.utils.BitmapConvertor;
import com.lansavex.bramelin.mobile.utils.Compressor;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.PicTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;

import java.io.UnsupportedEncodingException;

public class LsySTSign extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Values of msg.what for handler; failure messages also carry a short code string in msg.obj,
	 * which the toast shows.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;

	private ElecSign elecSign = null;
	private String fileDir;
	private String srcmapPath;// 对应你的手写额的bmp格式的图片
	private String jbgPath;// 你的签名会存成这个路径
	private String monochromeMapPath;// 黑白转换后的bmp格式图片的地址
	/**
	 * Bytes read from jbgPath on the worker thread; buildData hex-encodes them into the message.
	 */
	private byte[] signPic;

	/**
	 * Value returned by generateMacWithPos; it is only set from oldMac once the reader callback
	 * has delivered one.
	 */
	private String mac = null;
	/**
	 * Written by the reader callback and read by the polling thread, so it is volatile to make the
	 * write visible across threads.
	 */
	private volatile String oldMac = null;
	/**
	 * Set by the reader's onError; it stops the polling loop and tells buildData that a failure
	 * message was already posted.
	 */
	private volatile boolean macFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		initViews();
	}

	protected void initViews() {
		// All three image paths sit in the app's private files directory, so each signature
		// attempt overwrites the previous files.
		fileDir = this.getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		TextView amount = (TextView) findViewById(R.id.amount);
		amount.setText(AppContext.lsyAmountForShow);
		AlwaysMarqueeTextView customer = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
		customer.setText(R.string.app_name);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

		// A fixed default is used when no source is set, so the BCD conversion below always has
		// input.
		if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
			AppContext.uniqueSrc = "2497018884871104";
		}
		// The arraycopy calls need at least 8 BCD bytes, which is 16 digits in packed BCD; a
		// shorter source makes the second copy throw.
		byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
		byte[] header = new byte[4];
		byte[] footer = new byte[4];
		System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
		System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);

		// The first and last 4 bytes are combined into 4 bytes, and their hex form becomes the
		// watermark drawn on the canvas.
		byte[] uniqueBCD = ISO8583Utile.getXorbyte(header, footer, 4);
		String uniqueCode = ISO8583Utile.bytesToHexString(uniqueBCD);
		// btnClick later refuses a signature that does not pass through this watermark.
		elecSign.setWaterMarkText(uniqueCode);

	}

	// 显示签名失败结果页面
	private void showResultDialog(String errorCode) {
		MeTools.closeDialog();
		// The canvas is re-enabled before the dialog appears; both buttons then return to
		// UILeShouYin with the stored URL and close this screen.
		elecSign.setEnabled(true);
		SignDialog.Builder builder = new SignDialog.Builder(this);

		builder.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsySTSign.this, UILeShouYin.class);
				intent.putExtra("url", AppContext.lsy_url);
				startActivity(intent);
				LsySTSign.this.finish();
			}
		});

		builder.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsySTSign.this, UILeShouYin.class);
				intent.putExtra("url", AppContext.lsy_url);
				startActivity(intent);
				LsySTSign.this.finish();
			}

		});
		builder.create().show();
	}

	/**
	 * Shown on the back key. OK leaves for UILeShouYin without the url extra, and the other button
	 * only dismisses so the user can keep signing.
	 */
	private void showCancelDialog() {
		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(R.layout.me_dialog_content, null);
		((TextView) dialogView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
		AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(dialogView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(LsySTSign.this, UILeShouYin.class);
				startActivity(intent);
				LsySTSign.this.finish();
			}

		}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}

	private void btnClick() {
		// Checks run cheapest first: the signature drawn, the watermark crossed, network
		// available, and a C821 reader linked. Each failure shows its own toast and nothing is
		// sent.
		if (!elecSign.isSigned()) {
			MeTools.showToast(this, getString(R.string.sign_tips));
			return;
		}
		if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(this, getString(R.string.resign_tips));
			return;
		}
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.C821)) {

				// The dialog cannot be cancelled and stays open until handler or onPause closes
				// it. The work runs off the main thread because it does file I/O, native
				// conversion, a network call and sleep-based MAC polling.
				MeTools.showDialogUnCancelable(this);
				new Thread() {
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							// Any exception from the image pipeline or buildData that escapes is
							// reported as failure code E6.
							UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
						}
					}
				}.start();
			} else
				MeTools.showToast(this, getString(R.string.conn_bt_divice_tips));
		} else {
			MeTools.toastNoNetWork(this);
		}
	}

	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		byte[][] imgData = Compressor.img2Byte(bitmap);
		// Only imgData is needed from here on, so the bitmap is recycled right after the pixels
		// are copied.
		bitmap.recycle();// 同时回收内存
		Compressor.writeBytesToBmp(imgData, srcmapPath);
		// decodeFile returns null when the file cannot be decoded, which falls through to the E6
		// failure below.
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (inputBitmap != null) {
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				// Only status 0 continues; any other JBIG conversion result ends in E6.
				if (status == 0) {
					signPic = MeTools.readFileSdcard(jbgPath);
					buildData();
					// This return skips the E6 message, because buildData posts its own outcome.
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");

	}

	private void buildData() {
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			extendPayBean.setTransType(TransType.SIGNATURE);
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setRetrievalReferenceNumber(AppContext.externalId);
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
			// The IC-related field is set only for chip cards; other cards send the message
			// without it.
			if ("IC_CARD".equals(AppContext.cardType)) {
				unionPayBean.setICSystemRelated(AppContext.field55ForSign);
			}

			String signData = ISO8583Utile.bytesToHexString(signPic);
			MeA.i("debug-sign size:" + signData.length());
			// The limit applies to the hex text, not the raw bytes. For example, a 3200-character
			// string fails with "L=3200".
			if (signData.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + signData.length());
				return;
			}

			unionPayBean.setSwitchingData(signData);
			unionPayBean.setMsgTypeCode("22");
			extendPayBean.setUnionPayBean(unionPayBean);
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();
			requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow, "B02");

			MeA.i("current-purchase-time:" + AppContext.timeTrace);
			LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
			ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl.send(requestSignPicBean);
			MeA.i("debug- send" + responseSignPicBean.responseCode);
			// The reply is checked at two levels: the transport code must be "00", and then the
			// decoded 8583 response code must also be "00". Transport code "10" maps to an
			// operator timeout (E037), and any other code fails as E14 plus that code.
			if ("00".equals(responseSignPicBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
				MeA.e("debug- send2" + resUnionPayBean.responseCode);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E13#" + resUnionPayBean.getResponseCode());
				}
			} else if ("10".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E037"));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E14#" + responseSignPicBean.responseCode);
			}
		} catch (MacCheckException e) {
			// A reader error while computing the MAC has already been reported.
			if (macFailed) {
				return;
			}
			// errorType 1 selects the message-MAC error text; every other type selects the
			// phone-MAC error text.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			// Any other exception, including a null response, fails as E15.
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E15#");
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread even
	 * though the worker thread posts the messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both outcomes close the progress dialog and open UILsySuccess. A failure first shows
			// the text in msg.
			MeTools.closeDialog();
			switch (msg.what) {
			case SIGN_FAILED:
				MeTools.showToast(LsySTSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
				Intent intent2 = new Intent(LsySTSign.this, UILsySuccess.class);
				startActivity(intent2);
				LsySTSign.this.finish();
				break;

			case SIGN_SUCCESS:
				Intent intent = new Intent(LsySTSign.this, UILsySuccess.class);
				startActivity(intent);
				LsySTSign.this.finish();
				break;

			default:
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key is consumed and opens the cancel dialog instead of leaving the screen
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCancelDialog();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			elecSign.clearCanvas();
			break;

		case R.id.sign_sure:
			btnClick();
			break;
		}
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// The state is reset before each request so that a MAC or failure left over from an
		// earlier call cannot end this poll early.
		byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
		macFailed = false;
		oldMac = null;
		mac = null;
		AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {

			@Override
			public void onCalMACSuc(byte[] mac) {
				try {
					// The reader returns the MAC as bytes, which are kept as ASCII text.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}

			@Override
			public void onError(int errId, String errMsg) {
				MeA.i("计算mac失败:" + errId + "," + errMsg);
				// The polling loop below ends once this failure is posted.
				macFailed = true;
				// The failure is reported here, which is why buildData stays silent on a
				// MacCheckException once macFailed is set.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F69#" + errId);
			}

		});
		// Poll until the device callback delivers a new MAC; an interrupted sleep does not count as an attempt
		int i = 0;
		// At most 101 counted sleeps of 200 ms, about 20.2 seconds, before giving up. If neither
		// callback fires, mac stays null and null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macFailed) {
					break;
				}
				if (oldMac != null) {
					// Copying into mac is what makes a successful result the return value.
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog still showing when the screen leaves the foreground.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		System.gc();
		// The handler reference is dropped before the activity finishes.
		handler = null;
		super.finish();
	}
}
