/*
 * Collects a handwritten signature, turns it into a JBIG image, and sends it with the
 * transaction's card and amount fields as an ISO 8583 signature message. signFlag picks the mode:
 * 0 resends data saved earlier and skips the canvas, 1 signs an order chosen from the trade list,
 * and 2 signs right after a card payment. Confirming runs takeScreenShot and then buildData on a
 * worker thread. The encoder gets this activity as its InteractWithPos, and generateMacWithPos
 * asks the card reader for a MAC. Results go back as messages to handler on the main thread, which
 * routes the user. Data shared between runs lives in AppContext and in saved entries keyed
 * "sign_f55_" or "sign_pic_" plus retrievalReferenceNumber.
 */
package com.bramelin.mobile.ui.mf;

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

import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.AppLog;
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
import com.mf.mpos.lefu.CalcMacListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class MFSign extends Activity implements View.OnClickListener, InteractWithPos  {

	/**
	 * The four paths are all under the app's private files directory and are set in setupViews.
	 * Each signing overwrites the same files.
	 */
	private String fileDir; // destination to save map file
	private String srcmapPath; // source pixel 24bit bmp file
	private String jbgPath; // dest pixel jbg compressed file
	private String monochromeMapPath; // middle pixel 1bit bmp file
	private ElecSignNew elecSign = null;
	private String activityFlag;
	private TradeItemBean toSignOrderInfo = null;// 签名需要
	/**
	 * 0 and 1 need a TradeItemBean in the "toSignOrderInfo" extra, and setupViews copies its
	 * fields into AppContext. 2 reads those fields from AppContext as they were left by the
	 * payment.
	 */
	private int signFlag = 2;// 签名标识：0-上传已保存的签名数据 1-从订单补签 2-刷卡后签名
	/**
	 * Suffix of the saved-data keys. In modes 0 and 1, setupViews replaces the intent value with
	 * the order's external id.
	 */
	private String retrievalReferenceNumber;// 检索引用标识
	/**
	 * Type 92 sends the user to UIRzInfoActivity on both success and failure instead of the usual
	 * result screens. The default is 21.
	 */
	private int currentBusinessType;// 当前业务类型
	private String field55ForSign;// 55域数据
	/**
	 * Filled only by takeScreenShot. Mode 0 never reads it because it sends the saved hex string
	 * instead.
	 */
	private byte[] signPic;
	private String cardType;//IC 卡经过返回进行判断
	// 签名成功失败
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	private static final int NO_SIGNAGUTER = -2;
	/**
	 * The card reader callback writes oldMac and macFailed on another thread, so they are volatile
	 * and the polling loop sees the change. mac holds the value that is returned.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	/**
	 * Runs from handler after a send. The JBIG file is always removed. clearData is true only on
	 * success, and it also drops the saved field 55 and picture so mode 0 cannot send them again.
	 */
	private void deleteTempFile(boolean clearData) {
		File jbgFile = new File(jbgPath);
		if (jbgFile.exists()) {
			jbgFile.delete();
		}

		if (clearData) {
			/* 签名成功，删除保存的数据 */
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
		}
	}


	/**
	 * Created on the main thread when the activity is built, so workers use it to touch the UI.
	 * Every message first closes the progress dialog and marks the order list for refresh.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
			case SIGN_FAILED:
				if (currentBusinessType == 92) {
					Intent intent=new Intent(MFSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag",cardType);
					startActivity(intent);
					finish();
				}else{
					deleteTempFile(false);

					// A failure posted without text still formats the failure string, with an
					// empty reason.
					String failedMsg = "";
					if (msg.obj == null) {
						failedMsg = "";
					} else {
						failedMsg = (String) msg.obj;
					}


					if ("kc".equals(activityFlag)) {
						Intent intent = new Intent(MFSign.this,
								UIKcSuccessOrFail.class);
						intent.putExtra("state", "fail");
						startActivity(intent);
						finish();
					} else {

						showResultDialog(getString(R.string.sign_failed, failedMsg));
					}
				}

				break;
			case SIGN_SUCCESS:

				// Decrements the pending-signature count but never takes it below zero.
				// showResultDialog checks this count later.
				if (AppContext.undoCount > 0) {
					/** 签名成功，待签名条数减一 */
					AppContext.undoCount--;
				}

				if (currentBusinessType == 92) {
					Intent intent=new Intent(MFSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag",cardType);
					startActivity(intent);
					finish();
				}else{
					deleteTempFile(true);

					if ("kc".equals(activityFlag)) {
						Intent intent = new Intent(MFSign.this,
								UIKcSuccessOrFail.class);
						intent.putExtra("state", "succ");
						startActivity(intent);
						finish();
					} else {
						showResultDialog(getString(R.string.sign_success));
					}
					
				}
				break;

			// Only a toast appears, and msg.obj is ignored. The canvas stays as it is so the user
			// can sign again.
			case NO_SIGNAGUTER:
				Tools.showToast(MFSign.this,
						getString(R.string.plz_sign));
				break;
			default:
				break;
			}
		};
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign);
		setupViews();
	}

	@Override
	protected void onPause() {
		Tools.closeDialog();
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}

	/**
	 * Clears handler before finishing so no later message reaches this activity.
	 */
	@Override
	public void finish() {
		// 触发垃圾回收
		System.gc();
		handler = null;
		super.finish();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getCustomerName());// 将客户信息显示到签名页
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
		// getFilesDir has no trailing slash, so one is added before the file names.
		fileDir = getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		// back
		TextView backBtn = (TextView) findViewById(R.id.tv_header_left_btn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
		// Both buttons start as gray copies. MyOnTouchListener swaps in the live ones on the first
		// drag.
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);

		elecSign.setOnTouchListener(new MyOnTouchListener());

		Intent intent = getIntent();
		retrievalReferenceNumber = intent
				.getStringExtra("retrievalReferenceNumber");
		activityFlag = intent.getStringExtra("activity_flag");
		signFlag = intent.getIntExtra("signFlag", 2);
		cardType=intent.getStringExtra("ICFlag");
		field55ForSign=intent.getStringExtra("field55ForSign");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);

		// The order's fields overwrite the AppContext values that buildData and printLog read. The
		// amount is stored twice: as-is for display and formatted for the message.
		if ((signFlag == 1)
				|| (signFlag == 0)) {
			// 如果是从管理界面而来，就将AppContext字段赋值
			toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
		}
		((TextView) findViewById(R.id.amount))
				.setText(AppContext.amountForShow);

		// Mode 0 shows no canvas. It sends the saved data at once with a progress dialog that
		// cannot be cancelled.
		if (signFlag == 0) {
			// 直接上传已保存的签名数据
			Tools.showDialogUnCancelable(this);
			new Thread() {
				public void run() {
					buildData();
				}
			}.start();
		} else {
			// Mode 1 uses the trade date without dashes followed by the external id. Mode 2 takes
			// the "uniqueSrc" extra.
			String externalId = null;
			if ((signFlag == 1)
					|| (signFlag == 0)) {
				externalId = toSignOrderInfo.getTradeDate().replace("-", "")
						+ toSignOrderInfo.getExternalId();
			} else {
				externalId = getIntent().getStringExtra("uniqueSrc");
			}

			// 前后4字节异或生成水印文本
			byte[] xorSrcByte1 = ISO8583Utile.string2Bcd(externalId);
			byte[] xorSrcByte21 = new byte[4];
			byte[] xorSrcByte22 = new byte[4];
			System.arraycopy(xorSrcByte1, 0, xorSrcByte21, 0, 4);
			System.arraycopy(xorSrcByte1, 4, xorSrcByte22, 0, 4);

			String resultHexString = ISO8583Utile
					.bytesToHexString(ISO8583Utile.getXorbyte(xorSrcByte21,
							xorSrcByte22, 4));
			elecSign.setWaterMarkText(resultHexString);
		}

	}



	/**
	 * The canvas is enabled again before the dialog appears. "Next" leaves for a consume screen
	 * only when no signatures are pending; otherwise the user stays and is reminded to sign the
	 * rest.
	 */
	private void showResultDialog(String msg) {
		Tools.closeDialog();
		elecSign.setEnabled(true);
		Tools.showToast(this, msg);
		SignDialog.Builder createCustomerBuilder = new SignDialog.Builder(this)
				.setPositiveButton(R.string.consume_next,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								if(AppContext.undoCount<=0){
									// A VIP flag of "S" or "Y" opens the VIP consume screen and
									// passes it the VIP content.
									if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
										Intent intent = new Intent(MFSign.this,ConsumeScreenVip.class);
										intent.putExtra("content", AppContext.getVipContent());
										startActivity(intent);
									}else{
										startActivity(new Intent(MFSign.this,ConsumeScreen.class));
									}
									finish();
								}else{
									Tools.showNotify(MFSign.this, getString(R.string.check_sign_tips));
								}
								
							}
						}).setNegativeButton(R.string.refresh_order_list,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								startActivity(new Intent(MFSign.this,
										UITradeManageActivity.class));
								finish();
							}
						});

		createCustomerBuilder.create().show();
	}

	/**
	 * Asks before leaving an unsent signature. Confirming leaves without sending, and choosing to
	 * resume just closes the dialog.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View viewCount = inflater
				.inflate(R.layout.dialog_content, null);
		TextView dialogContentTV = (TextView) viewCount
				.findViewById(R.id.dialog_content_tv);
		dialogContentTV.setText(R.string.reversale_tips);
		AlertDialog.Builder cancelDialogBuilder = new AlertDialog.Builder(MFSign.this)
				.setCustomTitle(viewCount)
				.setPositiveButton(R.string.btn_ok,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								if (currentBusinessType == 92) {
									Intent intent=new Intent(MFSign.this, UIRzInfoActivity.class);
									intent.putExtra("ICFlag",cardType);
									startActivity(intent);
								}else{
									startActivity(new Intent(MFSign.this,
											UITradeManageActivity.class));
								}

								finish();
							}
						}).setNegativeButton(R.string.resume_sign,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						});

		cancelDialogBuilder.create().show();

	}


	/**
	 * Checks run in order and the first that fails shows its toast. Five strokes are refused and
	 * six pass. Network and the card reader link are checked next, because sending needs the MAC
	 * from the reader.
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
				if (Tools.checkBtLink(DevizeType.MF)) {
					Tools.showDialogUnCancelable(this);
					new Thread() {
						@Override
						public void run() {
							try {
								takeScreenShot();
							} catch (Exception e) {
								AppLog.e("sign err:", e);
								// Any exception in image building or sending ends as the "please
								// sign" toast. The formatted text passed here is not shown.
								UIHelper.sendMsgToHandler(handler,NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
							}

						}
					}.start();
				} else {
					Tools.showNotify(this, "请先初始化您的刷卡器");
				}

			} else {
				// 请检查网路后重试
				Tools.toastNoNetWork(this);
			}
		}
	}

	/**
	 * The pipeline goes from view bitmap to black and white, then a pixel array, a 24-bit BMP on
	 * disk, a 1-bit BMP and finally JBIG. buildData runs only when every step succeeds. A null
	 * decode, a failed conversion or a non-zero JBIG code ends the method without sending and
	 * posts NO_SIGNAGUTER.
	 */
	public void takeScreenShot() throws Exception {
		// 转为黑白图并压缩为jbg
		Bitmap bitmap1 = elecSign.getViewBitmap(true);
		Bitmap bitmap2 = PicTools.convertToBlackWhite(bitmap1);
		byte[][] pixels = Compressor.img2Byte(bitmap2);
		// The pixel array already holds the image, so the black-and-white bitmap is freed before
		// the file steps.
		bitmap2.recycle();
		Compressor.writeBytesToBmp(pixels, srcmapPath);
		// Decoding the 24-bit file back in checks that it was written and gives BitmapConvertor
		// its input.
		Bitmap src = BitmapFactory.decodeFile(srcmapPath);
		if (src != null) {
			BitmapConvertor mInstance = new BitmapConvertor();
			boolean b = mInstance.convertBitmap(src, monochromeMapPath);
			if (b) {
				int rc = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);// 压缩
				if (rc == 0) {
					// signPic must be set before buildData, because modes 1 and 2 encode it as
					// hex.
					signPic = Tools.readFileSdcard(jbgPath);
					//调用发送数据方法
					buildData();
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
	}

	/**
	 * Runs on a worker thread. Every outcome, including each exception, is posted to handler as
	 * one SIGN_SUCCESS or SIGN_FAILED message.
	 */
	private void buildData() {

		try {

			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			extendPayBean.setTransType(TransType.SIGNATURE);

			unionPayBean.setPan(AppContext.debitCardNoField2);// bit2
			unionPayBean.setAmount(AppContext.amount);

			unionPayBean
					.setRetrievalReferenceNumber(retrievalReferenceNumber);
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

			// For an IC card, field 55 is saved before sending, and so is the picture below. A
			// failed send can later be retried in mode 0 from these saved entries.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					AppContext.commonSaveData(this,"sign_f55_" + retrievalReferenceNumber,field55ForSign);
					unionPayBean.setICSystemRelated(field55ForSign);
				}
				// Two hex characters per byte, so the 3000-character limit allows at most 1500
				// bytes of JBIG data. The check runs before saving, so oversize data is never
				// stored.
				String fieldSN60 = ISO8583Utile.bytesToHexString(signPic);
				if (fieldSN60.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber,fieldSN60);
				unionPayBean.setSwitchingData(fieldSN60);

			} else if (signFlag == 1) {
				String fieldSN60 = ISO8583Utile.bytesToHexString(signPic);
				if (fieldSN60.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber,fieldSN60);
				unionPayBean.setSwitchingData(fieldSN60);
			} else if (signFlag == 0) {
				field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
				unionPayBean.setICSystemRelated(field55ForSign);
				String fieldSN60 = AppContext.commonReadData(this, "sign_pic_"+ retrievalReferenceNumber);
				unionPayBean.setSwitchingData(fieldSN60);
			}

			unionPayBean.setMsgTypeCode("22");
			extendPayBean.setUnionPayBean(unionPayBean);
			/** 编码8583报文 */
			byte[] message = PosMessageEncoder.encoding(extendPayBean,this);
			// 包装 8583 bean 到 request bean
			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();
			// Modes 0 and 1 pass the fixed "3000" as the second argument. Mode 2 passes the time
			// trace kept from the payment.
			if ((signFlag == 1)
					|| (signFlag == 0)) {
				requestSignPicBean.setData(message, "3000");
			} else {
				requestSignPicBean.setData(message, String.valueOf(AppContext.timeTrace));
				
			}
			printLog(requestSignPicBean);
			AppLog.i("current-purchase-time:"+AppContext.timeTrace);
			// 发包并得到回包的bean
			ResponseSignPicBean responseSignPicBean = null;
			// The "kc" flow sends through a separate business class. The request bean is the same
			// in both branches.
			if ("kc".equals(activityFlag)) {
				BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			}else {
				BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			}

			/** 校验回包的响应码 */
			if ("00".equals(responseSignPicBean.responseCode)) {

				// 判断8583中的responseCode
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
				if ("00".equals(resUnionPayBean.getResponseCode())) {// 00表示处理成功
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);

				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"E68#" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));

			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseSignPicBean.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 and 2 pick different messages. Any other value gets the type 2 text.
			if (1 == e.errorType) {// 1代表验证手机发送报文mac错误
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
			} else {// 2代表手机返回后台8583里面mac错误或为空
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_msg_8583_mac));
			}

		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_net));

		} catch (Exception e) {
			AppLog.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"E70");
		}
	}

	/**
	 * Returns true for both volume keys, so they do nothing on this screen. Back acts like the
	 * header back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:

			if ((signFlag == 1)|| (signFlag == 0)) {
				startActivity(new Intent(this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}

			break;

		default:
			isBack = super.onKeyDown(keyCode, event);
		}
		return isBack;
	}

	/**
	 * Shows the live clear and confirm buttons on the first drag over the canvas. It returns false
	 * so the canvas still receives the touch and draws.
	 */
	private class MyOnTouchListener implements android.view.View.OnTouchListener {
		@Override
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

	/**
	 * Request code 200 with RESULT_OK runs the confirm checks again. Other results only reach the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 200:
				btnClick();
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logs only operator code, field5 and AppContext batch, store, terminal, trace, amount and PAN
	 * serial. Keys, card data, field 55 and PIN are written as asterisks.
	 */
	public static void printLog(RequestSignPicBean requestTransBean) {
		StringBuffer sb = new StringBuffer();
		// 密钥、磁道、有效期和PIN数据不写入日志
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

		AppLog.i(sb.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		// Each branch first records an analytics event with a label, then acts.
		switch (v.getId()) {
		case R.id.tv_header_left_btn:

			Tools.dataCount(this, AppContext.event_id, "sign_mf60", "返回");
			if ((signFlag == 1)|| (signFlag == 0)) {
				startActivity(new Intent(this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}

			break;
		case R.id.clear:

			Tools.dataCount(this, AppContext.event_id, "sign_mf60", "重新签名");
			// Clearing the canvas also returns both buttons to their gray copies until the next
			// drag.
			elecSign.clearCanvas();
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);

			break;
		case R.id.sign_sure:

			Tools.dataCount(this, AppContext.event_id, "sign_mf60", "确认签名");
			btnClick();

			break;
		}

	}

	/**
	 * Runs on the encoding thread and blocks it while the card reader computes the MAC. The 16
	 * zero hex characters append 8 zero bytes to macData before the conversion to bytes.
	 */
	@Override
	public String generateMacWithPos(String macData) {
		// 更新mac
		String prestr = macData + "0000000000000000";
		// Reset before the request so a value or error left by an earlier call is not taken as
		// this call's result.
		oldMac = null;
		mac = null;
		macFailed = false;
		AppContext.mfapi.MfcalculateMac(Tools.hexString2ByteArray(prestr),new CalcMacListener() {
					@Override
					public void onError(int arg0, String arg1) {
						// Reported once, by buildData, when the null MAC fails the encoding.
						macFailed = true;
					}
					@Override
					public void onCalcMacSucc(byte[] Mac) {
						try {
							// If this decoding throws, oldMac stays null and the loop waits out
							// its full time.
							oldMac = new String(Mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}
				});
		// Blocks the calling thread for at most about 20 seconds, which is 101 waits of 200 ms.
		// The loop stops early once a MAC for this request has arrived, and that value is
		// returned; otherwise null is returned.
		for (int i = 0; i <= 100; i++) {
			// 每200毫秒检查一次，最多101次
			try {
				Thread.sleep(200);
				// An error from the reader ends the wait at the next check, which may be up to 200
				// ms later.
				if (macFailed) {
					return null;
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				// 被中断时不计次数
				i--;
			}
		}
		return mac;
	}
}
