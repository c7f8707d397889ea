/*
 * Runs the electronic signature screen where the cardholder signs on a canvas and the signature is
 * uploaded as a follow-up to the card payment. Pressing confirm checks the drawing, the network
 * and the Bluetooth link, then starts a worker thread. That thread turns the canvas into a
 * black-and-white BMP, a monochrome BMP and a JBIG file, then sends the hex bytes in an ISO 8583
 * signature message built from AppContext fields. The activity passes itself to the message
 * encoder, and generateMacWithPos asks the POS device for a MAC, sharing volatile fields with the
 * device listener. Every result is posted to a Handler, which opens the success screen for both
 * outcomes.
 */
package com.bramelin.mobile.ui.ty;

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
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.bramelin.mobile.client.business.LsyBusinessIshuaAPISignPicImpl;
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
import com.bramelin.mobile.ui.UILeShouYin;
import com.bramelin.mobile.ui.UILsySuccess;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ElecSignNew;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.CloseDeviceListener;

import java.io.UnsupportedEncodingException;

//电子签名
public class LsyTYSign extends Activity implements View.OnClickListener, InteractWithPos {

	// 签名成功标志
	private final static int SIGN_SUCCESS = 1;
	/**
	 * For SIGN_FAILED messages, msg.obj holds a short code or text that the handler puts into the
	 * toast.
	 */
	private static final int SIGN_FAILED = -1;

	/**
	 * All paths are set in initViews under the app's private files directory, and each signing
	 * attempt overwrites the same files.
	 */
	private String fileDir;// 源文件目录
	private String srcmapPath;// 源图片文件名
	private String jbgPath;// 压缩文件名
	private String monochromeMapPath;
	/**
	 * Holds the JBIG-compressed signature read back from jbgPath, and buildData encodes it as hex.
	 */
	private byte[] signPic;// 签名图片

