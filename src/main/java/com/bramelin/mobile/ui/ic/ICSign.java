/*
 * Captures a handwritten signature for a card payment, turns it into a compressed JBIG image and
 * sends it with the transaction's fields as an ISO 8583 signature message. The signFlag intent
 * extra picks the mode: 2 signs a fresh payment, 1 signs an existing order, and 0 resends stored
 * data without drawing. In modes 2 and 1 the picture (and in mode 2 the IC field 55 data) is saved
 * locally, keyed by the retrieval reference number, before sending. The network work runs on a
 * background thread, and its result returns to the main thread through the Handler. The MAC for
 * the message comes from the card reader through generateMacWithPos, which polls shared volatile
 * fields until the reader's callback delivers a new value.
 */
package com.bramelin.mobile.ui.ic;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dornenex.pos.listener.CalcMacListener;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.bramelin.mobile.client.business.BusinessSJCzSignPicImpl;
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
import java.io.UnsupportedEncodingException;

/**
 * Acts as the signing screen and as the InteractWithPos implementation, so the same instance is
 * handed to the encoder and the decoder.
 */
public class ICSign extends Activity implements View.OnClickListener, InteractWithPos {

	// 签名成功
	private static final int SIGN_SUCCESS = 1;
	// 签名失败
	private static final int SIGN_FAILED = -1;

	/**
	 * Read from the intent with a default of 21; the value 92 sends both success and failure to
	 * UIRzInfoActivity with cardType instead of showing result dialogs.
	 */
	private int currentBusinessType;

	// 电子签名组件
	private ElecSignNew elecSign = null;
	/**
	 * Suffix of the local storage keys "sign_f55_" and "sign_pic_"; in modes 0 and 1 it is
	 * replaced by the order's external id.
	 */
	private String retrievalReferenceNumber;
	/**
	 * 文件存放目录
	 */
	private String fileDir;

	private String cardType;

	/**
	 * 源bmp文件的路径
	 */
	private String srcmapPath;

	/**
	 * 单色bmp位图的路径
	 */
	private String monochromeMapPath;
	/**
	 * jbg格式的图片的路径
	 */
	private String jbgPath;

	/**
	 * IC field 55 data: in mode 2 it comes from the intent and is saved, in mode 0 it is read back
	 * from storage before sending.
	 */
	private String field55ForSign;

	/**
	 * 签名图片的字节码文件
	 */
	private byte[] signPic;
	/**
	 * 签名方式，默认为2；0为直接上送本地保存的签名数据，1为对已有交易单签名
	 * */
	private int signFlag = 2;

	private String activityFlag;

	/* 为了确保能同步获得返回结果，利用了线程休眠的方式暂停线程，直到oldMac与mac不同后将新结果返回 */
	private volatile String oldMac = null;
	/**
	 * Last MAC handed back by generateMacWithPos; a callback value equal to this is not treated as
	 * a new result.
	 */
	private String mac = null;
	/**
	 * Set by the reader's error callback; the polling loop stops on it, and buildData's generic
	 * catch uses it as the failure code.
	 */
	private volatile String macError = null;

