/*
 * Captures a handwritten signature for a card payment and sends it to a server as an ISO 8583
 * signature message, then routes the user to a result screen. setupViews reads the intent extras
 * and does one of two things: for signFlag 0 it resends saved data on a worker thread right away,
 * and otherwise it stamps a watermark code on the canvas. The confirm button runs btnClick, which
 * starts a worker thread that goes takeScreenShot then buildData, and each outcome is posted to
 * the handler on the main thread. State is shared through static AppContext fields and through
 * locally saved entries keyed "sign_f55_" and "sign_pic_" plus the retrieval reference number. The
 * encoder receives this activity as its InteractWithPos, and generateMacWithPos asks the card
 * reader for a MAC.
 */
package com.lansavex.bramelin.mobile.ui.landi;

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
import android.widget.TextView;

import com.landicorp.mpos.reader.BasicReaderListeners;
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

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * signFlag selects the mode. 0 resends the signature and field 55 saved locally for an order. 1
 * signs an existing order passed in the intent. 2, the default, signs a purchase just made online.
 */
public class LDSign extends Activity implements View.OnClickListener, InteractWithPos{
	private ElecSign elecSign = null;
	/**
	 * All three paths are set in setupViews under the app's files directory and are rewritten on
	 * each confirmation. deleteTempFile removes only the JBIG file.
	 */
	private String srcmapPath;
	private String monochromeMapPath;
	private String jbgPath;
	/**
	 * Holds the JBIG bytes read back in takeScreenShot. buildData hex-encodes them for flags 1 and
	 * 2; flag 0 never fills it and reads the saved hex instead.
	 */
	private byte[] signPic;

	private String fileDir;
	/**
	 * Starts as an intent extra but is replaced by the order number for flags 0 and 1. It is the
	 * suffix of both local storage keys and is sent as field 37.
	 */
	private String retrievalReferenceNumber;
    /**
     * Comes from the intent. For flag 2 with an IC card it is saved and sent as field 55; for flag
     * 0 it is overwritten with the saved value.
     */
    private String field55ForSign;
	/** 签名类型标记 **/
	private int signFlag = 2;

	/** 签名消费凭证 **/
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
	/**
	 * The value "kc" selects the recharge sender in buildData and the UIKcSuccessOrFail screen in
	 * the handler.
	 */
	private String activityFlag;
	private String cardType;
	/**
	 * Defaults to 21. The value 92 sends the user to UIRzInfoActivity after success, failure or
	 * cancel, instead of the normal result dialog.
	 */
	private int currentBusinessType;
	
	/**
	 * Key, card, chip, expiry, track and PIN fields are written as *** rather than their values.
	 */
	public static void printLog(RequestSignPicBean requestTransBean){
			// Batch, store, terminal, trace and amount are read from AppContext rather than from
			// the request, so the log shows the global state at the time of the call.
			StringBuffer sb = new StringBuffer();
			sb.append("requestTransBean.operatorCode:"+requestTransBean.operatorCode)
			.append("  requestTransBean.macKey : ***")
			.append(" requestTransBean.loginKey ***")
			.append(" requestTransBean.field5 " + requestTransBean.field5)
			.append(" .idNoForCCPB ***")
			.append(" .batchNo "+ AppContext.batchNo)
			.append(" .creditCardNoField48 ***")
			.append(" .getStoreCode "+ AppContext.getStoreCode())
			.append(" .getTerminalCode "+ AppContext.getTerminalCode())
			.append(" .track2Data ***")
			.append(" .systemTrackingNumber "+ AppContext.systemTrackingNumber)
			.append(" .amount "+ AppContext.amount)
			.append(" .field55 ***")
			.append(" .panSerial ***")
			.append(" .validity ***")
			.append(" .pinBlock ***");
			MeA.i(sb.toString());
	}