	private ElecSignNew elecSign = null;
	private String mac = null;
	/**
	 * oldMac and macFailed are written from the POS listener callbacks and read by the polling
	 * worker thread, which is why they are volatile.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes before the
		// layout is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign);
		initViews();

	}

	protected void initViews() {
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test" + ".jbg";
		monochromeMapPath = fileDir + "signature" + ".bmp";
		((TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());// 客户名称
		// The active clear and confirm buttons start hidden behind gray placeholders, and only a
		// finger move on the canvas swaps them in.
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
		// A fixed fallback is used when no value was set, so the watermark code below always has
		// input.
		if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
			AppContext.uniqueSrc = "2497018884871104";
		}
		//标题
		TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
		
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);
		elecSign.setOnTouchListener(new MyOnTouchListener());
		// The value must give at least 8 BCD bytes, or the second copy throws. For example, 16
		// digits pack into 8 bytes; the first 4 are XORed with the last 4, and the 4-byte result
		// becomes an 8-character hex string.
		byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
		byte[] header = new byte[4];
		byte[] footer = new byte[4];
		System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
		System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
		String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(header, footer, 4));
		elecSign.setWaterMarkText(uniqueCode);
	}

	/**
	 * The field is created on the UI thread with the activity, so handleMessage runs there even
	 * when worker threads post to it; it always closes the progress dialog first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			// Failure opens the same screen as success, after a toast with the text attached to
			// the message.
			case SIGN_FAILED:
				Tools.showToast(LsyTYSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
				Intent intent = new Intent(LsyTYSign.this, UILsySuccess.class);
				startActivity(intent);
				finish();
				break;
			case SIGN_SUCCESS:
				// 签名成功进入成功界面
				Intent intent2 = new Intent(LsyTYSign.this, UILsySuccess.class);
				startActivity(intent2);
				finish();
				break;
			}
		}
	};

	/**
	 * Both dialog buttons do the same thing: reopen UILeShouYin with AppContext.lsy_url and finish
	 * this screen.
	 */
	private void showResultDialog(String content) {
		Tools.closeDialog();
		elecSign.setEnabled(true);
		new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsyTYSign.this, UILeShouYin.class);
				intent.putExtra("url", AppContext.lsy_url);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsyTYSign.this, UILeShouYin.class);
				intent.putExtra("url", AppContext.lsy_url);
				startActivity(intent);
				finish();
			}
		}).create().show();
		// The device close runs on its own thread, and its listener only logs the outcome.
		new Thread(new Runnable() {

			@Override
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int arg0, String arg1) {
						LefuLogger.i("+++++++++++++++++onError");

					}

					@Override
					public void closeSucc() {
						LefuLogger.i("+++++++++++++++++closeSucc");

					}
				});
			}
		}).start();

	}

	/**
	 * Confirming leaves for UILeShouYin without the url extra and abandons the signature, while
	 * resume_sign only dismisses the dialog so signing can continue.
	 */
	private void showCancelDialog() {
		View dialogView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_content, null);
		((TextView) dialogView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(dialogView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(LsyTYSign.this, UILeShouYin.class));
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
	 * Checks run in order and stop at the first failure: drawn at all, passes the watermark check,
	 * at least 6 strokes, network available, TY device linked. For example, a signature with 5
	 * strokes shows stroke_limit and sends nothing.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			Tools.showToast(this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			Tools.showToast(this, getString(R.string.resign_tips));
		} else if (elecSign.getStrokeCount() < 6) {
			Tools.showToast(this, getString(R.string.stroke_limit));
		} else if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.TY)) {// 蓝牙连接状态
				Tools.showDialogUnCancelable(this);
				// The upload blocks on image work, the network and up to about 20 s of MAC
				// polling, so it runs off the UI thread behind a dialog that cannot be cancelled.
				new Thread() {
					@Override
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							// Any exception thrown while producing the image is reported with the
							// same E6 code as a failed conversion step.
							UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
						}
					}
				}.start();
			} else {
				Tools.showToast(this, getString(R.string.conn_bt_divice_tips));
			}
		} else {
			Tools.toastNoNetWork(this);
		}

	}

	/**
	 * Each stage writes a file that the next stage reads. If decoding, conversion or JBIG
	 * compression fails, the method posts SIGN_FAILED without calling buildData.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		byte[][] imgData = Compressor.img2Byte(bitmap);// 取得位图数据
		// The pixel data has already been copied into imgData, so the black-and-white bitmap can
		// be freed before the file is written.
		bitmap.recycle();
		Compressor.writeBytesToBmp(imgData, srcmapPath);
		// 将bmp转为jbg
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (inputBitmap != null) {
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				// Only status 0 counts as success; any other value falls through to the E6 failure
				// below.
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (status == 0) {
					signPic = Tools.readFileSdcard(jbgPath);
					buildData();
					return;
				}

			}
		}
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
	}

	/**
	 * 构建刷卡交易发送数据包
	 */
	private void buildData() {

		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			// step1.1 transType -扩展域 包含信息有卡号 刷卡类型 消费金额 刷卡类型(如是ic卡，还含有ic卡淡黄脚本)

			extendPayBean.setTransType(TransType.SIGNATURE);
			// These values come from static AppContext fields, so they must still describe the
			// payment that was just made.
			unionPayBean.setPan(AppContext.debitCardNoField2);// 卡号2
			unionPayBean.setAmount(AppContext.amount);// 金额
			unionPayBean.setRetrievalReferenceNumber(AppContext.externalId);// 检索参考号
			unionPayBean.setBatchNo(AppContext.batchNo); // 批次号
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 流水号
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号

			// Field 55 is added only for IC cards, and it comes from the intent extra
			// field55ForSign.
			if ("IC_CARD".equals(AppContext.cardType)) {
				unionPayBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
			}// field 55
			String signData = ISO8583Utile.bytesToHexString(signPic);
			LefuLogger.i("debug-sign size:" + signData.length());
			// Hex doubles the length, so the limit is 1500 image bytes. For example, a 1600-byte
			// JBIG becomes 3200 characters and fails with "L=3200" before anything is sent.
			if (signData.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + signData.length());
				return;
			}
			unionPayBean.setSwitchingData(signData);
			unionPayBean.setMsgTypeCode("22");
			// 发送
			extendPayBean.setUnionPayBean(unionPayBean);
			// 调用封装接口
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			// If the POS reported a MAC error, onError has already posted SIGN_FAILED, so
			// returning here avoids a second message.
			if (macFailed) {
				return;
			}
			// 接口
			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			// 拼接8583报文放入请求对象
			requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow, "B02");
			LefuLogger.i("current-purchase-time:" + AppContext.timeTrace);
			LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
			ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl.send(requestSignPicBean);
			LefuLogger.i("debug- send" + responseSignPicBean.responseCode);

			// Success needs two codes: "00" from the server wrapper, then "00" in the decoded 8583
			// response. A non-00 wrapper code gives E33#code, except "10", which is shown as an
			// operator timeout. A non-00 inner code gives E32#code.
			if ("00".equals(responseSignPicBean.responseCode)) {
				// step6 返回处理
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
				LefuLogger.i("debug- send2" + resUnionPayBean.responseCode);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					// 成功处理
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);

				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E32#" + resUnionPayBean.getResponseCode());

				}

			} else if ("10".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E049"));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#" + responseSignPicBean.responseCode);

			}
		} catch (MacCheckException e) {
			// A POS MAC error has already been reported through onError.
			if (macFailed) {
				return;
			}
			// errorType 1 selects the 8583 MAC message; any other type gets the phone-side MAC
			// message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));

			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			// Any other failure, including a null response, ends as E48.
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E48");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same cancel confirmation as the header button, and returning true
		// keeps the key from closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCancelDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);// 返回退出
	}

	private class MyOnTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			// A tap with no move does not enable the buttons, and returning false lets the canvas
			// still receive the event for drawing.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			showCancelDialog();
			break;
		case R.id.clear:
			// Clearing puts the buttons back to the gray state, so a new move is needed before
			// confirming again.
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

	/**
	 * 通知POS生成mac
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Resetting first keeps a failure or a MAC left from an earlier call from ending this
		// call's polling.
		macFailed = false;
		oldMac = null;
		mac = null;
		// Sixteen zero hex characters, which is 8 zero bytes, are appended to the XOR source
		// before it is converted to bytes for the device.
		AppContext.lfMposApi.TYMposCalculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError(int errorCode, String errorMessage) {
				// Posts the failure and stops the polling loop below.
				macFailed = true;
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E66#" + errorCode);
			}

			@Override
			public void onCalcMacSucc(byte[] src) {
				try {
					// The device returns the MAC as ASCII text bytes, and it is kept as a string
					// for the encoder.
					oldMac = new String(src, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});

		// 轮询等待POS返回新的mac，被中断时不计次
		int i = 0;
		// Polls about every 200 ms, up to 101 counted rounds (roughly 20 s). Interrupted sleeps
		// are not counted. Both fields are cleared first, so a stale value from an earlier call is
		// not reused. On timeout null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					break;
				}
				if (null != oldMac) {
					mac = oldMac;
					return mac;
				}
				i++;
			} catch (InterruptedException e) {
			}

		}

		// mac is only set just before the early return, so reaching this line after a device error
		// or a timeout yields null.
		return mac;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog when the activity leaves the foreground, including when it
		// moves on to the next screen.
		Tools.closeDialog();
		super.onPause();
	}

	/**
	 * Asks for garbage collection and drops the Handler reference before the normal finish.
	 */
	public void finish() {
		System.gc();
		handler = null;
		super.finish();
	}

}
