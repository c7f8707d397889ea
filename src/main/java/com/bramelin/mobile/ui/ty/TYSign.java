/*
 * Collects a customer's handwritten signature for a card transaction, turns it into a JBIG image
 * and sends it with the transaction fields as an ISO 8583 signature message. The path runs from
 * the touch pad through btnClick and takeScreenShot to buildData on a worker thread. Results come
 * back to the UI thread as handler messages, which pick the next screen or dialog. signFlag picks
 * the mode: 2 signs a fresh transaction, 1 signs an order from the trade list, and 0 resends
 * stored data without drawing. While the message is encoded, generateMacWithPos asks the card
 * reader for a MAC, sharing the volatile oldMac and macFailed fields with the reader's callback.
 */
package com.bramelin.mobile.ui.ty;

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
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class TYSign extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Handler message codes posted from the worker thread by buildData and btnClick.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	private static final int NO_SIGNAGUTER = -2;

	/**
	 * 0 and 1 take the order from the intent's toSignOrderInfo; 2, the default, uses the values
	 * already held in AppContext.
	 */
	private int signFlag = 2; // 0是补送
	private TradeItemBean toSignOrderInfo = null; // 待签名的订单信息
	private String activityFlag;// 上个页面的标示

	private String fileDir;

	private String srcmapPath;
	private String jbgPath;
	private String monochromeMapPath;// 单色图片
	private String cardType;// IC卡标记

	private String field55ForSign;// 只在IC卡的时候有值
	private String retrievalReferenceNumber; // 检索参考号
	private ElecSignNew elecSign = null;

	private byte[] signPic;
	private String mac = null;
	/**
	 * Written by the reader's MAC callback thread and read by the polling loop in
	 * generateMacWithPos, hence volatile.
	 */
	private volatile String oldMac = null;
	/**
	 * Set by the reader's onError callback; buildData checks it after encoding so it does not send
	 * a message whose MAC failed.
	 */
	private volatile boolean macFailed = false;

	private int currentBusinessType;// 用于判断认证流程。 92为认证流程.

	/**
	 * Created with the activity, so messages run on the UI thread. Every message first closes the
	 * progress dialog and flags the order list for refresh.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
			case SIGN_SUCCESS:

				// The guard keeps the outstanding resend count from going below zero.
				if (AppContext.undoCount > 0) {
					// 更新未补送统计
					AppContext.undoCount--;
				}
				// Business type 92 leaves before deleteTempFile, so the stored field 55 and
				// picture entries for this reference number stay.
				if (currentBusinessType == 92) {
					Intent intent = new Intent(TYSign.this,
							UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					finish();
					return;
				}

				deleteTempFile(true);

				if ("kc".equals(activityFlag)) {
					Intent intent = new Intent(TYSign.this,
							UIKcSuccessOrFail.class);
					intent.putExtra("state", "succ");
					startActivity(intent);
					finish();
				} else {
					showResultDialog(getString(R.string.sign_success));
				}

				break;
			case NO_SIGNAGUTER:
				Tools.showToast(TYSign.this, getString(R.string.plz_sign));
				break;
			case SIGN_FAILED:

				if (currentBusinessType == 92) {
					Intent intent = new Intent(TYSign.this,
							UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					finish();
					return;
				}
				deleteTempFile(false);
				// msg.obj carries the error text built in buildData, such as "E69#" plus the
				// server code.
				String tip = msg.obj == null ? "" : (String) msg.obj;
				if ("kc".equals(activityFlag)) {
					Intent intent = new Intent(TYSign.this,
							UIKcSuccessOrFail.class);
					intent.putExtra("state", "fail");
					startActivity(intent);
					finish();
				} else {
					showResultDialog(getString(R.string.sign_failed, tip));
				}

				break;
			default:
				break;
			}
		}

	};

	/**
	 * 删除签名生成的图片
	 * 
	 * @param isSucc
	 *            交易是否成功
	 */
	private void deleteTempFile(boolean isSucc) {
		// 删除单色曲线图
		File jbgFile = new File(jbgPath);
		if (jbgFile.exists()) {
			jbgFile.delete();
		}

		// 成功就删除原始签名数据
		if (isSucc) {
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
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

		this.elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

		// All three image paths sit in the app's private files directory and are overwritten on
		// every signing.
		fileDir = this.getApplicationContext().getFilesDir() + "/";

		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		TextView btnLeft = (TextView) findViewById(R.id.tv_header_left_btn);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);

		// Touch moves switch the grey buttons to their active forms; see MyOnTouchListener.
		elecSign.setOnTouchListener(new MyOnTouchListener());

		Intent intent = this.getIntent();

		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		activityFlag = intent.getStringExtra("activity_flag");
		signFlag = intent.getIntExtra("signFlag", 2);
		cardType = intent.getStringExtra("ICFlag");
		field55ForSign = intent.getStringExtra("field55ForSign");

		currentBusinessType = getIntent().getIntExtra("currentBusinessType",
				21);

		// For orders from the trade list, the order's values replace the AppContext globals that
		// buildData reads, and its external id replaces the reference number from the intent.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (TradeItemBean) intent
					.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());

			retrievalReferenceNumber = toSignOrderInfo.getExternalId();

			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();

			// Field 55 was stored under this key by an earlier signFlag 2 signing of an IC card.
			field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
		}
		((TextView) findViewById(R.id.amount))
				.setText(AppContext.amountForShow);

		// A resend draws nothing: buildData runs at once on a worker thread from the stored field
		// 55 and picture.
		if (signFlag == 0) {
			Tools.showDialogUnCancelable(this);
			new Thread() {
				public void run() {
					buildData();
				}
			}.start();
		} else {
			// The watermark code comes from at least 16 digits. The trade date without dashes plus
			// the external id, or the "uniqueSrc" extra, is packed two digits per BCD byte. Its
			// first and second 4 bytes are XORed and shown as 8 hex digits. Example:
			// "1234567887654321" gives 12 34 56 78 XOR 87 65 43 21 = "95511559".
			String uniqueSrc = null;
			if (signFlag == 0 || signFlag == 1) {
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")
						+ toSignOrderInfo.getExternalId();
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}

			byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);

			byte[] header = new byte[4];
			byte[] footer = new byte[4];

			System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
			System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);

			String uniqueCode = ISO8583Utile
					.bytesToHexString(ISO8583Utile
							.getXorbyte(header, footer, 4));

			elecSign.setWaterMarkText(uniqueCode);
		}
	}

	/**
	 * 显示签名结果
	 */
	private void showResultDialog(String content) {
		Tools.closeDialog();

		// Enables the pad again, so the signer can draw once more while the dialog is up.
		elecSign.setEnabled(true);
		Tools.showToast(this, content);
		SignDialog.Builder mBuilder = new SignDialog.Builder(this);
		mBuilder.setPositiveButton(
				R.string.consume_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Moving on to the next purchase is blocked while resends are outstanding;
						// the dialog is already dismissed and only a notice is shown.
						if (AppContext.undoCount <= 0) {
							// VIP flag "S" or "Y" opens the VIP purchase screen with its content;
							// any other value opens the plain purchase screen.
							if (TextUtils.equals("S", AppContext.getVipFlag())
									|| TextUtils.equals("Y",
											AppContext.getVipFlag())) {
								Intent intent = new Intent(TYSign.this,
										ConsumeScreenVip.class);
								intent.putExtra("content",
										AppContext.getVipContent());
								startActivity(intent);
							} else {
								startActivity(new Intent(TYSign.this,
										ConsumeScreen.class));
							}
							finish();
						} else {
							Tools.showNotify(TYSign.this,
									getString(R.string.check_sign_tips));
						}
					}
				}).setNegativeButton(R.string.refresh_order_list,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(TYSign.this,
								UITradeManageActivity.class));
						finish();
					}
				}).create().show();
	}

	/**
	 * 取消签名时进行弹框提示
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.dialog_content, null);
		TextView content = ((TextView) contentView
				.findViewById(R.id.dialog_content_tv));
		content.setText(R.string.reversale_tips);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(contentView);

		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming the cancel leaves without sending a signature: type 92 goes
						// back to UIRzInfoActivity, everything else to the trade list.
						if (currentBusinessType == 92) {
							Intent intent = new Intent(TYSign.this,
									UIRzInfoActivity.class);
							intent.putExtra("ICFlag", cardType);
							startActivity(intent);
						} else {
							startActivity(new Intent(TYSign.this,
									UITradeManageActivity.class));
						}
						finish();
					}
				});
		builder.setNegativeButton(R.string.resume_sign,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * The checks run in order and stop at the first failure: the pad is signed, the strokes cross
	 * the watermark, there are at least 6 strokes, the network is available and a TY reader is
	 * linked.
	 */
	private void btnClick() {
		if (!elecSign.isSigned()) {
			Tools.showToast(this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			Tools.showToast(this, getString(R.string.resign_tips));
		} else if (elecSign.getStrokeCount() < 6) {
			Tools.showToast(this, getString(R.string.stroke_limit));
		} else if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
		} else if (!Tools.checkBtLink(DevizeType.TY))
			Tools.showNotify(this, "请先初始化您的刷卡器");
		else {
			// The image work and network call block, so they run off the UI thread behind an
			// uncancelable progress dialog.
			Tools.showDialogUnCancelable(this);
			new Thread() {
				public void run() {
					try {
						takeScreenShot();
					} catch (Exception e) {
						AppLog.e("sign err:", e);
						UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,
								getString(R.string.sign_failed, "F6"));
					}
				}
			}.start();
		}
	}

	/**
	 * 
	 * 方法描述: 截取电子签名板图图像
	 * 
	 * 
	 * @throws Exception
	 */
	public void takeScreenShot() throws Exception {
		// Pipeline: the view bitmap becomes black and white, then a byte matrix written as
		// sign.bmp. That file is decoded and converted to signature.bmp, then compressed natively
		// to test.jbg. Any failed step ends in the exception below, which btnClick catches.
		Bitmap bm = elecSign.getViewBitmap(true);

		Bitmap bitmap = PicTools.convertToBlackWhite(bm);

		byte[][] imgData = Compressor.img2Byte(bitmap);

		bitmap.recycle();

		Compressor.writeBytesToBmp(imgData, srcmapPath);

		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);

		if (inputBitmap != null) {
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				// A status of 0 from the native converter means success; any other value falls
				// through to the exception.
				if (0 == status) {
					// 已有签名
					signPic = Tools.readFileSdcard(jbgPath);
					// Runs on the same worker thread, so takeScreenShot returns only after the
					// network exchange has finished.
					buildData();
					return;
				}
			}
		}
		throw new Exception("signature image conversion failed");
	}

	/**
	 * Builds the signature message from AppContext and the activity fields, then encodes and sends
	 * it. It posts exactly one result to the handler, except when a reader MAC error has already
	 * posted one.
	 */
	private void buildData() {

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

			// A fresh signing stores field 55 (IC cards only) and the hex picture under keys built
			// from the reference number before sending. That way a failed send can be resent with
			// signFlag 0.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
					unionPayBean.setICSystemRelated(field55ForSign);
				}

				// Hex doubles the size, so the 3000-character limit allows 1500 bytes of JBIG
				// data.
				String signData = ISO8583Utile.bytesToHexString(signPic);

				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));

					return;
				}
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
				unionPayBean.setSwitchingData(signData);

			} else if (signFlag == 1) {

				String signData = ISO8583Utile.bytesToHexString(signPic);

				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
							getString(R.string.sign_tips_data_too_long));

					return;
				}

				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
				unionPayBean.setSwitchingData(signData);
				
			} else if (signFlag == 0) {
				// A resend rebuilds both fields from storage only; signPic is never set on this
				// path.
				field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
				unionPayBean.setICSystemRelated(field55ForSign);

				String signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
				unionPayBean.setSwitchingData(signData);
			}

			unionPayBean.setMsgTypeCode("22");
			extendPayBean.setUnionPayBean(unionPayBean);

			// The encoder receives this activity as InteractWithPos; the reader's MAC result can
			// set macFailed during encoding.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			if (macFailed) {
				return;
			}

			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();

			// The second setData argument is the fixed "3000" for orders from the list, and
			// AppContext.timeTrace for a fresh signing.
			if (signFlag == 0 || signFlag == 1) {
				requestSignPicBean.setData(sendData, "3000");
			} else {
				requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
			}

			printLog(requestSignPicBean);
			AppLog.i("current-purchase-time:" + AppContext.timeTrace);

			ResponseSignPicBean responseSignPicBean = null;

			// The "kc" screen sends through BusinessSJCzSignPicImpl; all others use
			// BusinessSignPicImpl.
			if ("kc".equals(activityFlag)) {
				BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			} else {
				BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			}

			// Two levels of result: the server's responseCode must be "00" before the returned
			// 8583 message is decoded. Its own response code then decides success, so a decline
			// shows as "E68#" plus that code.
			if ("00".equals(responseSignPicBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
						responseSignPicBean.msg8583, this);

				if ("00".equals(resUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + resUnionPayBean.getResponseCode());
				}

			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler,
						SIGN_FAILED,
						"E69#"
								+ responseSignPicBean.responseCode);
			}

		} catch (MacCheckException e) {
			// A reader MAC error has already been reported through onError.
			if (macFailed) {
				return;
			}
			// errorType 1 shows the phone MAC message; every other type shows the 8583 MAC
			// message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
					getString(R.string.error_net));
		} catch (Exception e) {
			AppLog.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = true;
		// The volume keys are consumed and do nothing.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:// 音量减小
		case KeyEvent.KEYCODE_VOLUME_UP:// 音量增加
			break;
		case KeyEvent.KEYCODE_BACK:
			// The back key follows the same rule as the header's left button.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(TYSign.this, UITradeManageActivity.class));
				finish();
				return isConsumed;
			} else {
				showCancelDialog();
			}
			break;
		default:
			isConsumed = super.onKeyDown(keyCode, event);
			break;
		}
		return isConsumed;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clearing resets the pad and shows the grey buttons again until the next touch move.
		case R.id.clear:
			elecSign.clearCanvas();

			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			break;
		case R.id.sign_sure:
			btnClick();
			break;
		case R.id.tv_header_left_btn:
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(TYSign.this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Clears the shared fields before asking the reader, so a result left from an earlier call
		// is never returned.
		macFailed = false;
		oldMac = null;
		mac = null;
		// The MAC source is hex with 16 zero digits appended, that is 8 zero bytes, then sent to
		// the reader as bytes.
		AppContext.lfMposApi.TYMposCalculateMac(
				Tools.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener() {
					@Override
					public void onError(int errorCode, String errorMessage) {
						// Posts the failure itself, so buildData and its MacCheckException handler
						// return without posting a second message.
						macFailed = true;
						UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
								"E66#" + errorCode);
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						try {
							// Takes the reader's bytes as ASCII text; with US-ASCII always
							// supported, the empty catch is not reached.
							oldMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}
				});
		// 轮询等待刷卡器返回新的MAC
		int i = 0;
		// The reader answers through a callback, so this polls every 200 ms for up to 101 tries,
		// about 20 seconds. Both fields are cleared first, so a result left over from an earlier
		// call is not returned again. On timeout null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					break;
				}
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				continue;
			}
			i++;
		}

		return mac;
	}

	@Override
	protected void onPause() {
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		// Drops the handler reference as the activity finishes.
		System.gc();
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 200 returning RESULT_OK runs the same checks and sending as the confirm
		// button.
		if (resultCode == Activity.RESULT_OK && requestCode == 200) {
			btnClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the request's identifying fields to the log; card number, id number, field 55 and
	 * validity are shown only as "***".
	 */
	public static void printLog(RequestSignPicBean requestTransBean) {
		StringBuffer sb = new StringBuffer();
		sb.append(
				"requestTransBean.operatorCode:" + requestTransBean.operatorCode)
				.append(" requestTransBean.field5 " + requestTransBean.field5)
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
		AppLog.i(sb.toString());
	}

	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Only ACTION_MOVE switches the buttons, so a single tap on the pad leaves them grey.
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.clear_gray).setVisibility(View.GONE);
				findViewById(R.id.clear).setVisibility(View.VISIBLE);
				findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}

			// Returning false leaves the event unconsumed, so ElecSignNew still receives it and
			// draws the stroke.
			return false;
		}
	}
}