	private void deleteTempFile(boolean needClearData) {
		// The JBIG file is always removed. The saved field 55 and picture entries are removed only
		// when needClearData is true, so a plain failure leaves them for the signFlag 0 path,
		// which reads those same keys.
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		if(needClearData){
		//删除之前的支付数据
			MeA.i("del sign-f55 data from local, key:" + "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
	        MeA.i("del sign-pic data from local, key:" + "sign_pic_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		setupViews();
	}

	/**
	 * what codes for the handler. NO_SIGNAGUTER is posted when takeScreenShot throws; its text is
	 * ignored and a fixed toast is shown.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	private static final int NO_SIGNAGUTER = -2;
	
	private String mac = null;
	/**
	 * volatile so the polling loop in generateMacWithPos sees the values the reader callback
	 * writes. mac keeps the value accepted last time, and a new reply must differ from it.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	
	/**
	 * Created as a field, so it is bound to the thread that builds the activity. Every message
	 * first closes the progress dialog and sets AppContext.updateOrders.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			AppContext.updateOrders = true;
			switch (msg.what) {
			case NO_SIGNAGUTER://没有签名数据
				MeTools.showToast(LDSign.this, getString(R.string.plz_sign));
				break;
			case SIGN_FAILED:// 签购单打印失败
				// For business type 92 a failure also clears the saved entries, and the user is
				// sent back to the information screen with the card flag.
				if (currentBusinessType == 92) {// 重新上传认证信息界面
					deleteTempFile(true);
					Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					LDSign.this.finish();
				}else{
					deleteTempFile(false);
					// A failure posted without text arrives with a null obj, so it is replaced by
					// an empty string before being put into sign_failed.
					String reason = (String)msg.obj ;
					if(null == reason)
					reason = "";
					if ("kc".equals(activityFlag)) {// 充值签购单打印失败
						Intent intent = new Intent(LDSign.this, UIKcSuccessOrFail.class);
						intent.putExtra("state", "fail");
						startActivity(intent);
						finish();
					} else {
						showResultDialog(getString(R.string.sign_failed, reason));
					}
					// This break ends only the non-92 branch. The outer break below ends the case
					// for type 92.
					break;
				}
				break;
			case SIGN_SUCCESS:// 签购单打印成功
				if (currentBusinessType == 92) {
					deleteTempFile(true);
					Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					startActivity(intent);
					LDSign.this.finish();
				}else{
					// On success the saved entries are always cleared, because a resend of this
					// signature is no longer needed.
					deleteTempFile(true);
					if ("kc".equals(activityFlag)) {// 充值界面上打印签购单成功
						Intent intent = new Intent(LDSign.this, UIKcSuccessOrFail.class);
						intent.putExtra("state", "succ");
						startActivity(intent);
						finish();
					} else {
						showResultDialog(getString(R.string.sign_success));
					}
				}
				break;
			}
		};
	};

	private void setupViews() {
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

		// Trailing slash added here so that the file names below can be appended directly.
		fileDir = getApplicationContext().getFilesDir() + "/";

		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		Intent intent = getIntent();
		this.retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		// A missing extra means 2; the same holds for currentBusinessType below, which defaults to
		// 21.
		this.signFlag = intent.getIntExtra("signFlag", 2);// 获得标记信息,如果没有传递标记的话默认为2
		this.activityFlag = intent.getStringExtra("activity_flag");// 活动标识
		this.cardType = intent.getStringExtra("ICFlag");
		this.field55ForSign = intent.getStringExtra("field55ForSign");
		this.currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
		// For flags 0 and 1 the order extra must be present, since its fields are read directly.
		// They overwrite the AppContext card number, amount, batch and trace values that buildData
		// later reads.
		if (signFlag == 0 || signFlag == 1) {
			toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
			AppContext.amountForShow = toSignOrderInfo.amount;
			AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
			retrievalReferenceNumber = toSignOrderInfo.orderNo;
			// 批次号从订单信息中获取
			AppContext.batchNo = toSignOrderInfo.batchNo;
			// 流水号从订单信息中获取
			AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
		}
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);

		// Resending needs no drawing. The uncancelable dialog stays up until the handler closes it
		// with the result.
		if (signFlag == 0) {
			MeTools.showDialogUnCancelable(this);
			new Thread() {
				public void run() {
					buildData();// 用本地保存的数据重发签名
				}
			}.start();
		} else { // 生成签名水印
			String uniqueSrc;
			// Inside this branch signFlag is not 0, so this holds only for flag 1. It takes
			// characters 5 to 9 of orderTime with dashes removed, for example "MM-DD" becomes
			// "MMDD", and appends the order number.
			if(signFlag == 0 || signFlag == 1)
			uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10).replace("-", "") + toSignOrderInfo.orderNo;
			else
			uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			// The BCD result must hold at least 8 bytes, or the copies below throw. Bytes after
			// the eighth are ignored.
			byte [] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc); //字符串转bcd
			byte [] header = new byte[4]; //创建数组，前半段
			byte [] footer = new byte[4]; //创建数组，后半段
			//解析bcd到前半段数据和后半段数组
			System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
			System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
            // The two 4-byte halves are combined by getXorbyte into 4 bytes. These are shown as
            // hex text on the canvas, and btnClick refuses to send if elecSign.isViaWaterMask
            // reports false.
            byte[] uniqueCodeBCD = ISO8583Utile.getXorbyte(header, footer, 4);
            String uniqueCode = ISO8583Utile.bytesToHexString(uniqueCodeBCD);
			elecSign.setWaterMarkText(uniqueCode);
		}
	}

	private void showResultDialog(String content) {
		MeTools.closeDialog();

		// Re-enables the canvas and shows the message as a toast. The dialog then offers either a
		// new purchase or the order list.
		elecSign.setEnabled(true);
		MeTools.showToast(this, content);

		new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 如果是VIP商户，跳转到VIP消费
						if (TextUtils.equals(AppContext.getVipFlag(), "S") || TextUtils.equals(AppContext.getVipFlag(), "Y")) {
							Intent intent = new Intent(LDSign.this, ConsumeScreenVip.class);
							intent.putExtra("content", AppContext.getVipContent());
							startActivity(intent);
						} else {
							startActivity(new Intent(LDSign.this, ConsumeScreen.class));
						}
						finish();

					}
				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(LDSign.this, MeOrderScreen.class));
						finish();
					}
				}).create().show();
	}

	/**
	 * Reached only from the back key with signFlag 2. Confirming leaves without sending the
	 * signature, and "resume sign" just closes the dialog.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.me_dialog_content, null);
		TextView textView = (TextView) content.findViewById(R.id.dialog_content_tv);
		textView.setText(R.string.reversale_tips);

		new AlertDialog.Builder(LDSign.this).setCustomTitle(content)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentBusinessType == 92) {
							Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
							intent.putExtra("ICFlag", cardType);
							startActivity(intent);
						} else {
							startActivity(new Intent(LDSign.this, MeOrderScreen.class));
						}
						finish();
					}
				}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}})
				.create().show();
	}

	private void btnClick() {
		// A blank canvas and a signature made without the watermark are both rejected before any
		// network or reader check.
		if (!elecSign.isSigned()) {
			MeTools.showToast(LDSign.this, getString(R.string.sign_tips));
			return;
		} else if(!elecSign.isViaWaterMask()){
			MeTools.showToast(LDSign.this, getString(R.string.resign_tips));
			return;
		}

		if (MeTools.isNetAvail(LDSign.this)) {
			// Sending needs a network connection and a linked M35 reader. Without the reader, the
			// pairing screen opens with request code 200, and onActivityResult calls this method
			// again on success.
			if (MeTools.checkBtLink(MeDevizeType.M35)) {
				MeTools.showDialogUnCancelable(this);
				new Thread() {
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							MeA.e("sign err:", e);
							// Any failure in image conversion or sending that escapes buildData
							// lands here and shows the plz_sign toast.
							UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
						}
					};
				}.start();
			} else {
				Intent intent = new Intent(this, BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			}
		} else {
			MeTools.toastNoNetWork(LDSign.this);
		}
	}

	/**
	 * The pipeline is: canvas bitmap, then black and white, then a BMP file, then reloaded, then a
	 * monochrome BMP, then JBIG bytes. If a decode or conversion fails, or bmp2jbg returns
	 * nonzero, the method throws without calling buildData.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);

		byte[][] imgData = Compressor.img2Byte(bitmap);
		
		// Only the byte matrix is used from here on, so the black-and-white bitmap can be freed
		// before the files are written.
		bitmap.recycle();
		
		// 生成bmp
		Compressor.writeBytesToBmp(imgData, srcmapPath);

		// Re-reads the BMP just written. A null decode falls through to the final throw.
		Bitmap testBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (testBitmap != null) {
			BitmapConvertor bitmapConverter = new BitmapConvertor();
			boolean fileResult = bitmapConverter.convertBitmap(testBitmap, monochromeMapPath);
			if (fileResult) {
				// 生成jbg
				int ret = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (ret == 0) {
					signPic = MeTools.readFileSdcard(jbgPath);
					
					buildData();
					return;
				}
			}
		}
		throw new Exception("sign image conversion failed");
	}

	/**
	 * Runs on a worker thread. Each path that completes posts exactly one result message to the
	 * handler. The comments after each setter name the ISO 8583 field it fills.
	 */
	private void buildData() {
		try {
			/*
			 * 建立新的8583对象报文
			 */
			ExtendPayBean extendPayBean = new ExtendPayBean();
			/*
			 * 建立银联内的银联报文间的元素
			 */
			UnionPayBean unionPayBean = new UnionPayBean();

			extendPayBean.setTransType(TransType.SIGNATURE);

			unionPayBean.setPan(AppContext.debitCardNoField2);// f2
			unionPayBean.setAmount(AppContext.amount);// f4
			unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);// f37
			unionPayBean.setBatchNo(AppContext.batchNo);// f60
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// f11
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// f41
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// f42
			if (signFlag == 2) {// 联机消费
				// For flag 2 with an IC card, field 55 is saved before sending, so it remains
				// stored if the send fails.
				if ("IC_CARD".equals(AppContext.cardType)) {// IC路由产生的签名
                    MeA.i("save sign-f55 data to local, key:" + "sign_f55_" + retrievalReferenceNumber);
					AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                    MeA.i("save sign-f55 data to local");
					unionPayBean.setICSystemRelated(field55ForSign);// f55
				}
                MeA.i("save sign-pic data to local, key:" + "sign_pic_" + retrievalReferenceNumber);
				String signData = ISO8583Utile.bytesToHexString(signPic);
                MeA.i("debug- sign size:"+signData.length());
				// The limit is on hex characters, so 3000 characters allow at most 1500 JBIG
				// bytes. A 1600-byte image gives 3200 characters and fails with no send.
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				// The picture is saved before sending, so a failed send can later be retried
				// through flag 0.
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
                MeA.i("save sign-pic data to local, value:" + signData);
				unionPayBean.setSwitchingData(signData);// f48
			} else if (signFlag == 1) { // 签名数据保存到本地后发送
				String signData = ISO8583Utile.bytesToHexString(signPic);
                MeA.i("debug- sign size:"+signData.length());
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
                MeA.i("save sign-pic data to local, key:" + "sign_pic_" + retrievalReferenceNumber);
                MeA.i("save sign-pic data to local, value:" + signData);
				unionPayBean.setSwitchingData(signData);// f48
			} else if (signFlag == 0) { // 重发的时候从本地读取数据
                MeA.i("read sign-f55 data from local, key:" + "sign_f55_" + retrievalReferenceNumber);
				field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
                MeA.i("read sign-f55 data from local");
				// For a resend, field 55 is set from storage whatever the card type. It is
				// whatever was saved under that key for this order.
				unionPayBean.setICSystemRelated(field55ForSign);// f55
                MeA.i("read sign-pic data from local, key:" + "sign_pic_" + retrievalReferenceNumber);
				String signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
                MeA.i("read sign-pic data from local, value:" + signData);
				unionPayBean.setSwitchingData(signData);// f48
			}
			unionPayBean.setMsgTypeCode("22");
			extendPayBean.setUnionPayBean(unionPayBean);
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, LDSign.this);

			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();

			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();
			// The second argument is the fixed string "3000" for flags 0 and 1, and the current
			// AppContext.timeTrace for flag 2.
			if (signFlag == 0 || signFlag == 1) {
				requestSignPicBean.setData(sendData, "3000");
			} else {
				requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
			}
			printLog(requestSignPicBean);
			MeA.i("current-purchase-time:" + String.valueOf(AppContext.timeTrace));
			ResponseSignPicBean responseSignPicBean;
			if ("kc".equals(activityFlag)) {
				BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			} else {
				BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			}
			printLog(requestSignPicBean);
            MeA.i("debug- send" + responseSignPicBean.responseCode);
			// There are two levels of response. The service code must be "00" before the 8583
			// reply is decoded. For example, an inner code "05" posts "E68#05", while an outer
			// "01" or "02" posts the phone MAC error and any other outer code posts "E69#" plus
			// that code.
			if ("00".equals(responseSignPicBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
                MeA.i("debug- send2" + resUnionPayBean.responseCode);
				String responseCode = resUnionPayBean.getResponseCode();
				if ("00".equals(responseCode)) { // 签购单打印成功
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseSignPicBean.responseCode) || "02".equals(responseSignPicBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseSignPicBean.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 is reported as the phone MAC error and every other type as the 8583 MAC
			// error. Timeouts show the network error, and any other exception shows "E70".
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The volume keys are consumed and do nothing. Back returns straight to the order list for
		// flags 0 and 1, and asks for confirmation for flag 2.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, MeOrderScreen.class));
				finish();
			} else {
				showCancelDialog();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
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
	public String generateMacWithPos(String macXor) {
		// Reset on each call so that a failure from an earlier request does not stop this one.
		macFailed = false;
		// Sixteen hex zeros, which is eight zero bytes, are appended to macXor before it is turned
		// into bytes for the reader.
		AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(macXor + "0000000000000000"),
				new BasicReaderListeners.CalcMacListener() {

					@Override
					public void onError(int errorCode, String errorMsg) {
                        MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
						macFailed = true;
					}

					@Override
					public void onCalcMacSucc(byte[] macBytes) {
						try {
							oldMac = new String(macBytes, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
							;
						}
                        MeA.i("get mac:" + oldMac);
						
					}
				});

		// 轮询等待设备返回新的mac
		int i = 0;
		// Polls every 200 ms, up to 101 times, which is about 20 seconds. A reply counts only when
		// it differs from the MAC kept from the last call. If the reader returns the same value
		// again, or never answers, an exception is thrown.
		while (i <= 100) {
			try {
				Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macFailed) {
					throw new IllegalStateException("calculate mac failed");
				}
				// Because mac starts as null, the first non-null reply is accepted. Later calls
				// accept only a value different from the previous MAC.
				if (null == oldMac || oldMac.equals(mac)) {
					i++;
					continue;
				}
				mac = oldMac;
				break;
			} catch (InterruptedException e) {
				continue;
			}
		}
		if (i > 100) {
			throw new IllegalStateException("mac not returned by reader");
		}
        MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog when the screen leaves the foreground.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		// Requests garbage collection and drops the handler reference before finishing.
		System.gc();
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 200 with RESULT_OK, which is the return from the reader pairing screen,
		// retries the confirmation.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 200:
				btnClick();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