	/* 使用交易单对象，在不同的业务流程下，填入不同的实体对象 */
	private TradeItemBean toSignOrderInfo = null;
	/**
	 * Runs on the main thread for results posted by the background thread; it closes the progress
	 * dialog and marks the order list for refresh before routing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 关闭对话框
			Tools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
			case SIGN_SUCCESS:
				// A successful signature lowers the pending count, never below zero;
				// showResultDialog reads it to decide whether a new sale may start.
				if (AppContext.undoCount > 0) {
					AppContext.undoCount--;
				}
				// For business type 92 the stored data is deleted and control moves on whether the
				// signature succeeded or failed.
				if (currentBusinessType == 92) {
					deleteTempFile(true);
					Intent in = new Intent(ICSign.this, UIRzInfoActivity.class);
					in.putExtra("ICFlag", cardType);
					startActivity(in);
					finish();
				} else {
					deleteTempFile(true);
					if ("kc".equals(activityFlag)) {
						Intent in = new Intent(ICSign.this, UIKcSuccessOrFail.class);
						in.putExtra("state", "succ");
						startActivity(in);
						finish();
					} else {
						showResultDialog(getString(R.string.sign_success));
					}
				}
				break;
			case SIGN_FAILED:
				if (currentBusinessType == 92) {
					deleteTempFile(true);
					Intent in = new Intent(ICSign.this, UIRzInfoActivity.class);
					in.putExtra("ICFlag", cardType);
					startActivity(in);
					finish();
				} else {
					// Elsewhere a failure keeps the stored picture and field 55 data, so the same
					// signature can later be resent in mode 0.
					deleteTempFile(false);
					// msg.obj carries a code or message such as "F6" or "E68#xx"; a null becomes
					// an empty string in the dialog text.
					String error = (msg.obj == null) ? "" : (String) msg.obj;
					if ("kc".equals(activityFlag)) {
						Intent in = new Intent(ICSign.this, UIKcSuccessOrFail.class);
						in.putExtra("state", "fail");
						startActivity(in);
						finish();
					} else {
						showResultDialog(getString(R.string.sign_failed, error));
					}
				}
				break;
			}
		};
	};

	/**
	 * Always removes the JBIG file; when deleItemData is true it also removes both stored entries
	 * for the current reference number.
	 */
	private void deleteTempFile(boolean deleItemData) {
		File tmpFile = new File(jbgPath);
		if (tmpFile.exists())
			tmpFile.delete();
		if (deleItemData) {
			String key = "sign_f55_" + retrievalReferenceNumber;
			AppLogger.i("del sign-f55 data from local, key:" + key);
			AppContext.commonDelData(ICSign.this, key);

			key = "sign_pic_" + retrievalReferenceNumber;
			AppLogger.i("del sign-pic data from local, key:" + key);
			AppContext.commonDelData(ICSign.this, key);
		}
	}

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

		// Fixed file names in the app's private directory, so each signature overwrites the files
		// of the previous one.
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		TextView lf_btn = ((TextView) findViewById(R.id.tv_header_left_btn));
		lf_btn.setVisibility(View.VISIBLE);
		lf_btn.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

