/*
 * Collects a handwritten signature on screen, turns it into a JBIG image and uploads it as an ISO
 * 8583 signature message, with the QPOS card reader computing the message MAC over Bluetooth. The
 * confirm button checks the signature, watermark, network and Bluetooth link. A worker thread then
 * renders the canvas through sign.bmp and signature.bmp into test.jbg, and buildData packs the
 * image with transaction fields from AppContext and sends it. generateMacWithPos asks the device
 * for a MAC and polls until the listener's onRequestCalculateMac stores a new value in oldMac.
 * Every outcome is posted to the UI-thread handler, which ends on the success screen whether the
 * upload worked or not.
 */
package com.lansavex.bramelin.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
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
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 签名
 */
public class LsyQPSign extends Activity implements View.OnClickListener,
        InteractWithPos {

	/**
	 * Drawing canvas that supplies the signature bitmap and carries the watermark text set in
	 * setupViews.
	 */
	private ElecSign elecSign = null;
	// 签名状态 开关
	private int signFlag = 2;

	/**
	 * Bytes of test.jbg, written by takeScreenShot on the worker thread just before buildData
	 * reads them on that same thread.
	 */
	private byte[] signPic;

	/**
	 * Message codes for the handler; SIGN_FAILED messages carry a detail string in obj that is
	 * shown in the toast.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;

	// 存储一些订单的信息
	private  String retrievalReferenceNumber;// 检索参考号
	private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
	/**
	 * IC chip data from the intent extra; it is saved and sent only when the card type is IC_CARD.
	 */
	private  String field55ForSign;
	/**
	 * Last MAC returned by generateMacWithPos; a device result counts as new only if it differs
	 * from this value.
	 */
	private volatile String mac = null;
	/**
	 * Written on the device callback thread and read by the polling loop, hence volatile; holds
	 * the first 8 hex characters of the device's MAC result.
	 */
	private volatile String oldMac = null;
	/**
	 * Registered with the shared reader in onResume, so these callbacks answer the device's
	 * prompts while this screen is shown.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{
		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {


		}
		@Override
		public void onRequestCalculateMac(String calMac) {
			byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
			byte[] temp2 = QPOSUtil.bcd2asc(temp1);
			String calMacString = QPOSUtil.byteArray2Hex(temp2);
			// Keeps only the first 8 hex characters (4 bytes); the poll in generateMacWithPos
			// picks this up as the new MAC.
			LsyQPSign.this.oldMac = calMac.substring(0, 8);

		}
		@Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {


		}
		@Override
		public void onRequestWaitingUser() {


		}
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {


		}
		@Override
		public void onRequestFinalConfirm() {
			// Confirms automatically, with no user prompt.
			AppContext.qpos.finalConfirm(true);
		}
		@Override
		public void onRequestSelectEmvApp(
				ArrayList<String> appList) {
			// Always picks the first EMV application, whatever the list holds.
			AppContext.qpos.selectEmvApp(0);
		}
		@Override
		public void onRequestOnlineProcess(String tlv) {


		}
		@Override
		public void onRequestTime() {
			// Sends a 14-digit local timestamp, year through seconds.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestTransactionLog(String tlv)
		{
		}

		@Override
		public void onRequestBatchData(String tlv) {

		}
		@Override
		public void onRequestNoQposDetected() {


		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}
		@Override
		public void onRequestSetAmount() {
			// Strips leading zeros: "000000001000" becomes "1000", and an all-zero amount becomes
			// an empty string.
			String replaceAll_amount=AppContext.amount.replaceAll("^(0+)", "");
			// Fixed currency code 156, goods transaction type.
			AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);

		}
		@Override
		public void onRequestSetPin() {
			// Answers the PIN prompt with a fixed value instead of user input.
			AppContext.qpos.sendPin("000000");
		}
		@Override
		public void onRequestIsServerConnected() {
			// Reports the server as connected without checking.
			AppContext.qpos.isServerConnected(true);
		}

		public void onBluetoothBonded() {

		}
		public void onReturnSetMasterKeyResult(boolean isSuccess) {

		}
		public void onUpdateMasterKeyResult(boolean isSuccess,
											Hashtable<String, String> returnValue) {

		}

		public void onReturnCustomConfigResult(boolean isSuccess, String config) {

		}
		public void onPinKey_TDES_Result(String result_pinBlock) {

		}
		public void onEmvICCExceptionData(String tlv) {

		}

		public void onReturnPowerOnNFCResult(boolean isSuccess, String atr, String atrLen, int cardtype) {

		}
		public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {

		}
		public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {

		}
		public void onReturnPowerOffNFCResult(boolean isSuccess) {

		}
		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {

		}

		public void onError(QPOSService.Error errorState) {

		}
		public void onBluetoothBondTimeout() {

		}
		public void onReturnReversalData(String tlv) {

		}
		public void onBluetoothBonding() {

		}
		public void onWriteBusinessCardResult(boolean isSuccess) {

		}
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

		}
		public void onReadBusinessCardResult(boolean isSuccess, String result) {

		}
		public void onBluetoothBondFailed() {

		}
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

		}
		public void onLcdShowCustomDisplay(boolean isSuccess) {

		}
		public void onGetCardNoResult(String cardNo) {

		}
		public void onCbcMacResult(String result) {

		}
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {

		}

		public void onConfirmAmountResult(boolean isSuccess) {

		}
		public void onReturniccCashBack(Hashtable<String, String> resultTable) {

		}
		public void onGetInputAmountResult(boolean isSuccess, String amount) {

		}
		public void onRequestQposConnected() {

		}
		public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> returnValue) {

		}
		public void onReturnPowerOffIccResult(boolean isSuccess) {

		}
		public void onReturnSetSleepTimeResult(boolean isSuccess) {

		}
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {

		}
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> params) {

		}
		public void onReturnGetPinResult(Hashtable<String, String> pinResult) {

		}
		public void onGetPosComm(int mod, String amount, String posid) {

		}
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

		}

		public void onRequestQposDisconnected() {

		}

	}

	/**
	 * Created on the main thread, so these cases run on the UI thread even though the worker
	 * thread posts them. Both outcomes close the progress dialog, flag the order list for refresh
	 * and move to UILsySuccess; a failure first toasts the detail in msg.obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			AppContext.updateOrders = true;
			Intent intent = null;
			switch (msg.what) {
			case SIGN_SUCCESS:
				intent = new Intent(LsyQPSign.this, UILsySuccess.class);
				startActivity(intent);
				finish();
				break;

			case SIGN_FAILED:
				MeTools.showToast(LsyQPSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
				intent = new Intent(LsyQPSign.this, UILsySuccess.class);
				startActivity(intent);
				finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		field55ForSign = getIntent().getStringExtra("field55ForSign");
		setupViews();
	}

	private void setupViews() {
		TextView amountTv = (TextView) findViewById(R.id.amount);
		amountTv.setText(AppContext.lsyAmountForShow);

		TextView mNumberTV = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
		mNumberTV.setText(R.string.app_name);

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

		// All three files sit in the app's private files directory and are overwritten on each
		// confirm.
		fileDir = this.getApplicationContext().getFilesDir() + "/";
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";

		// 没有水印源时使用默认值
		if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
			AppContext.uniqueSrc = "2497018884871104";
		}
		// 水印源前后四字节异或作为水印
		byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
		// Example: a source of "1111111122222222" packed two digits per byte gives 11 11 11 11 22
		// 22 22 22; XOR of the halves is 33 33 33 33, so the watermark is "33333333". The copies
		// need at least 8 BCD bytes.
		byte[] e = new byte[4];
		byte[] f = new byte[4];
		System.arraycopy(uniqueSrcBCD, 0, e, 0, 4);
		System.arraycopy(uniqueSrcBCD, 4, f, 0, 4);
		String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile
				.getXorbyte(e, f, 4));
		// btnClick later checks this watermark through isViaWaterMask before it uploads.
		elecSign.setWaterMarkText(uniqueCode);
	}

	/**
	 * Both buttons do the same thing: they leave for UILeShouYin and close this screen.
	 */
	private void showResultDialog(String msg) {
		MeTools.closeDialog();
		elecSign.setEnabled(true);
		new SignDialog.Builder(this)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(LsyQPSign.this,
										UILeShouYin.class));
								finish();
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(LsyQPSign.this,
										UILeShouYin.class));
								finish();
							}
						}).create().show();
	}

	/**
	 * Shown on the back key; OK abandons signing for UILeShouYin, and the negative button only
	 * dismisses the dialog so signing can go on.
	 */
	private void showCancelDialog() {
		LayoutInflater infalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = infalter.inflate(R.layout.me_dialog_content, null);
		((TextView) view.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);

		new AlertDialog.Builder(this)
				.setCustomTitle(view)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(LsyQPSign.this,
										UILeShouYin.class));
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

	/**
	 * 顺序： 检测签名是否存在、检测水印、检测网络和蓝牙连接、生成签名图片并上送<br>
	 */
	private void btnClick() {
		// Each failed check shows a toast and stops; the upload starts only after all checks pass.
		if (!elecSign.isSigned()) {
			MeTools.showToast(this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(this, getString(R.string.resign_tips));
		} else {
			if (!MeTools.isNetAvail(this)) {
				MeTools.toastNoNetWork(this);
				return;
			} else {
				if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
					// Modal progress dialog, closed by the handler when a result arrives or by
					// onPause.
					MeTools.showDialogUnCancelable(LsyQPSign.this);
					// A worker thread is used because the image steps do file I/O and buildData
					// makes a blocking network send, and it may wait up to about 20 s for the
					// device MAC.
					new Thread() {
						@Override
						public void run() {
							try {
								takeScreenShot();
							} catch (Exception e) {
								//"签名失败(#E6)"
								UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
							}
						};
					}.start();
				} else {
					// 蓝牙未连接时，跳转到搜索界面
					Intent im = new Intent(this, QPBtSearchQpos.class);
					// Request code 200 matches onActivityResult, which reruns btnClick when the
					// search returns RESULT_OK.
					im.putExtra("REQUEST_CODE", 200);
					startActivityForResult(im, 200);
				}
			}
		}
	}

	private String fileDir;
	private String srcmapPath;
	private String jbgPath;
	private String monochromeMapPath;

	/**
	 * 电子签名获取图片，转成黑白图像并写入sign.bmp<br>
	 * 再转成单色位图signature.bmp<br>
	 * 最后转成jbg格式保存到test.jbg并上送<br>
	 * 
	 * @throws Exception
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		byte[][] imgData = Compressor.img2Byte(bitmap);//生成像素点是0、1的数组
		// Safe to recycle here, since the pixels already live in imgData.
		bitmap.recycle();
		Compressor.writeBytesToBmp(imgData, srcmapPath);

		// Reads back the file just written; if it cannot be decoded, the method falls through to
		// the E6 failure.
		Bitmap b = BitmapFactory.decodeFile(srcmapPath);//sign.bmp
		if (b != null) {
			BitmapConvertor bc = new BitmapConvertor();
			boolean success = bc.convertBitmap(b, monochromeMapPath);//转成单色位图 signature.bmp
			if (success) {
				// signature.bmp转成jbg文档
				int ret = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);//test.jbg 把图片转成jbg格式的文件
				// Only a return value of 0 continues; any other result, or a failed conversion
				// above, reaches the E6 failure at the end.
				if (ret == 0) {
					signPic = MeTools.readFileSdcard(jbgPath);//得到.jbg文件的字节数组
					buildData();
					// Returns so the E6 message below is not also sent; buildData posts its own
					// result.
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
	}

	private void buildData() {
		try {
			//组8583数据
			ExtendPayBean bean = new ExtendPayBean();
			UnionPayBean signBean = new UnionPayBean();
			bean.setTransType(TransType.SIGNATURE);//电子签名上传
			signBean.setPan(AppContext.debitCardNoField2);
			signBean.setAmount(AppContext.amount);
			// The reference number also serves as the key suffix for the data saved below.
			retrievalReferenceNumber = AppContext.externalId;
			signBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			signBean.setBatchNo(AppContext.batchNo);
			signBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);//系统跟踪号
			signBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());//终端号
			signBean.setCardAcceptorId(AppContext.getLsyStoreCode());
			if ("IC_CARD".equals(AppContext.cardType)) {
				// Stores the chip data under a key tied to this reference number, next to the
				// signature hex saved below.
				AppContext.commonSaveData(LsyQPSign.this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
				signBean.setICSystemRelated(field55ForSign);
			}
			// 签名图片
			String picStr = ISO8583Utile.bytesToHexString(signPic);
			// 3000 hex characters equal 1500 bytes of JBIG data; anything longer fails without
			// sending.
			if (picStr.length() > 3000) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.sign_tips_data_too_long));
				return;
			}
			AppContext.commonSaveData(LsyQPSign.this, "sign_pic_" + retrievalReferenceNumber, picStr);
			signBean.setSwitchingData(picStr);
			signBean.setMsgTypeCode("22");
			bean.setUnionPayBean(signBean);

			// Passes this activity as the InteractWithPos, which gives the encoder access to
			// generateMacWithPos.
			byte[] sendData = PosMessageEncoder.encoding(bean, this);

			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.setData(sendData,
					String.valueOf(AppContext.timeTrace), AppContext.amount,
					"B02");

			LsyBusinessIshuaAPISignPicImpl businessImpl = new LsyBusinessIshuaAPISignPicImpl();
			// Blocking send on the worker thread; a TimeOutException is turned into the network
			// error below.
			ResponseSignPicBean responseSignPicBean = businessImpl.send(requestSignPicBean);

			// The reply is checked at two levels: the wrapper code first, then the decoded 8583
			// code. For example, wrapper "00" with inner "55" gives "E68#55".
			MeA.i("debug- send" + responseSignPicBean.responseCode);

			// 签名成功后的处理
			if ("00".equals(responseSignPicBean.responseCode)) {
				// 解析返回的8583报文
				UnionPayBean resSignBean = PosMessageDecoder.decoding(
						responseSignPicBean.msg8583, this);

				// The response is decoded before the inner code is read.
				if ("00".equals(resSignBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				} else {
					// 8583应答失败
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#"
							+ resSignBean.getResponseCode());
				}

			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode)) {
				// Wrapper codes "01" and "02" both map to the phone MAC error message.
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#"
						+ responseSignPicBean.responseCode);
			}
		} catch (MacCheckException e) {
			// errorType 1 means a phone MAC error; any other type gets the 8583 MAC message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			// Any other exception becomes the generic E70 failure.
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key and asks for confirmation instead of leaving directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				showCancelDialog();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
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
	public String generateMacWithPos(String binaryMsg) {
		// Converts the hex message to bytes and reduces it with QPOSUtil.ecb, then asks the device
		// to MAC it with key index 5. The result arrives asynchronously in onRequestCalculateMac.
		byte[] data = MeTools.hexString2ByteArray(binaryMsg);
		data = QPOSUtil.ecb(data);
		int keyIndex = 5;
		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(data),
				keyIndex);
		// 等待 onRequestCalculateMac 回传新的 MAC
		int i=0;
		// Polls every 200 ms for up to 101 tries, about 20 seconds. If nothing new arrives, it
		// throws.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A value counts only if it differs from the MAC last returned. On the first call
				// mac is null, so any non-null value is accepted.
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		// i passes 100 only when every try ran out without a new value.
		if (i > 100) {
			throw new IllegalStateException("no MAC from device");
		}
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
		System.gc();
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the Bluetooth search succeeds, the confirm step is retried.
		if (resultCode == RESULT_OK && requestCode == 200) {
			btnClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered again on every resume, so the shared AppContext.qpos sends its callbacks to
		// this activity's listener while it is shown.
		AppContext.qpos.initListener(initlistener);
	}
}
