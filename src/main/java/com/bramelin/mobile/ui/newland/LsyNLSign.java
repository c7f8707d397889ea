/*
 * Captures a customer's on-screen signature, turns it into a JBIG image and sends it to the server
 * inside a signature-type ISO 8583 message, then opens the success screen whether the upload
 * worked or not. On the UI thread, the confirm button checks the signature, network and Bluetooth
 * device; a worker thread then runs takeScreenShot and buildData in turn. Every outcome comes back
 * as a message to the handler. Transaction data is read from shared static AppContext fields. The
 * activity is also passed to the message encoder and decoder as their InteractWithPos, asking the
 * connected POS for a MAC and blocking its caller until the POS answers or the wait runs out.
 */
package com.bramelin.mobile.ui.newland;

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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ElecSignNew;
import com.newland.controller.Listener.GetMACListener;

public class LsyNLSign extends Activity implements View.OnClickListener,InteractWithPos{
	/** 签名画板 */
	private ElecSignNew elecSign = null;
	/**
	 * Raw black-and-white BMP written from the canvas; this and the two paths below are set in
	 * initViews under the app's files directory.
	 */
	private String srcmapPath;
	private String jbgPath;
	private String monochromeMapPath;
	/**
	 * JBIG bytes read back by takeScreenShot, which buildData turns into hex text for the message.
	 */
	private byte[] signPic;
	/**
	 * 文件在files文件夹下的存放路径
	 */
	private String fileDir;
	/**
	 * Message codes the worker thread sends to the handler; SIGN_FAILED carries a text in msg.obj.
	 */
	private static final int SIGN_SUCCESS = 1;
	private static final int SIGN_FAILED = -1;
	/**
	 * mac is the value generateMacWithPos returns. oldMac and macFailed are written by the POS
	 * callback on another thread and polled by the wait loop, which is why they are volatile.
	 */
	private String mac=null;
	private volatile String oldMac=null;
	private volatile boolean macFailed=false;



	/**
	 * The handler is created on the UI thread, so results posted from the worker thread are
	 * handled there. Both outcomes lead to the same screen; a failure first shows the text
	 * attached to its message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closes the progress dialog that btnClick opened, before either branch runs.
			Tools.closeDialog();
			switch (msg.what) {
				case SIGN_FAILED:
					// The failure text is put into the string resource, for example "E6" from a
					// failed image step or "L=3200" from an oversized payload.
					Tools.showToast(LsyNLSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
					Intent intent2 =new Intent(LsyNLSign.this, UILsySuccess.class);
					intent2.putExtra("url",AppContext.lsy_url);
					startActivity(intent2);
					finish();
				break;

				case SIGN_SUCCESS:
					Intent intent =new Intent(LsyNLSign.this, UILsySuccess.class);
					intent.putExtra("url",AppContext.lsy_url);
					startActivity(intent);
					finish();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign);

		initViews();
	}

	/**
	 * 初始化view
	 */
	protected void initViews() {
		// The path keeps a trailing slash so the file names below can be appended directly.
		fileDir = getApplicationContext().getFilesDir() +"/";
		srcmapPath =fileDir+"sign.bmp";
		jbgPath = fileDir+"test.jbg";
		monochromeMapPath = fileDir+"signature.bmp";
		TextView text = (TextView) findViewById(R.id.amount);
		text.setText(AppContext.lsyAmountForShow);
		((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());

		View view = findViewById(R.id.clear);
		view.setOnClickListener(this);
		view = findViewById(R.id.sign_sure);
		view.setOnClickListener(this);

		elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

        // Falls back to a fixed unique source when none is set, so the watermark code below always
        // has digits to work from.
        if(TextUtils.isEmpty(AppContext.uniqueSrc)){
        	AppContext.uniqueSrc = "2497018884871104";
        }
		
		TextView backView = (TextView) findViewById(R.id.tv_header_left_btn);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);

		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

		// The gray placeholders are shown and the real buttons hidden until MyOnTouchListener sees
		// the first drag.
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);
		elecSign.setOnTouchListener(new MyOnTouchListener());

