/*
 * Collects a handwritten signature for a card transaction and submits it to the backend as an ISO
 * 8583 signature message. setupViews reads the transaction context from the intent, or from an
 * order record when signFlag is 0 or 1, and draws a watermark on the canvas. Confirming runs
 * btnClick, which on a worker thread turns the drawing into a JBIG file in takeScreenShot and then
 * calls buildData to encode and send. buildData passes the activity to the encoder and decoder as
 * the InteractWithPos, whose generateMacWithPos gets a MAC from the card reader by polling. Worker
 * results reach the UI only as handler messages, which lead to a result dialog or the next screen.
 */
package com.bramelin.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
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

/**
 * Screen activity that handles the header back button, clear and confirm clicks, and supplies MACs
 * from the card reader for message encoding.
 */
public class DLSign extends Activity implements View.OnClickListener, InteractWithPos {

	private ElecSignNew elecSign = null;
	// 签名标识：0、1 表示对订单列表中的订单签名，其他表示当前交易签名
	private int signFlag = 2;
	private String retrievalReferenceNumber;// 检索参考号
	private String field55ForSign;
	private String activityFlag;
	private String cardType;
	/**
	 * Message codes that the worker threads send to handler; SIGN_FAILED messages may carry an
	 * error text in obj.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	private static final int NO_SIGNAGUTER = -2;
	/**
	 * All four paths are built in setupViews under the app files directory. Conversion writes
	 * srcmapPath, then monochromeMapPath, then jbgPath, and deleteTempFile removes only jbgPath.
	 */
	private String jbgPath;
	private String srcmapPath;
	private String monochromeMapPath;
	private String fileDir;
	/**
	 * JBIG bytes read in takeScreenShot. buildData hex-encodes them, so each byte costs two
	 * characters of the 3000-character limit.
	 */
	private byte[] signPic;// 签名图片
	/**
	 * Read from the intent with default 21. The value 92 sends both success and failure to
	 * UIRzInfoActivity instead of the result dialog.
	 */
	private int currentBusinessType;
	/**
	 * Holds the result of generateMacWithPos and is cleared at the start of each call.
	 */
	private String mac = null;
	
	private TradeItemBean toSignOrderInfo = null;

	/**
	 * Handler created with the activity, so worker threads post outcomes here instead of touching
	 * views. Every message closes the progress dialog and sets AppContext.updateOrders.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			AppContext.updateOrders = true;

			switch (msg.what) {
			case SIGN_SUCCESS:// 成功
				// Each success lowers undoCount by one, never below zero. showResultDialog blocks
				// a new sale while it stays above zero.
				if (AppContext.undoCount > 0) {
					AppContext.undoCount -= 1;
				}
				if (currentBusinessType == 92) {// 认证签名
					deleteTempFile(true);
					Intent intent = new Intent(DLSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					DLSign.this.startActivity(intent);
					DLSign.this.finish();

				}else{
					deleteTempFile(true);
					if ("kc".equals(activityFlag)) {// kc 流程
						Intent intent = new Intent(DLSign.this, UIKcSuccessOrFail.class);
						intent.putExtra("state", "succ");
						DLSign.this.startActivity(intent);
						DLSign.this.finish();
						// 其他签名
					} else {
						showResultDialog(getString(R.string.sign_success));
					}
				}
		

				break;
			case SIGN_FAILED:// 失败

				if (currentBusinessType == 92) {// 认证签名
					deleteTempFile(true);
					Intent intent = new Intent(DLSign.this, UIRzInfoActivity.class);
					intent.putExtra("ICFlag", cardType);
					DLSign.this.startActivity(intent);
					DLSign.this.finish();

				} else {
					// On failure the saved field 55 and signature hex are kept and only the JBIG
					// file goes, so a later signFlag 0 run can resend them under the same
					// reference number.
					deleteTempFile(false);
					
					// A missing obj becomes an empty string, so the failure text never shows
					// "null".
					String errMsg = msg.obj==null?"": (String) msg.obj;
					if ("kc".equals(activityFlag)) {// kc 流程
						Intent intent = new Intent(DLSign.this, UIKcSuccessOrFail.class);
						intent.putExtra("state", "fail");
						DLSign.this.startActivity(intent);
						DLSign.this.finish();
					} else {
						showResultDialog(getString(R.string.sign_failed, errMsg));
					}
				}

				break;
			case NO_SIGNAGUTER:// 未签名
				Tools.showToast(DLSign.this, getString(R.string.plz_sign));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The keys must match the sign_f55_ and sign_pic_ keys written in buildData with the same
	 * retrievalReferenceNumber, or the saved data is left behind.
	 */
	private void deleteTempFile(boolean needClearData) {
		// 删除签名图片
		File file = new File(jbgPath);
		if (file.exists()) {
			file.delete();
		}
		// 删除数据
		if (needClearData) {
			AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.elec_sign);
		this.setupViews();
	}

