/*
 * Collects a handwritten signature for a card trade, turns it into a compact image file, and
 * uploads it to the server inside an ISO 8583 message. Input comes from intent extras: signFlag
 * chooses between resending a signature stored on the device (0), signing an order picked from the
 * order list (1), or signing the trade just made (any other value, 2 by default). On confirm, a
 * worker thread runs takeScreenShot and then buildData. The result goes back as a Message to
 * handler, which updates the screen on the main thread. While the message is encoded,
 * generateMacWithPos is called back through InteractWithPos and waits for the POS device's
 * listener.
 */
package com.bramelin.mobile.ui.n38;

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

import cn.welvimex.tech.api.dao.EventListener;

import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.LefuLogger;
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
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.ElecSignNew;
import com.bramelin.okhttp.responseBean.TradeItemBean;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class N38Sign extends Activity implements View.OnClickListener, InteractWithPos {

	private ElecSignNew elecSign = null;

	/**
	 * Only 0 and 1 take their trade details from toSignOrderInfo; 0 also skips drawing and resends
	 * the stored signature at once.
	 */
	private int signFlag = 2;

	private static final int SIGN_SUCCESS = 1;

	private static final int SIGN_FAILED = -1;
	
	/**
	 * Sent only with the other codes the handler understands; buildData and takeScreenShot post
	 * SIGN_SUCCESS or SIGN_FAILED only.
	 */
	private static final int NO_SIGNAGUTER = -2;

	private TradeItemBean toSignOrderInfo = null;

	/**
	 * srcmapPath, monochromeMapPath and jbgPath are fixed names under the app's files directory,
	 * so each run overwrites the last run's files.
	 */
	private String srcmapPath;

	private String jbgPath;

	private String fileDir;

	private String monochromeMapPath;

	/**
	 * JBIG bytes read back from jbgPath by takeScreenShot; buildData hex-encodes them when
	 * signFlag is not 0.
	 */
	private byte[] signPic;

	private String retrievalReferenceNumber;

	private String mac = null;

	/**
	 * oldMac is written by the device callback, and the polling loop in generateMacWithPos copies
	 * it into mac once it is non-null.
	 */
	private String oldMac = null;

	/**
	 * Set on the device callback's thread and read by the polling thread and by buildData's catch
	 * block, hence volatile.
	 */
	private volatile boolean macTimeout = false;

	/**
	 * When it equals "kc", the upload uses BusinessSJCzSignPicImpl and the result opens
	 * UIKcSuccessOrFail instead of the result dialog.
	 */
	private String activityFlag;

	/**
	 * Created on the main thread, so handleMessage runs there even though every message comes from
	 * a worker thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Closes the progress dialog and flags the order list for refresh for every message
			// code, before the switch.
			Tools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
			case NO_SIGNAGUTER:
				Tools.showToast(N38Sign.this, getString(R.string.plz_sign));
				break;
			case SIGN_SUCCESS:
				// The check keeps undoCount from going below zero.
				if (AppContext.undoCount > 0)
					AppContext.undoCount--;
				deleteTempFile(true);

				if ("kc".equals(activityFlag)) {
					Intent intent = new Intent(N38Sign.this,
							UIKcSuccessOrFail.class);
					intent.putExtra("state", "succ");
					startActivity(intent);
					finish();
				} else {
					showResultDialog(getString(R.string.sign_success));

				}

				break;

			case SIGN_FAILED:

				// The stored hex signature is kept on failure, so a later run with signFlag 0 can
				// read it back and resend it.
				deleteTempFile(false);

				// errMsg is a code such as ":N19" or a localized text, and it is inserted into
				// R.string.sign_failed.
				String errMsg = msg.obj == null ? "" : (String) msg.obj;

				if ("kc".equals(activityFlag)) {
					Intent intent = new Intent(N38Sign.this,
							UIKcSuccessOrFail.class);
					intent.putExtra("state", "fail");
					startActivity(intent);
					finish();
				} else {
					showResultDialog(getString(R.string.sign_failed,
							errMsg));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The JBIG file is always removed; the stored signature under "sign_pic_" plus the retrieval
	 * reference number is removed only after a successful upload.
	 */
	private void deleteTempFile(boolean needClearData) {
		File file = new File(this.jbgPath);
		if (file.exists()) {
			file.delete();
		}

		if (needClearData) {
			LefuLogger.info("del sign-pic data from local, key:"
					+ ("sign_pic_" + retrievalReferenceNumber));
			AppContext.commonDelData(N38Sign.this, "sign_pic_"
					+ retrievalReferenceNumber);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign);
		setupViews();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext
				.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
		// All three working files go in internal storage, which needs no storage permission.
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";

		jbgPath = fileDir + "test.jbg";

		monochromeMapPath = fileDir + "signature.bmp";

		TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_header_title);
		title.setText("电子签名");
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);
		elecSign.setOnTouchListener(new MyOnTouchListener());
		Intent intent = getIntent();
		// For signFlag 0 and 1 this value is replaced below by the order's external id, which also
		// becomes part of the storage keys.
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		activityFlag = intent.getStringExtra("activity_flag");
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
			// These AppContext values are what buildData reads into the message fields, so they
			// must be set before buildData runs.
			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
			// Reads the stored field-55 data for this order under "sign_f55_" plus the reference
			// number.
			AppContext.field55ForSign = AppContext.commonReadData(N38Sign.this,
					"sign_f55_" + retrievalReferenceNumber);
		}
		((TextView) findViewById(R.id.amount))
				.setText(AppContext.amountForShow);

		// signFlag 0 shows no drawing step and has no watermark: it sends the stored signature at
		// once on a background thread, behind a dialog that cannot be cancelled.
		if (signFlag == 0) {
			Tools.showDialogUnCancelable(this);
			new Thread() {
				@Override
				public void run() {
					buildData();
				}
			}.start();
		} else {
			// For an order this is the trade date without dashes followed by the external id; a
			// fresh trade passes its own "uniqueSrc" extra.
			String uniqueSrc;
			if (signFlag == 0 || signFlag == 1) {
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")
						+ toSignOrderInfo.getExternalId();
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}
			// The BCD form must be at least eight bytes long, or the second arraycopy throws.
			// Bytes 0–3 and bytes 4–7 are combined by getXorbyte into four bytes, which are shown
			// as hex as the watermark.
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
	 * 监听电子签名区域触屏事件. 手指移动时隐藏灰色按钮, 显示可用的清除和确认按钮.
	 **/
	private class MyOnTouchListener implements View.OnTouchListener {
		/**
		 * Returning false leaves the event unconsumed, so the canvas still gets it and draws the
		 * stroke; this listener only switches the buttons to their active forms.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.clear_gray).setVisibility(View.GONE);
				findViewById(R.id.clear).setVisibility(View.VISIBLE);
				findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}
			return false;
		}
	}

	/** 显示签名结果对话框 */
	private void showResultDialog(String content) {
		// Re-enables the canvas and shows the result as a toast and as a two-button dialog.
		Tools.closeDialog();
		elecSign.setEnabled(true);
		Tools.showToast(this, content);
		new SignDialog.Builder(this)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// "Continue" is blocked while undoCount is above zero, that is,
								// while other trades still have no uploaded signature.
								if (AppContext.undoCount > 0) {
									Tools.showNotify(
											N38Sign.this,
											getString(R.string.check_sign_tips));
								} else {
									// VIP flag "S" or "Y" opens the VIP consume screen with the
									// stored VIP content; any other flag opens the standard one.
									if (TextUtils.equals("S",
											AppContext.getVipFlag())
											|| TextUtils.equals("Y",
													AppContext.getVipFlag())) {
										Intent intent = new Intent(
												N38Sign.this,
												ConsumeScreenVip.class);
										intent.putExtra("content",
												AppContext.getVipContent());
										startActivity(intent);
									} else {
										startActivity(new Intent(
												N38Sign.this,
												ConsumeScreen.class));
									}
									finish();
								}
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(N38Sign.this,
										UITradeManageActivity.class));
								finish();
							}
						}).create().show();
	}

	/**
	 * Opened by the back button or back key on a fresh trade (signFlag other than 0 or 1). OK
	 * leaves for the trade list; the other button closes the dialog so the user can keep signing.
	 */
	private void showCancelDialog() {
		// 整个dialog布局
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogContent = inflater.inflate(R.layout.dialog_content, null);
		TextView content = (TextView) dialogContent
				.findViewById(R.id.dialog_content_tv);
		content.setText(R.string.reversale_tips);

		new AlertDialog.Builder(this)
				.setCustomTitle(dialogContent)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(N38Sign.this,
										UITradeManageActivity.class));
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

	private void btnClick() {
		// Checks run in order and each one stops at the first failure. For example, a signature
		// that crosses the watermark but has only 5 strokes gets the stroke_limit toast and sends
		// nothing.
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

		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
			return;
		}
		// Uploading needs the POS device, because the message MAC comes from it.
		if (AppContext.posExist) {
			Tools.showDialogUnCancelable(this);
			new Thread() {
				@Override
				public void run() {
					try {
						takeScreenShot();
					} catch (Exception e) {
						// Any exception while building the image is reported as ":N19", the same
						// code takeScreenShot posts when a conversion step fails.
						UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N19");
					}
				}
			}.start();
		} else {
			Tools.showToast(this, getString(R.string.device_out));
		}

	}

	public void takeScreenShot() throws Exception {

		// Runs the chain view bitmap, black and white, byte rows, sign.bmp, decoded bitmap,
		// signature.bmp, test.jbg; each file is the input of the next step.
		Bitmap bm = elecSign.getViewBitmap(true);

		Bitmap bitmap = PicTools.convertToBlackWhite(bm);

		byte[][] imgData = Compressor.img2Byte(bitmap);

		// The black and white bitmap is recycled once its bytes are taken out, since only the file
		// form is used after this.
		bitmap.recycle();

		Compressor.writeBytesToBmp(imgData, srcmapPath);

		// 将上一步保存的单色bitmap，进行转换，生成jbg文件

		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);

		if (inputBitmap != null) {

			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap,
					this.monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(this.monochromeMapPath,
						this.jbgPath);
				// A status of 0 from bmp2jbg means success; any other value falls through to the
				// ":N19" failure below.
				if (status == 0) {
					// 转换成功，readFileSdcard jbgPath
					signPic = Tools.readFileSdcard(this.jbgPath);

					buildData();
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N19");
	}

	/**
	 * Runs on a worker thread and blocks on the network and on the POS MAC; each outcome ends in
	 * exactly one SIGN_SUCCESS or SIGN_FAILED message, except a MAC timeout, which isTimeout has
	 * already reported.
	 */
	private void buildData() {
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			extendPayBean.setTransType(TransType.SIGNATURE);

			// field2
			unionPayBean.setPan(AppContext.debitCardNoField2);
			// field4
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			// field60--batchNo
			unionPayBean.setBatchNo(AppContext.batchNo);

			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// field41
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			// field42
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			// MessageCode
			unionPayBean.setMsgTypeCode("22");

			String signData;
			if (signFlag == 0) {
				LefuLogger.info("read sign-pic data from local, key:"
						+ ("sign_pic_" + retrievalReferenceNumber));
				signData = AppContext.commonReadData(N38Sign.this, "sign_pic_"
						+ retrievalReferenceNumber);
				LefuLogger.info("read sign-pic data from local, value:"
						+ signData);
			} else {
				LefuLogger.info("save sign-pic data to local, key:"
						+ ("sign_pic_" + retrievalReferenceNumber));
				signData = ISO8583Utile.bytesToHexString(signPic);
				LefuLogger.info("debug- sign size:" + signData.length());
				// Hex text over 3000 characters is refused before anything is saved or sent.
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.sign_tips_data_too_long));
					return;
				}
				// Saved before sending, so if the upload fails the same signature can be resent
				// later with signFlag 0.
				AppContext.commonSaveData(N38Sign.this, "sign_pic_"
						+ retrievalReferenceNumber, signData);
				LefuLogger.info("save sign-pic data to local, value:"
						+ signData);
			}
			unionPayBean.setSwitchingData(signData);
			extendPayBean.setUnionPayBean(unionPayBean);

			// The encoder gets this activity as its InteractWithPos, which is how
			// generateMacWithPos is called during encoding.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			LefuLogger.info("debug- sign size:" + signData.length());

			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();

			// 设备唯一键...
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			// 登陆秘钥
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			// macK值
			requestSignPicBean.macKey = AppContext.getMacKey();
			// 操作员
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();
			// 数据8583
			if(signFlag ==0||signFlag==1){
				// Stored orders pass the fixed string "3000" where a fresh trade passes
				// AppContext.timeTrace.
				requestSignPicBean.setData(sendData,"3000");
				}else{
					requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
					}

			LefuLogger.info("current-purchase-time:" + AppContext.timeTrace);
			ResponseSignPicBean responseSignPicBean;

			if ("kc".equals(activityFlag)) {
				BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			} else {
				BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
				LefuLogger.info("debug- encoding2");
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			}
			LefuLogger.info("debug- send" + responseSignPicBean.responseCode);
			// Two levels of result: the server's responseCode must be "00", and then the decoded
			// 8583 reply's own response code must be "00" too.
			if ("00".equals(responseSignPicBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
				LefuLogger.info("debug- send2" + resUnionPayBean.responseCode);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					// 上传成功
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					// 上传失败
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,":N20#" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseSignPicBean.responseCode) || "02".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_other_code));
			}
		} catch (MacCheckException e) {
			// errorType 1 is shown as a phone MAC error; any other type as an 8583 MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			// 超时
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_net));
		} catch (Exception e) {
			LefuLogger.error("fatal err:", e);
			// When the POS MAC timed out, isTimeout has already posted pos_standby, so no second
			// failure message is sent.
			if (!macTimeout)
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,":N21");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			Tools.dataCount(this, AppContext.event_id, "sign_n38", "返回");
			// Fresh trades get a confirm dialog; order-list and resend flows go straight back to
			// the trade list.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		case R.id.clear:
			Tools.dataCount(this, AppContext.event_id, "sign_n38", "重新签名");
			// Clearing the canvas also puts the gray buttons back, and they stay until the next
			// move event.
			elecSign.clearCanvas();
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			break;
		case R.id.sign_sure:
			Tools.dataCount(this, AppContext.event_id, "sign_n38", "确认签名");
			btnClick();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Volume keys are consumed and do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handled like the header back button, and returning true stops the default
			// finish.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			return true;
		}
		b = super.onKeyDown(keyCode, event);
		return b;

	}

	/**
	 * Blocks the calling thread, polling every 200 ms for up to 101 rounds, about 20 seconds. Both
	 * fields are cleared first, so each call waits for a fresh value. It must not run on the main
	 * thread.
	 */
	public String generateMacWithPos(String macXORSource) {
		oldMac = null;
		mac = null;
		macTimeout = false;
		// The callback may come on another thread, so it only sets fields; this thread polls them.
		AppContext.deviceDao.getMACValue(macXORSource, 3,
				new EventListener.MacListener() {

					@Override
					public void isTimeout(boolean flag) {
						if (flag) {
							UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
									getString(R.string.pos_standby));
							// On a device timeout the failure is posted at once.
							macTimeout = true;
						}
					}

					@Override
					public void getMacValue(String result) {
						oldMac = result;
						LefuLogger.info("call back oldMac" + oldMac);
					}
				});

		int index = 0;
		while (index <= 100) {
			try {
				Thread.sleep(200);
				LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macTimeout) {
					break;
				} else if (oldMac == null) {
					index++;
				} else {
					// A non-null result ends the wait at once, so a reply that arrives fast costs
					// one 200 ms sleep.
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				// an interrupted wait is retried without counting
			}
		}
		// The exception goes up through the encoder to buildData, where the macTimeout check keeps
		// it from being reported a second time.
		if (macTimeout) {
			throw new IllegalStateException("pos mac timeout");
		}
		LefuLogger.info("generate mac: " + mac);
		// If no result arrives within the 101 rounds, this returns null.
		return mac;
	}

	protected void onPause() {
		// The progress dialog is closed whenever the screen leaves the foreground, then Umeng
		// records the page end and pause.
		Tools.closeDialog();
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	public void finish() {
		System.gc();
		// The handler is dropped when the activity finishes.
		handler = null;
		super.finish();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause so Umeng records the time this page was shown.
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}
}