		// 设置水印文字
		byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
		// The BCD form of the unique source must hold at least 8 bytes, or the copies below throw.
		// Its first four bytes are XORed byte by byte with the next four, and the 4-byte result in
		// hex becomes the watermark drawn on the canvas.
		byte[] MagCardNo  = new byte[ 4 ];
		byte[] ICCardNo  = new byte[ 4 ];
		System.arraycopy(uniqueSrcBCD, 0, MagCardNo, 0, 4);
		System.arraycopy(uniqueSrcBCD, 4, ICCardNo, 0, 4);
		String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(MagCardNo, ICCardNo, 4));
		elecSign.setWaterMarkText(uniqueCode);
	}

	/**
	 * 显示交易结果对话框
	 */
	private void showResultDialog(String msg) {
		// Re-enables the canvas and offers two buttons, both of which go to UILeShouYin with the
		// stored URL and close this screen.
		Tools.closeDialog();
		elecSign.setEnabled(true);
		new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsyNLSign.this, UILeShouYin.class);
				intent.putExtra("url",AppContext.lsy_url);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
			/**
			 * 刷新订单列表
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsyNLSign.this, UILeShouYin.class);
				intent.putExtra("url",AppContext.lsy_url);
				startActivity(intent);
				finish();

			}
		}).create().show();
	}

	/**
	 * 确认返回dialog
	 */
	private void showCancelDialog() {
		// The tip text goes in a custom title view rather than the dialog message.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_content, null);
		TextView vi002 = (TextView) view.findViewById(R.id.dialog_content_tv);
		vi002.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this).setCustomTitle(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming leaves for UILeShouYin without the URL extra that the other exits
				// attach.
				startActivity(new Intent(LsyNLSign.this, UILeShouYin.class));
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
	 * 确认按钮点击事件
	 */
	private void btnClick() {

		// The checks run in order: a signature must exist, it must cross the watermark and it
		// needs at least six strokes. Each failing check only shows a toast.
		if (!elecSign.isSigned()) {
			Tools.showToast(LsyNLSign.this, LsyNLSign.this.getString(R.string.sign_tips));
			return;
		}
		// 判断签名是否经过水印
		if (!elecSign.isViaWaterMask()) {
			Tools.showToast(LsyNLSign.this, LsyNLSign.this.getString(R.string.resign_tips));
			return;
		}
		if (elecSign.getStrokeCount() < 6) {
			Tools.showToast(LsyNLSign.this, LsyNLSign.this.getString(R.string.stroke_limit));
		} else {
			if (Tools.isNetAvail(this)) {
				// 检查设备的活动性，如果没有连接则提示
				if (Tools.checkBtLink(DevizeType.ME30)) {
					// This dialog can't be cancelled and stays up until the handler or onPause
					// closes it.
					Tools.showDialogUnCancelable(this);
					// Image conversion and the network call run off the UI thread. Any exception
					// that escapes takeScreenShot is reported as failure "E6".
					new Thread() {
						@Override
						public void run() {
							try {
								takeScreenShot();
							}catch (Exception e) {
								UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
							}
						}
					}.start();
				} else {
					Tools.showToast(LsyNLSign.this, getString(R.string.conn_bt_divice_tips));
				}
			} else {
				Tools.toastNoNetWork(this);
			}
		}
	}

	/**
	 * 获取签名图片的byte[]
	 *
	 * @throws Exception
	 */
	public void takeScreenShot() throws Exception {
		// Each step's output is the next step's input. The view bitmap goes to black and white,
		// then to a BMP, then to a monochrome BMP, then to a JBIG file, and finally into signPic.
		// A null decode, a false convert, or a non-zero JBIG status stops here and reports a failed
		// signature.
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap =PicTools.convertToBlackWhite(bm);
		byte[][] imgArr = Compressor.img2Byte(bitmap);
		// The black-and-white bitmap is recycled once its pixels have been copied into imgArr.
		bitmap.recycle();
		Compressor.writeBytesToBmp(imgArr, srcmapPath);

		// The BMP is decoded again from disk, so a write that failed shows up here as null.
		Bitmap bitmap2= BitmapFactory.decodeFile(srcmapPath);

		if (bitmap2 != null) {
			BitmapConvertor convertor = new BitmapConvertor();
			boolean flag = convertor.convertBitmap(bitmap2, monochromeMapPath);
			if (flag) {
				int jbgStatus = JbigTools.bmp2jbg(monochromeMapPath,jbgPath);
				if (jbgStatus == 0) {
					signPic = Tools.readFileSdcard(jbgPath);
					buildData();
					return;
				}
			}
		}
		// Reached only when one of the steps above fails; a successful path returns after
		// buildData.
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
	}

	private void buildData() {
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			// Marks the message as a signature transaction. The card, amount, reference, batch and
			// trace fields below tie it to the earlier purchase.
			extendPayBean.setTransType(TransType.SIGNATURE);
			// 卡号
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setRetrievalReferenceNumber(AppContext.externalId);
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
			// Field 55 data for the signature comes from the intent, and only for IC cards.
			if ("IC_CARD".equals(AppContext.cardType)) {
				unionPayBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
			}
			String switchingData = ISO8583Utile.bytesToHexString(signPic);
			LefuLogger.i("debug-sign size:"+switchingData.length());

			// Payloads whose hex text is longer than 3000 characters are refused before sending,
			// and the length goes into the failure text.
			if (switchingData.length()>3000){
				UIHelper.sendMsgToHandler(handler,SIGN_FAILED,"L="+switchingData.length());
			}else{
				unionPayBean.setSwitchingData(switchingData);
				unionPayBean.setMsgTypeCode("22");

				extendPayBean.setUnionPayBean(unionPayBean);
				// The activity is passed in as the InteractWithPos, so encoding can block this
				// worker thread in generateMacWithPos.
				byte[] MsgSign = PosMessageEncoder.encoding(extendPayBean,this);
				RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
				// field5 carries the device's unique ID next to the encoded 8583 bytes.
				requestSignPicBean.field5 = AppContext.getDevUniqueID();
				requestSignPicBean.setData(MsgSign,String.valueOf(AppContext.timeTrace),AppContext.lsyAmountForShow,"B02");
				LefuLogger.i("current-purchase-time:"+String.valueOf(AppContext.timeTrace));
				LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
				ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl.send(requestSignPicBean);
				LefuLogger.i("debug- send"+responseSignPicBean.responseCode);

				// Success needs "00" twice: first as the transport response code, then as the
				// response code inside the decoded 8583 reply. Other codes are attached to the
				// failure text, for example "E32#05" or "E33#05".
				if ("00".equals(responseSignPicBean.responseCode)) {
					UnionPayBean unionPayBean2 = PosMessageDecoder.decoding(responseSignPicBean.msg8583,this);
					LefuLogger.i("debug- send2"+unionPayBean2.responseCode);
					if ("00".equals(unionPayBean2.getResponseCode())) {
						UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"E32#"+unionPayBean2.getResponseCode());
					}
				} else if ("10".equals(responseSignPicBean.responseCode)) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E049"));
				} else {
					UIHelper.sendMsgToHandler(handler,SIGN_FAILED, "E33#"+responseSignPicBean.responseCode);
				}
			}
		}catch (MacCheckException e){
			// errorType 1 selects the 8583 MAC error text; any other type selects the phone MAC
			// text.
			if (1 == e.errorType){
				UIHelper.sendMsgToHandler(handler,SIGN_FAILED, getString(R.string.error_msg_8583_mac));
			}else {
				UIHelper.sendMsgToHandler(handler,SIGN_FAILED, getString(R.string.error_phone_mac));
			}
		}catch (TimeOutException e){
			UIHelper.sendMsgToHandler(handler,SIGN_FAILED, getString(R.string.error_net));
		} catch (Exception e) {
			// Any other exception, including a null response, ends as failure "E48".
			UIHelper.sendMsgToHandler(handler,SIGN_FAILED,"E48");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back doesn't leave directly; it opens the same confirm dialog as the header button.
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
		case R.id.tv_header_left_btn:
			showCancelDialog();
			break;
		case R.id.clear:
			// After clearing, the buttons return to gray, so a new drag is needed before
			// confirming.
			elecSign.clearCanvas();
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			break;
		case R.id.sign_sure:
			btnClick();
			break;
		}
	}

	/**
	 * 关闭加载对话框
	 */
	@Override
	protected void onPause() {
		Tools.closeDialog();
		super.onPause();
	}

	/**
	 * 签名时启用清除和确认按钮
	 */
	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_MOVE enables the buttons; a tap without movement leaves them gray.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				findViewById(R.id.clear_gray).setVisibility(View.GONE);
				findViewById(R.id.clear).setVisibility(View.VISIBLE);
				findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}
			// Returning false lets the canvas handle the event and draw the stroke.
			return false;
		}
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// All three values are cleared before the request, so a result left from an earlier call
		// can't end this wait.
		mac = null;
		oldMac = null;
		macFailed = false;
		AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
			@Override
			public void result(String mac, int eventId) {
				// Event id 0 means the POS computed a MAC. Any other id stops the wait below, and
				// the missing MAC ends the screen through SIGN_FAILED.
				if(eventId == 0){
					oldMac = mac;
					LefuLogger.i("get mac:"+oldMac);
				}else{
					LefuLogger.i("计算mac失败:"+ AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
					macFailed = true;
				}
			}
		});
		// 等待POS返回MAC，被中断时不计次数
		for (int i = 0; i <= 100; ) {
			try {
				// Up to 101 counted sleeps of 200 ms each, about 20 seconds, before null is
				// returned.
				Thread.sleep(200);
				LefuLogger.i("sleep oldMac"+oldMac+",mac:"+mac);
				// Both values are cleared before the request, so any MAC ends the wait. If none
				// arrives in time, or the POS fails, null is returned.
				if(oldMac!=null){
					mac = oldMac;
					break;
				}
				if(macFailed){
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		LefuLogger.i("generate mac: " +mac);
		return mac;
	}



	@Override
	public void finish() {
		// Every exit from this screen goes through here, and the handler reference is dropped
		// before the activity closes.
		System.gc();
		handler = null;
		super.finish();
	};

}