		// 处理签名按钮样式
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);
		/*** 添加手写监听事件 ***/
		elecSign.setOnTouchListener(new MyOnTouchListener());

		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		activityFlag = intent.getStringExtra("activity_flag");
		cardType = intent.getStringExtra("ICFlag");
		field55ForSign = intent.getStringExtra("field55ForSign");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
		// signFlag为0或1时，需要将交易单数据相关信息导入
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			retrievalReferenceNumber = toSignOrderInfo.getExternalId(); // 单号
			AppContext.batchNo = toSignOrderInfo.getBatchNo(); // 批次号
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo(); // 系统追踪号
		}
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);

		// Mode 0 draws nothing: buildData runs at once on a background thread using only stored
		// data, so signPic is never filled.
		if (signFlag == 0) {
			Tools.showDialogUnCancelable(this);
			new Thread() {

				@Override
				public void run() {
					buildData();
				}

			}.start();
		} else {
			// Watermark code: BCD-encode the source digits, XOR the first four bytes with the next
			// four and hex-encode the result. The source needs at least eight BCD bytes or
			// arraycopy throws. If two digits go in each byte, "1234567887654321" gives 12 34 56
			// 78 XOR 87 65 43 21 = 95 51 15 59, so the code is "95511559".
			String uniqueSrc;
			if (signFlag == 0 || signFlag == 1) {
				uniqueSrc = new StringBuilder(toSignOrderInfo.getTradeDate().replace("-", "")).append(toSignOrderInfo.getExternalId()).toString();
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}
			byte[] bUnSrc = ISO8583Utile.string2Bcd(uniqueSrc);
			byte[] data1 = new byte[4];
			byte[] data2 = new byte[4];
			System.arraycopy(bUnSrc, 0, data1, 0, 4);
			System.arraycopy(bUnSrc, 4, data2, 0, 4);
			String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(data1, data2, 4));
			elecSign.setWaterMarkText(uniqueCode);
		}
	}

	/**
	 * Result dialog: the positive button starts a new sale (the VIP screen when the VIP flag is
	 * "S" or "Y") only when no signatures remain pending; otherwise it shows a reminder and stays.
	 * The negative button opens the trade list.
	 */
	private void showResultDialog(String msg) {
		Tools.closeDialog();
		elecSign.setEnabled(true);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		TextView content = (TextView) layout.findViewById(R.id.dialog_content_tv);
		content.setText(msg);
		AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(layout).setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (AppContext.undoCount <= 0 ) {
							if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
								Intent intent = new Intent(ICSign.this, ConsumeScreenVip.class);
								intent.putExtra("content", AppContext.getVipContent());
								startActivity(intent);
							}else{
								startActivity(new Intent(ICSign.this, ConsumeScreen.class));
							}
							finish();
						} else {
							Tools.showNotify(ICSign.this, getString(R.string.check_sign_tips));
						}
					}
				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(ICSign.this, UITradeManageActivity.class));
						finish();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Asks the user to confirm leaving without signing; OK leaves for the screen that fits the
	 * business type, and the other button only dismisses so signing can go on.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_content, null);
		TextView content = (TextView) layout.findViewById(R.id.dialog_content_tv);
		content.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(layout)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentBusinessType == 92) {
							Intent in = new Intent(ICSign.this, UIRzInfoActivity.class);
							in.putExtra("ICFlag", cardType);
							startActivity(in);
						} else {
							startActivity(new Intent(ICSign.this, UITradeManageActivity.class));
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
	 * Checks in order: something drawn, the watermark check, at least six strokes, network
	 * available, reader connected. Only then does the upload start on a background thread, and any
	 * exception while building the image is reported as "F6".
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			Tools.showToast(ICSign.this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			Tools.showToast(ICSign.this, getString(R.string.resign_tips));
		} else if (elecSign.getStrokeCount() < 6) {
			Tools.showToast(ICSign.this, getString(R.string.stroke_limit));
		} else {
			if (Tools.isNetAvail(ICSign.this)) {
				if (Tools.checkBtLink(DevizeType.IC)) {
					Tools.showDialogUnCancelable(ICSign.this);
					new Thread() {

						@Override
						public void run() {
							try {
								takeScreenShot();
							} catch (Exception e) {
								// 签名存储异常
								UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F6");
							}
						}

					}.start();
				} else {
					Tools.showNotify(ICSign.this, "请先初始化您的刷卡器");
				}
			} else {
				Tools.toastNoNetWork(ICSign.this);
			}
		}
	}

	/**
	 * 进行截屏，并转成jbg文件
	 * 
	 * @throws Exception
	 **/
	public void takeScreenShot() throws Exception {
		/** 截取android的电子签名图片 **/
		Bitmap bm = elecSign.getViewBitmap(true);

		/** 将截取的bmp位图进行处理 **/
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		// Image pipeline: view bitmap, black and white bitmap, 2D byte array, BMP at srcmapPath,
		// decoded again, monochrome BMP from BitmapConvertor, then JBIG at jbgPath.
		byte[][] data2d = Compressor.img2Byte(bitmap);
		// The black and white bitmap is not used after its bytes are extracted, so its memory is
		// released here.
		bitmap.recycle();
		Compressor.writeBytesToBmp(data2d, srcmapPath);

		/** 将保存的bmp图通过BitmapConvertor进行处理 并创建新的bmp 图 **/
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (inputBitmap != null) {
			BitmapConvertor bc = new BitmapConvertor();
			/** 新的bmp图生成 **/
			boolean flag = bc.convertBitmap(inputBitmap, monochromeMapPath);
			/** 将处理之后的bmp图片 转成 jbg图片 **/
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				// Only a jbig status of 0 leads to reading the file and uploading. A failed decode
				// or conversion throws, so the caller reports the failure.
				if (status == 0) {
					// 从文件中读取字节数组
					signPic = Tools.readFileSdcard(jbgPath);
					// buildData runs on the same background thread, which keeps the network call
					// off the main thread.
					buildData();
					return;
				}
			}
		}
		throw new Exception();
	}

	/**
	 * 构建8583签名报文并上送，结果通过handler回传
	 */
	private void buildData() {
		// Every outcome, including the length check and the exceptions, is reported through the
		// handler; nothing is thrown to the caller.
		try {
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

			// 按签名方式保存或读取签名数据
			if (signFlag == 2) {
				// Field 55 is saved and sent only when the global card type is "IC_CARD"; a
				// magnetic card sends the picture alone.
				if ("IC_CARD".equals(AppContext.cardType)) {
					String key = "sign_f55_" + retrievalReferenceNumber;
					AppLogger.i("save sign-f55 data to local, key:" + key);
					AppContext.commonSaveData(ICSign.this, key, field55ForSign);
					AppLogger.i("save sign-f55 data to local, value: ***");
					unionPayBean.setICSystemRelated(field55ForSign);
				}// end if
				String key = "sign_pic_" + retrievalReferenceNumber;
				AppLogger.i("save sign-pic data to local, key:" + key);
				String value = ISO8583Utile.bytesToHexString(signPic);
				AppLogger.i("debug- sign size:" + value.length());
				// 限制签名数据的长度不能超过3000
				if (value.length() > 3000) {
					// The limit is 3000 hex characters, which is 1500 bytes of JBIG data; the
					// check comes before saving, so an oversized picture is never stored.
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				// Saved before sending, and the failure path keeps it, so a failed upload can be
				// retried later in mode 0.
				AppContext.commonSaveData(ICSign.this, key, value);
				AppLogger.i("save sign-pic data to local, value:" + value);
				unionPayBean.setSwitchingData(value);
			} else if (signFlag == 1) {
				// Mode 1 stores and sends only the picture, with the same length limit; no field
				// 55 data is saved or set.
				String value = ISO8583Utile.bytesToHexString(signPic);
				AppLogger.i("debug- sign size:" + value.length());
				if (value.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				String key = "sign_pic_" + retrievalReferenceNumber;
				AppContext.commonSaveData(ICSign.this, key, value);
				AppLogger.i("save sign-pic data to local, key:" + key);
				AppLogger.i("save sign-pic data to local, value:" + value);
				unionPayBean.setSwitchingData(value);
			} else if (signFlag == 0) {// 直接从本地读取保存的数据域
				// Mode 0 reads both values from storage under the current reference number; the
				// length check is not repeated here.
				String key = "sign_f55_" + retrievalReferenceNumber;
				AppLogger.i("read sign-f55 data from local, key:" + key);
				field55ForSign = AppContext.commonReadData(ICSign.this, key);
				AppLogger.i("read sign-f55 data from local, value: ***");
				unionPayBean.setICSystemRelated(field55ForSign);

				key = "sign_pic_" + retrievalReferenceNumber;
				AppLogger.i("read sign-pic data from local, key:" + key);
				String value = AppContext.commonReadData(ICSign.this, key);
				AppLogger.i("read sign-pic data from local, value:" + value);
				unionPayBean.setSwitchingData(value);
			}

			unionPayBean.setMsgTypeCode("22");

			extendPayBean.setUnionPayBean(unionPayBean);

			// This activity is passed in, and since it implements InteractWithPos the encoder can
			// reach generateMacWithPos from here.
			byte[] data = PosMessageEncoder.encoding(extendPayBean, ICSign.this);

			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();

			// 设置上行参数
			if (signFlag == 0 || signFlag == 1) {
				// Modes 0 and 1 pass the fixed string "3000", while mode 2 passes the timeTrace
				// recorded for the purchase.
				requestSignPicBean.setData(data, "3000");
			} else {
				requestSignPicBean.setData(data, String.valueOf(AppContext.timeTrace));
			}
			printLog(requestSignPicBean);
			AppLogger.i("current-purchase-time:" + AppContext.timeTrace);
			ResponseSignPicBean responseSignPicBean;
			// The "kc" flow sends through BusinessSJCzSignPicImpl; every other flow uses
			// BusinessSignPicImpl.
			if ("kc".equals(activityFlag)) {
				BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			} else {
				BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			}
			printLog(requestSignPicBean);
			AppLogger.i("debug- send" + responseSignPicBean.responseCode);
			// Two-level result: an outer code of "00" means the inner 8583 reply is decoded and
			// its own code decides. "01" or "02" outside asks for a new login, and any other outer
			// code fails as "E69#code".
			if ("00".equals(responseSignPicBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, ICSign.this);

				AppLogger.i("debug- send2" + resUnionPayBean.responseCode);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode)) {
				// 需要重新登录
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseSignPicBean.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 marks a MAC failure on the phone side, which needs a new login; other
			// types get the general 8583 MAC message.
			if (e.errorType == 1) {
				// 8583 mac 校验失败,手机端的mac校验失败，此时需要重新登录
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				// 8583 mac 校验失败
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			// 请检查您的网络连接，并重新登录！
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			AppLogger.e("fatal err:", e);
			// A reader MAC error ends up here as an exception, so its "E66#code" is shown in place
			// of the generic "E70".
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, macError != null ? macError : "E70");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys are consumed with no action by returning true; the back key behaves like
		// the header back button.
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (signFlag == 0 || signFlag == 1) {
				// 点击返回回到列表页,此时finish掉签名页面
				startActivity(new Intent(ICSign.this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			Tools.dataCount(this, AppContext.event_id, "sign_ic", "返回");
			if (signFlag == 0 || signFlag == 1) {
				// 点击返回回到列表页,此时finish掉签名页面
				startActivity(new Intent(ICSign.this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		case R.id.clear:
			Tools.dataCount(this, AppContext.event_id, "sign_ic", "重新签名");
			// Resets the stroke count together with the canvas, so the six-stroke rule starts
			// again from zero.
			elecSign.setStrokeCount(0);
			elecSign.clearCanvas();
			// 处理签名按钮样式
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			break;
		case R.id.sign_sure:
			Tools.dataCount(this, AppContext.event_id, "sign_ic", "确认签名");
			btnClick();
			break;
		}
	}

	/**
	 * Only enables the buttons; returning false leaves the touch to the signature view so drawing
	 * still works.
	 */
	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_MOVE) {// 移动
				// 处理签名按钮样式
				findViewById(R.id.clear_gray).setVisibility(View.GONE);
				findViewById(R.id.clear).setVisibility(View.VISIBLE);
				findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}
			return false;
		}
	}

	/***
	 * 获取mac 接口实现
	 */
	@Override
	public String generateMacWithPos(String xorString) {

		// 由pos端计算mac
		macError = null;
		// Sixteen zeros are added to the hex string before conversion, so "ABCD" becomes
		// "ABCD0000000000000000", padded with eight zero bytes. The callbacks run apart from this
		// thread and talk to it only through oldMac and macError.
		AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(xorString + "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError(int errorCode, String arg1) {
				// 终端计算mac错误: polling stops and buildData reports it.
				macError = "E66#" + errorCode;
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				// 计算mac回调
				try {
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// 中断时不计入等待次数
		int i = 0;
		// Polls every 200 ms for up to 101 rounds (about 20 s). A result counts as new only when
		// the callback's value differs from the MAC returned last time. If nothing new arrives in
		// time, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// This exception is not an InterruptedException, so it leaves the loop and the
				// method and reaches buildData's generic catch.
				if (macError != null) throw new IllegalStateException(macError);
				AppLogger.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// No callback yet means the round counts as waiting.
				if (oldMac == null) {
					i++;
					continue;
				} else {
					// A callback value equal to the previous MAC is taken as stale, so two
					// identical MACs in a row wait out the full timeout and yield null.
					if (oldMac.equals(mac)) {
						i++;
						continue;
					} else {
						mac = oldMac;
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}
		AppLogger.i("generate mac: " + mac);
		// i only goes above 100 after 101 rounds with no new value; a break leaves i at 100 or
		// less and returns the new MAC.
		return i > 100 ? null : mac;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog so it does not outlive the visible screen.
		Tools.closeDialog();
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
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
		// A successful return for request code 200 runs the whole confirm flow again, checks
		// included.
		if (resultCode == RESULT_OK && requestCode == 200) {
			btnClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called before and after sending with the same request, so both log lines show the outgoing
	 * data; most values come from AppContext globals, not from the request.
	 */
	public static void printLog(RequestSignPicBean requestTransBean) {
		StringBuffer sb = new StringBuffer();
		// 密钥、证件号、卡号、IC卡数据、有效期、磁道和密码数据不写入日志
		sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
				.append("  requestTransBean.macKey : ***")
				.append(" requestTransBean.loginKey ***")
				.append(" requestTransBean.field5 " + requestTransBean.field5)
				.append(" .idNoForCCPB ***")
				.append(" .batchNo " + AppContext.batchNo)
				.append(" .creditCardNoField48 ***")
				.append(" .getStoreCode " + AppContext.getStoreCode())
				.append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .track2Data ***")
				.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
				.append(" .amount " + AppContext.amount)
				.append(" .field55 ***")
				.append(" .panSerial " + AppContext.panSerial)
				.append(" .validity ***")
				.append(" .pinBlock ***");
		AppLogger.i(sb.toString());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts page and session analytics; onPause ends them as a pair.
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}
}
