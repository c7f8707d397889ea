/*
 * Captures a customer's handwritten signature on an ElecSign canvas, turns it into a JBIG image
 * and sends it with the transaction's fields as an ISO 8583 signature message through one of two
 * business clients. setupViews reads the intent extras, and signFlag picks the path: 0 resends the
 * locally saved field 55 and picture at once on a background thread, while 1 and 2 wait for the
 * user to sign over a watermark and press confirm. The confirm button runs btnClick, then a worker
 * thread runs takeScreenShot and buildData, and every outcome is posted as a message to handler,
 * which picks the next screen on the main thread. generateMacWithPos asks the card reader for a
 * MAC and polls until it arrives, and the activity passes itself as the InteractWithPos to
 * PosMessageEncoder and PosMessageDecoder. The threads share signPic, the AppContext globals and
 * the MAC fields.
 */
package com.lansavex.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.jni.JbigTools;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.lansavex.bramelin.mobile.client.business.BusinessSJCzSignPicImpl;
import com.lansavex.bramelin.mobile.client.business.BusinessSignPicImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.lansavex.bramelin.mobile.ui.UIRzInfoActivity;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.BitmapConvertor;
import com.lansavex.bramelin.mobile.utils.Compressor;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.PicTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;
import com.mf.mpos.lefu.CalcMacListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class MFSign extends Activity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Drawing canvas; it gives the signature bitmap and reports whether the user signed and
	 * whether the strokes cover the watermark.
	 */
	private ElecSign elecSign = null;

	/** 签名成功 **/
	private static final int SIGN_SUCCESS = 1;
	/** 签名失败 **/
	private static final int SIGN_FAILED = -1;
	/** 没有签名档 **/
	private static final int NO_SIGNAGUTER = -2;

	/**
	 * 签名校验用到的文件存储路径
	 */
	private String fileDir;
	/**
	 * Intermediate bitmap written from the canvas pixels and decoded again before the monochrome
	 * conversion.
	 */
	private String srcmapPath;
	/**
	 * JBIG output that is read into signPic and deleted by deleteTempFile after each result.
	 */
	private String jbgPath;
	/** 单色位图原文件 **/
	private String monochromeMapPath;
	/** 检索参考号 **/
	private String retrievalReferenceNumber;
	/** 消费成功标志 **/
	private String activityFlag;
	/** 签名档图片 **/
	private byte[] signPic;

	/**
	 * signFlag= 0; 需要签名，使用本地保存的签名数据
	 * signFlag= 1; 重新签名
	 * signFlag= 2; 正常签名
	 */
	private int signFlag = 2;

	/**
	 * 需要签名联的交易信息
	 */
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

	/**
	 * mac is the value returned to the encoder; oldMac and macFailed are volatile because the
	 * reader's listener writes them while another thread polls them.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	/**
	 * Comes from the intent for a normal signature, is saved under "sign_f55_" plus the reference
	 * number for IC cards, and is read back from that key when signFlag is 0.
	 */
	private String field55ForSign;

	/**
	 * Defaults to 21; the value 92 sends the user to UIRzInfoActivity on success, failure and
	 * confirmed cancel instead of the usual screens.
	 */
	private int currentBusinessType;

	/**
	 * Taken from the "ICFlag" extra and only forwarded to UIRzInfoActivity; buildData tests
	 * AppContext.cardType instead.
	 */
	private String cardType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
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

		// Fixed names in the app's private files directory, so each signing overwrites the
		// previous run's files.
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		Intent sigIntent = getIntent();
		retrievalReferenceNumber = sigIntent
				.getStringExtra("retrievalReferenceNumber");
		activityFlag = sigIntent.getStringExtra("activity_flag");
		signFlag = sigIntent.getIntExtra("signFlag", 2);
		cardType = sigIntent.getStringExtra("ICFlag");
		field55ForSign = sigIntent.getStringExtra("field55ForSign");

		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);

		// For resends and re-signs the order arrives as a serialized extra and must be present;
		// its fields overwrite the AppContext globals that buildData and printLog read, and its
		// order number becomes the reference number used in the storage keys.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) sigIntent
					.getSerializableExtra("toSignOrderInfo");

			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.amountForShow = toSignOrderInfo.amount;
			AppContext.amount = MeTools
					.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			AppContext.batchNo = toSignOrderInfo.batchNo;
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
		}
		((TextView) findViewById(R.id.amount))
				.setText(AppContext.amountForShow);

		// 如果是需签名的交易，则从本地文件中获取field 55 的域
		if (signFlag == 0) {
			// No drawing is needed here, so the spinner goes up and buildData runs straight away
			// off the main thread because it does network I/O.
			MeTools.showDialogUnCancelable(MFSign.this);
			new Thread() {
				public void run() {
					buildData();
				}
			}.start();
		} else {
			// This branch handles signFlag 1 and 2, so the inner test is true only for 1.
			String uniqueSrc;
			if (signFlag == 0 || signFlag == 1) {
				// Characters 5 to 9 of the order time, minus dashes, are prefixed to the order
				// number; for a time laid out as year-month-day this gives the four month and day
				// digits.
				uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10)
						.replace("-", "") + toSignOrderInfo.orderNo;
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}

			// The BCD form must hold at least 8 bytes or the copies below throw; its first and
			// second 4 bytes are combined by getXorbyte and the hex text becomes the watermark
			// that isViaWaterMask later checks.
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
	 * 显示成功失败
	 */
	private void showResultDialog(String content) {
		// 关闭之前的框
		MeTools.closeDialog();
		// Turns the canvas back on so the screen is usable behind the dialog.
		elecSign.setEnabled(true);
		MeTools.showToast(this, content);
		// Both buttons finish this activity, one back to a new consume screen and one to the order
		// list.
		new SignDialog.Builder(this).setPositiveButton(R.string.consume_next,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A VIP flag of "S" or "Y" picks the VIP consume screen and passes it the
						// stored VIP content.
						if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
							Intent vip = new Intent(MFSign.this,ConsumeScreenVip.class);
							vip.putExtra("content", AppContext.getVipContent());
							startActivity(vip);
						} else {
							startActivity(new Intent(MFSign.this,
									ConsumeScreen.class));
						}
						finish();
					}

				}).setNegativeButton(R.string.refresh_order_list,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(MFSign.this,
								MeOrderScreen.class));
						finish();
					}
				}).create().show();
	}

	/**
	 * 显示是否至今退出的警告dialog
	 */
	private void showCancelDialog() {
		// Shown only on back press during a normal signature; confirming abandons the signature
		// and leaves the screen.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.me_dialog_content, null);
		((TextView) contentView.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this)
				.setCustomTitle(contentView)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 返回并刷新订单列表
								if (currentBusinessType == 92) {
									Intent rzInfo = new Intent(MFSign.this,
											UIRzInfoActivity.class);
									rzInfo.putExtra("ICFlag", cardType);

									startActivity(rzInfo);
								}else {
									startActivity(new Intent(MFSign.this,
											MeOrderScreen.class));
								}
								finish();
							}
						})
				.setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 取消退出
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Checks run in order: something drawn, watermark covered, network up, reader linked; each
	 * failure toasts or redirects and sends nothing.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			MeTools.showToast(this, getString(R.string.sign_tips));
			return;
		} else if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(this, getString(R.string.resign_tips));
			return;
		}

		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}

		if (MeTools.checkBtLink(MeDevizeType.MF)) {
			MeTools.showDialogUnCancelable(MFSign.this);
			// 启动线程处理后续业务
			new Thread() {
				public void run() {
					try {
						// Any exception from capture, conversion or sending is logged and reported
						// as NO_SIGNAGUTER with code F6, which keeps the user on this screen.
						takeScreenShot();
					} catch (Exception e) {
						MeA.e("sign err:", e);
						UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
								getString(R.string.sign_failed, "F6"));
					}
				}
			}.start();
		} else {
			// Without a Bluetooth link the reader search opens with request code 200, and
			// onActivityResult calls btnClick again on success so every check runs anew.
			Intent switchIntent = new Intent(this, BtSearchMF.class);
			switchIntent.putExtra("REQUEST_CODE", 200);
			startActivityForResult(switchIntent, 200);
		}
	}

	/**
	 * Converts the canvas to black and white, writes sign.bmp, converts it to the monochrome
	 * signature.bmp and encodes that as JBIG. The upload runs only if every step succeeds and
	 * bmp2jbg returns 0; otherwise NO_SIGNAGUTER is posted.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		bm = PicTools.convertToBlackWhite(bm);
		byte[][] imgData = Compressor.img2Byte(bm);
		// The pixels now live in imgData, so the bitmap's memory is released before the file work.
		bm.recycle();

		Compressor.writeBytesToBmp(imgData, srcmapPath);
		// Decoding the file just written confirms that it exists and can be read; null ends in the
		// NO_SIGNAGUTER message below.
		Bitmap bitmap = BitmapFactory.decodeFile(srcmapPath);
		if (bitmap != null) {
			BitmapConvertor bc = new BitmapConvertor();
			boolean flag = bc.convertBitmap(bitmap, monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (status == 0) {
					signPic = MeTools.readFileSdcard(jbgPath);
					// Sending runs on the same worker thread, so the spinner stays up until
					// handler receives the result.
					buildData();
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
	}

	/**
	 * Built on the main thread when the activity is created, so handleMessage runs there; it
	 * closes the spinner and marks the orders for refresh before any branch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			MeTools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
			case SIGN_SUCCESS:
				// 如果是业务表中的状态为开卡中,则执行RzInfo
				if (currentBusinessType == 92) {
					Intent rzInfo = new Intent(MFSign.this,
							UIRzInfoActivity.class);
					rzInfo.putExtra("ICFlag", cardType);

					startActivity(rzInfo);

					finish();
				} else {
					// Success removes the JBIG file and the saved field 55 and picture, since they
					// are no longer needed for a resend.
					deleteTempFile(true);
					if ("kc".equals(activityFlag)) {
						Intent it = new Intent(MFSign.this,
								UIKcSuccessOrFail.class);
						it.putExtra("state", "succ");
						startActivity(it);
						finish();
					} else {
						showResultDialog(getString(R.string.sign_success));
					}
				}
				break;
			case SIGN_FAILED:
				if (currentBusinessType == 92) {
					Intent rzInfo = new Intent(MFSign.this,
							UIRzInfoActivity.class);
					rzInfo.putExtra("ICFlag", cardType);

					startActivity(rzInfo);

					finish();
				} else {
					// Failure keeps the saved field 55 and picture, so a later run with signFlag 0
					// can resend them without a new signature.
					deleteTempFile(false);
					String errorMsg = "";
					if (msg.obj == null) {
						errorMsg = "";
					} else {
						errorMsg = (String) msg.obj;
					}
					if ("kc".equals(activityFlag)) {
						Intent it = new Intent(MFSign.this,
								UIKcSuccessOrFail.class);
						it.putExtra("state", "fail");
						startActivity(it);
						finish();
					} else {
						showResultDialog(
								getString(R.string.sign_failed, errorMsg));
					}
				}
				break;
			// Only a toast; the activity stays open so the user can sign again.
			case NO_SIGNAGUTER:
				MeTools.showToast(MFSign.this,
						getString(R.string.plz_sign));
				break;
			default:
				break;
			}
		}

	};



	/**
	 * 删除临时文件，签名成功之后,需要删除保存的字段
	 */
	private void deleteTempFile(boolean needClearData) {
		// The JBIG file is removed on both success and failure.
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		// 只有成功之后才删除保存的内容
		if (needClearData) {
			AppContext.commonDelData(this, "sign_f55_"
					+ retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_"
					+ retrievalReferenceNumber);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed by returning true, and back is handled here, so neither reaches
		// the default handling.
		boolean res = true;
		/** 返回键 **/
		switch (keyCode) {
		// 防止音量键点击时弹出对话框
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			// Resends and re-signs return straight to the order list with no prompt; a normal
			// signature asks first.
			if (signFlag == 0 || signFlag == 1) {
				// 返回并刷新订单列表
				startActivity(new Intent(this, MeOrderScreen.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		return res;
	}

	/**
	 * 构造数据
	 */
	private void buildData() {

		try {
			// Runs on a worker thread; it fills a SIGNATURE transaction with message type code 22
			// from the AppContext globals and this activity's fields.
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			extendPayBean.setTransType(TransType.SIGNATURE);
			unionPayBean.setPan(AppContext.debitCardNoField2);
			// 交易金额
			unionPayBean.setAmount(AppContext.amount);
			// 检索参考号
			unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);

			// 批次号
			unionPayBean.setBatchNo(AppContext.batchNo);
			// 系统跟踪号
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// 受卡方终端信息
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			// 受卡机构代码
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

			// 传值域55
			if (signFlag == 2) {
				// Field 55 is saved and sent only when the global card type is IC_CARD; for other
				// cards it is left unset.
				if ("IC_CARD".equals(AppContext.cardType)) {
					AppContext.commonSaveData(this, "sign_f55_"
							+ retrievalReferenceNumber, field55ForSign);
					unionPayBean.setICSystemRelated(field55ForSign);
				}
				// 交换数据
				String signData = ISO8583Utile.bytesToHexString(signPic);
				// The hex picture is checked against 3000 characters before anything is saved or
				// sent; over that limit SIGN_FAILED is posted and no request goes out.
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				// Saved before sending, so if the request fails the same picture can be resent
				// later under the same reference number.
				AppContext.commonSaveData(this, "sign_pic_"
						+ retrievalReferenceNumber, signData);
				unionPayBean.setSwitchingData(signData);
			} else if (signFlag == 1) {
				// A re-sign sends a new picture but no field 55.
				String signData = ISO8583Utile.bytesToHexString(signPic);
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_"
						+ retrievalReferenceNumber, signData);
				unionPayBean.setSwitchingData(signData);
			} else if (signFlag == 0) {
				// A resend reads both values back from storage and ignores signPic, so the stored
				// keys must match the reference number set in setupViews.
				field55ForSign = AppContext.commonReadData(this, "sign_f55_"
						+ retrievalReferenceNumber);
				unionPayBean.setICSystemRelated(field55ForSign);
				String signData = AppContext.commonReadData(this, "sign_pic_"
						+ retrievalReferenceNumber);
				unionPayBean.setSwitchingData(signData);
			}

			unionPayBean.setMsgTypeCode("22");

			extendPayBean.setUnionPayBean(unionPayBean);

			byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
					MFSign.this);

			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();
			// The second value passed to setData is "3000" for resends and re-signs and the
			// purchase time trace for a normal signature.
			if (signFlag == 0 || signFlag == 1) {
				requestSignPicBean.setData(sendData, "3000");
			} else {
				requestSignPicBean.setData(sendData,
						String.valueOf(AppContext.timeTrace));
			}
			printLog(requestSignPicBean);

			MeA.i("current-purchase-time:"
					+ AppContext.timeTrace);

			ResponseSignPicBean responseSignPicBean;
			// The "kc" flag selects BusinessSJCzSignPicImpl; everything else uses
			// BusinessSignPicImpl.
			if ("kc".equals(activityFlag)) {
				BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
				responseSignPicBean = businessSignPicImpl
						.send(requestSignPicBean);
			} else {
				BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
				responseSignPicBean = businessSignPicImpl
						.send(requestSignPicBean);
			}

			// Success needs two "00" codes: the server's response code, then the response code
			// inside the decoded 8583 message; a bad inner code is reported as E68 and an unknown
			// outer one as E69.
			if ("00".equals(responseSignPicBean.responseCode)) {
				// 通知手机解析8583
				UnionPayBean resUnionPayBean = PosMessageDecoder
						.decoding(responseSignPicBean.msg8583, MFSign.this);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#"
							+ resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));// 手机端计算MAC
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#"
						+ responseSignPicBean.responseCode);
			}

		} catch (MacCheckException macException) {
			// errorType 1 is reported as the phone's MAC error and any other type as the 8583 MAC
			// error; timeouts report a network error and any other exception is logged and
			// reported as E70.
			if (1 == macException.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException timeOutException) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					getString(R.string.error_net));
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
		}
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
		default:
			break;
		}
	}

	@Override
	public String generateMacWithPos(String src) {
		// Clears the previous result first so a stale MAC or failure is never returned.
		oldMac = null;
		mac = null;
		macFailed = false;
		// Sixteen zero hex digits, eight zero bytes, are appended to the source before the reader
		// computes the MAC.
		AppContext.mfapi.MfcalculateMac(MeTools
				.hexString2ByteArray(src + "0000000000000000"),
				new CalcMacListener() {
					public void onError(int arg0, String arg1) {
						// Reported once, by buildData, when the null MAC fails the encoding.
						macFailed = true;
					};

					public void onCalcMacSucc(byte[] mac) {
						try {
							// The reader's MAC bytes are read as ASCII text; the polling loop
							// picks the value up from oldMac.
							oldMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}
				});
		// 等待计算完成，被中断时不计次数
		int i = 0;
		// Polls every 200 ms for up to 101 counted rounds, about 20 seconds, returning null on a
		// reported error or timeout; it blocks, so it must not run on the main thread.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					return null;
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	@Override
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		System.gc();
		// After this any message posted to handler goes nowhere.
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the reader search started with code 200 and ending in RESULT_OK retries the confirm
		// flow.
		if (resultCode == RESULT_OK && requestCode == 200) {
			btnClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Most values come from the AppContext globals rather than the bean, and card number, ID,
	 * field 55 and validity are masked with asterisks.
	 */
	public static void printLog(RequestSignPicBean requestTransBean) {
		StringBuffer sb = new StringBuffer();
		sb.append(
				"requestTransBean.operatorCode:"
						+ requestTransBean.operatorCode)
				.append(" requestTransBean.field5 "
						+ requestTransBean.field5)
				.append(" .idNoForCCPB ***")
				.append(" .batchNo " + AppContext.batchNo)
				.append(" .creditCardNoField48 ***")
				.append(" .getStoreCode " + AppContext.getStoreCode())
				.append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .systemTrackingNumber "
						+ AppContext.systemTrackingNumber)
				.append(" .amount " + AppContext.amount)
				.append(" .field55 ***")
				.append(" .panSerial " + AppContext.panSerial)
				.append(" .validity ***");
		MeA.i(sb.toString());
	}
}