	/**
	 * Wires the views, builds the file paths, reads the transaction context and prepares the
	 * canvas. For signFlag 0 it starts the resend at once.
	 */
	private void setupViews() {
		
		// 签字框提示的金额
		TextView amount = (TextView) findViewById(R.id.amount);
		/**
		 * 从消费页面传过来的数据用来做展示用
		 */
		// 客户的姓名
		TextView customer_name = (TextView) findViewById(R.id.customer_name_090);
		customer_name.setText(AppContext.getCustomerName());
		
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

		fileDir = this.getApplicationContext().getFilesDir() + File.separator;
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp";
		
		//初始化顶部title
		TextView back = (TextView) this.findViewById(R.id.tv_header_left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		TextView title = (TextView) this.findViewById(R.id.tv_header_title);
		// Both action buttons start as gray placeholders until MyOnTouchListener sees the first
		// stroke.
		title.setText("电子签名");
		// 清空键置灰并设为不可点击状态，签字版内容为空
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);

		elecSign.setOnTouchListener(new MyOnTouchListener());
		Intent intent = getIntent();

		// 设置单号码
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		// 设置签名标识
		signFlag = intent.getIntExtra("signFlag", 2);
		field55ForSign = intent.getStringExtra("field55ForSign");
		signFlag = getIntent().getIntExtra("signFlag", 2);
		activityFlag = intent.getStringExtra("activity_flag");
		cardType = intent.getStringExtra("ICFlag");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
	
		// A missing or empty field55ForSign extra falls back to the global AppContext.field55.
		if (TextUtils.isEmpty(field55ForSign)) {
			field55ForSign = AppContext.field55;
		}
		/**
		 * 按照签名标识获取订单号，从相应的全局数组中将此订单取出放入单个订单实体中
		 */
		if (signFlag == 0 || signFlag == 1) {
			// 该订单实体可从订单管理列表中获得
			toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
			// 设置交易信息
			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			// Order fields overwrite the shared AppContext values because buildData reads PAN,
			// amount, batch and trace from AppContext, not from the order.
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			// For order-list signing, the order's external id replaces any reference number passed
			// in the intent.
			retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
		}
		amount.setText(AppContext.amountForShow);

		// signFlag 0 resends saved data without drawing, so buildData starts right away on a
		// worker thread and signPic stays unset.
		if (signFlag == 0) {// 使用已保存的签名数据直接提交
			Tools.showDialogUnCancelable(DLSign.this);
			new Thread() {
				public void run() {
					buildData();
				}
			}.start();
		} else {
			// 生成签名水印
			String uniqueSrc;
			if(signFlag == 0 || signFlag == 1)
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "") + toSignOrderInfo.getExternalId();
			else
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			// The string2Bcd result must have at least 8 bytes or arraycopy throws. Bytes 0–3 and
			// 4–7 are combined by getXorbyte; as an XOR, 12 34 56 78 with 11 22 33 44 gives 03 16
			// 65 3C, and its hex text becomes the watermark.
			byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
			// 拆分生成最终水印
			byte[] header = new byte[4];
			byte[] footer = new byte[4];
			System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
			System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
			String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(header, footer, 4));
			elecSign.setWaterMarkText( uniqueCode);
		}

	}

	
	/**
	 * 显示签名结果对话框
	 */
	private void showResultDialog(String content) {
		// Closes any progress dialog and re-enables the canvas before showing the toast and the
		// choice between a new sale and the order list.
		Tools.closeDialog();
		elecSign.setEnabled(true);
		Tools.showToast(this, content);

		new SignDialog.Builder(DLSign.this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 消费
				dialog.dismiss();
				
				// While signatures are still pending (undoCount above zero), the merchant gets a
				// notice and stays on this screen instead of starting a new sale.
				if (AppContext.undoCount > 0) {
					Tools.showNotify(DLSign.this, getString(R.string.check_sign_tips));
				} else {
					
					// VIP flags "S" and "Y" open ConsumeScreenVip with the VIP content; any other
					// flag opens the plain ConsumeScreen.
					if (TextUtils.equals("S", AppContext.getVipFlag()) 
							||TextUtils.equals("Y", AppContext.getVipFlag())) {
						Intent intent = new Intent(DLSign.this, ConsumeScreenVip.class);
						intent.putExtra("content", AppContext.getVipContent());
						startActivity(intent);
					}else{
						startActivity(new Intent(DLSign.this, ConsumeScreen.class));
					}
					finish();
				}
				
			}
		}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(DLSign.this, UITradeManageActivity.class));
				finish();

			}
		}).create().show();

	}

	/**
	 * Asks whether to abandon signing. Confirming leaves without sending: to UIRzInfoActivity for
	 * type 92, else to the trade list. The other button only closes the dialog.
	 */
	private void showCancelDialog() {
		LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.dialog_content, null);
		TextView tv = (TextView) view.findViewById(R.id.dialog_content_tv);
		tv.setText(R.string.reversale_tips);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(view)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentBusinessType == 92) {

							Intent intent = new Intent(DLSign.this, UIRzInfoActivity.class);
							intent.putExtra("ICFlag", cardType);
							DLSign.this.startActivity(intent);

						} else {
							
							startActivity(new Intent(DLSign.this, UITradeManageActivity.class));
						}
						finish();
					}
				})
				.setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Checks run in order: signed, passed over the watermark, at least 6 strokes (so 5 is
	 * rejected), network available, DL reader linked. Only then do the progress dialog and worker
	 * thread start.
	 */
	private void btnClick() {

		if (!elecSign.isSigned()) {
			Tools.showToast(this, getString(R.string.sign_tips));
			return;
		}
		
		if(!elecSign.isViaWaterMask()){
			Tools.showToast(this, getString(R.string.resign_tips));
			return;
		}
		
		if (elecSign.getStrokeCount() < 6) {
			Tools.showToast(this, getString(R.string.stroke_limit));
			return;
		}
		if (Tools.isNetAvail(this)) {
			// 连接上了刷卡器
			if (Tools.checkBtLink(DevizeType.DL)) {
				Tools.showDialogUnCancelable(DLSign.this);
				new Thread() {
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							AppLogger.error("sign err:", e);
							// Any exception from image conversion or sending ends here. It is
							// reported through the handler's SIGN_FAILED case.
							UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F6");
						}
					}
				}.start();
			} else
				Tools.showNotify(DLSign.this, "请先初始化您的刷卡器");
		} else
			Tools.toastNoNetWork(this);
	}

	/**
	 * Runs on the worker thread started by btnClick. It reaches buildData only when every
	 * conversion step succeeds; otherwise it throws.
	 */
	public void takeScreenShot() throws Exception {

		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);

		byte[][] imgData = Compressor.img2Byte(bitmap);
		// The black-and-white bitmap is recycled once its pixels are in imgData, the only input
		// writeBytesToBmp needs.
		bitmap.recycle();
		Compressor.writeBytesToBmp(imgData, srcmapPath);

		// 把上面图片转化成jbig单色图
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		// If decoding, monochrome conversion or JBIG export fails, buildData is not called and
		// an exception is thrown to the caller.
		if (null != inputBitmap) {
			// 单色图
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag) {
				// 导出jbg文件
				int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				// Only status 0 from bmp2jbg counts as success; any other value falls through to
				// the exception.
				if (status == 0) {
					// 读取图片数据
					signPic = Tools.readFileSdcard(jbgPath);
					buildData();
					return;
				}

			}

		}
		throw new Exception("sign image conversion failed");
	}

	/**
	 * 构建数据，与后台通信
	 */
	private void buildData() {
		// Runs on a worker thread and reports every outcome, including failures, as a handler
		// message; nothing here touches views.
		try {

			// Clears any reader error left from an earlier attempt, so the generic catch reports
			// only errors from this send.
			macErrMsg = null;
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			extendPayBean.setTransType(TransType.SIGNATURE);

			// 主账号
			unionPayBean.setPan(AppContext.debitCardNoField2);
			// 交易金额
			unionPayBean.setAmount(AppContext.amount);
			// 检索参考号
			unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			// 批次号
			unionPayBean.setBatchNo(AppContext.batchNo);
			// 系统跟踪号
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// 终端号
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

			// signFlag = 2是当前没签名所以要给签名图片。
			if (signFlag == 2) {

				// Field 55 is attached only when the global AppContext.cardType is "IC_CARD", not
				// by the intent's ICFlag. It is saved first, for a later resend.
				if ("IC_CARD".equals(AppContext.cardType)) {
					// 55域
					AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
					unionPayBean.setICSystemRelated(field55ForSign);
				}

				// 签名数据
				String signData = ISO8583Utile.bytesToHexString(signPic);
				// The limit counts hex characters: 1500 JBIG bytes give exactly 3000 and pass,
				// while 1600 bytes give 3200 and fail before anything is saved or sent.
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				} else {
					// Saved before sending so that a failed send can be retried later with
					// signFlag 0 from the stored hex.
					AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
					unionPayBean.setSwitchingData(signData);
				}
			} else if (signFlag == 1) {
				// 签名数据，最多 3000 个字符
				String signData = ISO8583Utile.bytesToHexString(signPic);
				if (signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
					return;
				} else {
					AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
					unionPayBean.setSwitchingData(signData);
				}
			} else if (signFlag == 0) {

				// 55域
				field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
				// Both values for a resend come from storage under this reference number, written
				// by an earlier signFlag 2 or 1 run.
				unionPayBean.setICSystemRelated(field55ForSign);

				// 已保存的签名数据
				String signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
				unionPayBean.setSwitchingData(signData);
				
			}

			// 设置消息类型
			unionPayBean.setMsgTypeCode("22");	
			extendPayBean.setUnionPayBean(unionPayBean);
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();
			// Order-list signing passes the fixed "3000" to setData; a live signature passes the
			// current AppContext.timeTrace.
			if (signFlag == 0 || signFlag == 1) {
				requestSignPicBean.setData(sendData, "3000");
			} else {
				requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
			}
		

			BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
			ResponseSignPicBean responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			// The check has two levels: the transport code must be "00", and then the decoded 8583
			// response code must also be "00". Codes "01" and "02" map to the phone MAC message;
			// any other code is reported as E69 plus the code.
			if ("00".equals(responseSignPicBean.responseCode)) {
				AppLogger.info("++++++++++++++++++ MFSign  ------->  "+" PosMessageDecoder.decoding ");
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
				
				if ("00".equals(resUnionPayBean.getResponseCode())) // 签名成功
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				else
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + resUnionPayBean.getResponseCode());
				
			} else if ("01".equals(responseSignPicBean.responseCode)
					|| "02".equals(responseSignPicBean.responseCode))
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			else
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseSignPicBean.responseCode);
		} catch (MacCheckException e) {
			// errorType 1 gets the phone MAC message; any other type gets the 8583 MAC message.
			if (1 == e.errorType)
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
			else
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			AppLogger.error("fatal err:", e);
			// A reader error saved by generateMacWithPos takes precedence over the generic E70
			// code.
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, macErrMsg != null ? macErrMsg : "E70");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing here. Back follows the header back button:
		// order-list signing returns to the trade list, and a live signature asks first.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, UITradeManageActivity.class));
				finish();
			} else {
				showCancelDialog();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			Tools.dataCount(this, AppContext.event_id, "sign_p27", "返回");
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, UITradeManageActivity.class));
				finish();
			} else {
				// 返回键，弹出提示框，询问用户是否取消签名
				showCancelDialog();
			}
			break;

		case R.id.clear:
			Tools.dataCount(this, AppContext.event_id, "sign_p27", "重新签名");
			elecSign.clearCanvas();
			elecSign.clearCanvas();
			// After clearing, both buttons go back to gray until the next move event re-enables
			// them.
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			break;
		case R.id.sign_sure:
			Tools.dataCount(this, AppContext.event_id, "sign_p27", "确认签名");
			btnClick();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Both are volatile because the CalcMacListener callbacks write them and the polling loop
	 * reads them, possibly on different threads.
	 */
	private volatile String oldMac = null;
	private volatile String macErrMsg = null;
	@Override
	public String  generateMacWithPos(String  macXORSource) {
		oldMac = null;
		mac = null;
		// Eight zero bytes (sixteen "0" hex characters) are appended to macXORSource before it
		// goes to the reader.
		AppContext.dlController.calculateMac((Tools.hexString2ByteArray(macXORSource+"0000000000000000")), new CalcMacListener() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				macErrMsg = "E66#" + errCode;
			}
			
			@Override
			public void onCalcMacSucc(byte[] result) {
				oldMac=DCCharUtils.showResult16Str(result);
			}
		});
		
		AppLogger.info("++++++++++++++++++ macXORSource MFSign ------->  "+macXORSource+"  oldMac -----> "+oldMac);
		
		// 轮询等待刷卡器返回新的 MAC
		int i = 0;
		// Polls every 200 ms for at most 101 rounds, about 20 s. Both values are cleared before
		// the request, so any result counts. An interrupt retries without using up a round.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A reader error ends the wait at once instead of waiting out the remaining
				// rounds.
				if (macErrMsg != null) {
					break;
				}
				if (oldMac == null) {
					i++;
					continue;
				}
				mac = oldMac;
			} catch (InterruptedException e) {
				continue;
			}
			break;
		}
		// On timeout or a reader error no mac is returned; an exception ends the send instead.
		if (macErrMsg != null || i > 100) {
			throw new IllegalStateException("no mac from card reader");
		}
		return mac;
	}

	//============================上面是和刷卡器交互的代码==========================//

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

	/**
	 * Enables clear and confirm on the first move. It returns false so the canvas still receives
	 * the event and draws the stroke.
	 */
	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// 清空键置亮并可用，签字版内容不空
				DLSign.this.findViewById(R.id.clear_gray).setVisibility(View.GONE);
				DLSign.this.findViewById(R.id.clear).setVisibility(View.VISIBLE);
				
				DLSign.this.findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				DLSign.this.findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 请求码为 200 且返回成功时重新提交签名
		if (resultCode == RESULT_OK && requestCode == 200) {
			
			// Request code 200 re-runs the full btnClick checks before
			// resubmitting.
			btnClick();
		}
		// All other results go only to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}
}
