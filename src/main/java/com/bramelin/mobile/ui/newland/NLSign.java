/*
 * Captures a cardholder's handwritten signature, turns it into a JBIG image and sends it to the
 * server as an ISO 8583 signature message, then routes the user by the result. setupViews reads
 * the intent, and signFlag picks the mode: 0 resends locally saved data right away, while 1 and 2
 * wait for a drawing that the confirm button sends through btnClick, takeScreenShot and buildData
 * on a worker thread. buildData passes this activity to PosMessageEncoder as its InteractWithPos,
 * and generateMacWithPos asks the card reader for the MAC by polling a callback. Results come back
 * as handler messages on the main thread. Transaction fields are shared through static AppContext
 * state, and resend data is kept in local storage under keys built from the retrieval reference
 * number.
 */
package com.bramelin.mobile.ui.newland;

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
import com.bramelin.mobile.A;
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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ElecSignNew;
import com.bramelin.okhttp.responseBean.TradeItemBean;
import com.newland.controller.Listener.GetMACListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 新大陆版本  icr8583 签名
 *
 */
public class NLSign extends Activity implements View.OnClickListener , InteractWithPos{

	private ElecSignNew elecSign = null;
	/**
	 * Message codes posted to handler by the worker thread; NO_SIGNAGUTER only shows a toast and
	 * leaves the screen as it is.
	 */
	private static final int SIGN_SUCCESS = 1; 
	private static final int SIGN_FAILED = -1; 
	private static final int NO_SIGNAGUTER = -2; 
	private int signFlag = 2; // 0：已签未传，失败重签  1：已签已传，失败重传  2：刷卡重签名
	private TradeItemBean toSignOrderInfo = null;
	
	/**
	 * mac is only touched by the polling thread, while oldMac and macError are also written by the
	 * card reader callback and read in the poll loop, which is why those two are volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile String macError = null;
	
	
	/**
	 * IC card field 55 data, saved with the signature so that a later resend can attach it again.
	 */
	private String field55ForSign;
	private String retrievalReferenceNumber;
	private byte[] signPic;
	private String fileDir;//临时目录
	private String srcmapPath;//原始bmp
	private String jbgPath;//黑白点阵图像经过转码变为jbig格式
	private String monochromeMapPath;
	
	/**
	 * The value "kc" switches the server endpoint and the success or failure screen.
	 */
	private String activityFlag; //活动标图
	private String cardType;
	
	/**
	 * Defaults to 21; the value 92 sends every outcome to UIRzInfoActivity instead of the result
	 * dialog.
	 */
	private int currentBusinessType;
	
	/**
	 * Always removes the JBIG file; the stored field 55 and picture entries are removed only when
	 * needClearData is true, which the handler passes on success, so a failed upload keeps them
	 * for a later resend in mode 0.
	 */
	private void deleteTempFile(boolean needClearData){
		File file = new File(jbgPath);
		if(file.exists()){
			file.delete();
		}
		if(needClearData) {
			A.i("del sign-f55 data from local, key:"+"sign_f55_"+retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_f55_"+retrievalReferenceNumber);
			
			A.i("del sign-pic data from local, key:"+"sign_pic_"+retrievalReferenceNumber);
			AppContext.commonDelData(this, "sign_pic_"+retrievalReferenceNumber);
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
		// All working image files live in the app's private files directory and are overwritten on
		// each confirm.
		fileDir = getApplicationContext().getFilesDir() + "/"; // 临时目录
		srcmapPath = fileDir + "sign.bmp";
		jbgPath = fileDir + "test.jbg";
		monochromeMapPath = fileDir + "signature.bmp" ;


		TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
		
		// The grey, inactive clear and confirm buttons stay visible until MyOnTouchListener sees
		// the first drag on the canvas.
		findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.clear).setVisibility(View.GONE);
		findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_sure).setVisibility(View.GONE);
		
		elecSign.setOnTouchListener(new MyOnTouchListener());
		
		Intent intent = getIntent();
		retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		activityFlag = intent.getStringExtra("activity_flag");
		cardType = intent.getStringExtra("ICFlag");
		field55ForSign = intent.getStringExtra("field55ForSign");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
		// Modes 0 and 1 rebuild the transaction from the saved trade record: they fill the
		// AppContext fields buildData reads and replace the intent's reference number with the
		// record's external id, so the storage keys match the ones used at first signing.
		if(signFlag == 0 || signFlag ==1) {
			toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
			
			AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
			AppContext.amountForShow = toSignOrderInfo.getAmount();
			AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
			retrievalReferenceNumber = toSignOrderInfo.getExternalId();
			AppContext.batchNo = toSignOrderInfo.getBatchNo();
			AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
			
			field55ForSign = AppContext.commonReadData(this,"sign_f55_"+retrievalReferenceNumber);
		}
		((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
		
		// Mode 0 needs no new drawing, so it shows a blocking progress dialog and uploads the
		// stored data at once on a worker thread.
		if(signFlag == 0) {
			Tools.showDialogUnCancelable(this);
			new Thread(){
				public void run() {
					buildData();
				};
			}.start();
			
		}else{
			String uniqueSrc;
			if(signFlag == 0 || signFlag ==1) {
				//以交易日期与参考号确定唯一标识
				uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")+toSignOrderInfo.getExternalId();
			}
			else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}
			// The watermark is derived by packing the source digits two per byte as BCD and XORing
			// bytes 0 to 3 with bytes 4 to 7, which gives 4 bytes shown as 8 hex characters; with
			// 16 digits 1234567887654321, bytes 12 34 56 78 XOR 87 65 43 21 give 95511559. The
			// source needs at least 16 digits or the second arraycopy goes out of bounds, and
			// bytes after the eighth do not affect the code.
			byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
			byte[] header = new byte[4];
			byte[] footer = new byte[4];
			System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
			System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
			String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(header, footer,4));
			 elecSign.setWaterMarkText(uniqueCode);
		}
	}
	
	/**
	 * Runs on the main thread; it closes the progress dialog and marks the order list for refresh
	 * before acting on any result.
	 */
	private Handler handler = new Handler()
	{
	    public void handleMessage(Message msg) 
	    { 
	    	Tools.closeDialog();
	    	AppContext.updateOrders = true;
	    	switch(msg.what){
	    		case SIGN_SUCCESS:
					// undoCount counts signatures still pending and is never decremented below
					// zero; showResultDialog reads it to decide whether a new sale may start.
					if(AppContext.undoCount>0){
						AppContext.undoCount--;
					}
					if(currentBusinessType == 92) {
						deleteTempFile(true);
						Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						startActivity(intent);
						finish();
					}else{
						deleteTempFile(true);
						// Success clears both temp file and stored data before leaving, because
						// the upload no longer needs them.
						if("kc".equals(activityFlag)){
							Intent intent = new Intent(NLSign.this,UIKcSuccessOrFail.class);
							intent.putExtra("state", "succ");
							startActivity(intent);
							finish();
						}else  {
							showResultDialog(getString(R.string.sign_success)); 
						}
					}
	    			break;
	    		case SIGN_FAILED:
	    			if(currentBusinessType == 92) {
	    				deleteTempFile(false);
	    				Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
						intent.putExtra("ICFlag", cardType);
						startActivity(intent);
						finish();
	    			}else{
	    				deleteTempFile(false);
	    				String serverMsg;
	    				// msg.obj carries the error text or code built in buildData; a missing
	    				// text becomes an empty string in the failure message.
	    				if(msg.obj == null) {
	    					serverMsg = "";
	    				}else{
	    					serverMsg = (String)msg.obj;
	    				}
	    				if("kc".equals(activityFlag)) {
	    					Intent intent = new Intent(NLSign.this,UIKcSuccessOrFail.class);
		    				intent.putExtra("state", "fail");
		    				startActivity(intent);
		    				finish();
	    				}else{
	    					showResultDialog(getString(R.string.sign_failed, serverMsg));
	    				}
					}
	    			break;
	    		case NO_SIGNAGUTER:
	    			Tools.showToast(NLSign.this, getString(R.string.plz_sign));
	    			break;
	    	}
	    }
	};

	private class MyOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any drag counts as drawing and enables clear and confirm; returning false lets the
			// canvas still receive the event and draw the stroke.
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				NLSign.this.findViewById(R.id.clear_gray).setVisibility(View.GONE);
				NLSign.this.findViewById(R.id.clear).setVisibility(View.VISIBLE);
				NLSign.this.findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
				NLSign.this.findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
			}
			return false;
		}
		
	}
	
	/**
	 * The positive button starts a new sale only when undoCount is zero or less, choosing the VIP
	 * screen when the VIP flag is "S" or "Y"; otherwise it keeps the user here with a notice. The
	 * negative button opens the trade list.
	 */
	private void showResultDialog(String content){
		Tools.closeDialog();
		elecSign.setEnabled(true);//签完后可继续签
		Tools.showToast(this, content);
		new SignDialog.Builder(this).
		setPositiveButton(R.string.consume_next,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						if (AppContext.undoCount <= 0){
							if(!TextUtils.equals("S", AppContext.getVipFlag()) && !TextUtils.equals("Y", AppContext.getVipFlag())){
								startActivity(new Intent(NLSign.this, ConsumeScreen.class));
							}
							else{
								Intent intent = new Intent(NLSign.this, ConsumeScreenVip.class);
								intent.putExtra("content", AppContext.getVipContent());
								startActivity(intent);
							}
							 
							finish();
						}
						else	Tools.showNotify(NLSign.this, getString(R.string.check_sign_tips));
					}
				}).
		setNegativeButton(R.string.refresh_order_list,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						startActivity(new Intent(NLSign.this,UITradeManageActivity.class));
						finish();
					}
				}).
		create().show();
	}
	
	/**
	 * Asks before abandoning a new signature; confirming leaves for UIRzInfoActivity in business
	 * type 92 or for the trade list otherwise, and the negative button just closes the dialog so
	 * signing can go on.
	 */
	private void showCancelDialog(){
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_content, null);
		((TextView)view.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
		
		new AlertDialog.Builder(this).setCustomTitle(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

								if(currentBusinessType == 92) {
									Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
									intent.putExtra("ICFlag", cardType);
									startActivity(intent);
								}else{
									startActivity(new Intent(NLSign.this,UITradeManageActivity.class));
								}
								finish();
							}
						}).setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						}).create().show();
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: something drawn, the drawing
	 * crosses the watermark, at least 6 strokes, network available, ME30 reader linked over
	 * Bluetooth. Only then does the heavy image work start off the main thread.
	 */
	private void btnClick() {
		if(!elecSign.isSigned()){
			Tools.showToast(NLSign.this,
			getString(R.string.sign_tips));
			return;
		}
		if(!elecSign.isViaWaterMask()){
			Tools.showToast(NLSign.this,
			getString(R.string.resign_tips));
			return;
		}
		if(elecSign.getStrokeCount() < 6){
			Tools.showToast(NLSign.this,
			getString(R.string.stroke_limit));
			return;
		}
		if(Tools.isNetAvail(NLSign.this)){
			if(Tools.checkBtLink(DevizeType.ME30)){
				Tools.showDialogUnCancelable(this);
				new Thread() {
					public void run() {
						try {
							takeScreenShot();
						} catch (Exception e) {
							A.e("sign err:", e);
							// Any exception from the image pipeline or an uncaught one from
							// buildData ends here as NO_SIGNAGUTER, whose handler shows only a
							// sign prompt and ignores the message text.
							UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,getString(R.string.sign_failed,"F6"));
						}
					};
				}.start();
			}else{
				Tools.showNotify(NLSign.this, "请先初始化您的刷卡器");
			}
		}else{
			Tools.toastNoNetWork(NLSign.this);
		}
	}
	
	/**
	 * Pipeline: canvas bitmap, black and white, raw BMP, monochrome BMP, JBIG file. buildData runs
	 * only if the decode returns a bitmap, the conversion returns true and bmp2jbg returns 0;
	 * otherwise it throws, so the caller reports the failure.
	 */
	public void takeScreenShot() throws Exception {
		Bitmap bm = elecSign.getViewBitmap(true);
		Bitmap bitmap = PicTools.convertToBlackWhite(bm);
		byte[][] imgData = Compressor.img2Byte(bitmap);
		// The black and white copy is recycled once its pixel bytes are taken, since only imgData
		// is used afterwards.
		bitmap.recycle();
		Compressor.writeBytesToBmp(imgData, srcmapPath);

		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		if (inputBitmap != null) {
			BitmapConvertor bc = new BitmapConvertor();
			boolean flag = bc.convertBitmap(inputBitmap, monochromeMapPath);
			if (flag == true) {
				int result = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
				if (result == 0) {
					signPic = Tools.readFileSdcard(jbgPath);
					buildData();
					return;
				}
			}
		}
		throw new Exception("sign image conversion failed");
	}
	
	private void buildData(){
		// Cleared first so that a MAC error from an earlier attempt cannot be reported for this
		// one.
		macError = null;
		try{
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
		
			// Mode 2 saves field 55 only for IC cards, then hex-encodes the JBIG bytes and saves
			// them as well, so a failed upload can later be resent in mode 0.
			if(signFlag == 2){//签名功能 IC全传
				if("IC_CARD".equals(AppContext.cardType)){
					A.i("save sign-f55 data to local, key:"+"sign_f55_"+retrievalReferenceNumber);
					AppContext.commonSaveData(NLSign.this,"sign_f55_"+retrievalReferenceNumber, field55ForSign);
					A.i("save sign-f55 data to local, value:"+field55ForSign);
					unionPayBean.setICSystemRelated(field55ForSign);
				}
				
				A.i("save sign-pic data to local, key:"+"sign_pic_"+retrievalReferenceNumber);
				String signData = ISO8583Utile.bytesToHexString(signPic);
				
				A.i("debug- sign size:"+signData.length());
				
				//增加判断，签名数据长度不能大于3000的阈值 
				if(signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(NLSign.this,"sign_pic_"+retrievalReferenceNumber, signData);
				A.i("save sign-pic data to local, value:"+signData);
				
				unionPayBean.setSwitchingData(signData);
			}else if(signFlag == 1){//已签已传，重传签名数据
				String signData = ISO8583Utile.bytesToHexString(signPic);
				if(signData.length() > 3000) {
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.commonSaveData(NLSign.this,"sign_pic_"+retrievalReferenceNumber, signData);
				A.i("save sign-pic data to local, key:"+"sign_pic_"+retrievalReferenceNumber);
				A.i("save sign-pic data to local, value:"+signData);
				unionPayBean.setSwitchingData(signData);
			}else if(signFlag == 0){//已签未传，上传本地保存的数据
				A.i("read sign-f55 data from local, key:"+"sign_f55_"+retrievalReferenceNumber);
				field55ForSign = AppContext.commonReadData(NLSign.this,"sign_f55_"+retrievalReferenceNumber);
				A.i("read sign-f55 data from local, value:"+field55ForSign);
				unionPayBean.setICSystemRelated(field55ForSign);
				
				A.i("read sign-pic data from local, key:"+"sign_pic_"+retrievalReferenceNumber);
				String signData = AppContext.commonReadData(NLSign.this,"sign_pic_"+retrievalReferenceNumber);
				A.i("read sign-pic data from local, value:"+signData);
				unionPayBean.setSwitchingData(signData);
			}
			
			unionPayBean.setMsgTypeCode("22");
			extendPayBean.setUnionPayBean(unionPayBean);
			
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
			RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
			requestSignPicBean.field5 = AppContext.getDevUniqueID();
			requestSignPicBean.loginKey = AppContext.getLoginKey();
			requestSignPicBean.macKey = AppContext.getMacKey();
			requestSignPicBean.operatorCode = AppContext.getOperatorCode();
			
			// Resends pass the fixed value "3000" to setData, while a new signature passes
			// AppContext.timeTrace from the current purchase.
			if(signFlag == 0 || signFlag == 1) {
				requestSignPicBean.setData(sendData, "3000");
			}else{
				requestSignPicBean.setData(sendData,String.valueOf(AppContext.timeTrace));
			}
			A.i("current-purchase-time:"+AppContext.timeTrace);
			ResponseSignPicBean responseSignPicBean ;
			if("kc".equals(activityFlag)) {
				BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			}else{
				BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
				responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
			}
			// Success needs two checks: the server wrapper must answer "00", and the decoded ISO
			// 8583 reply must carry response code "00" too. Failures are tagged D66 with the 8583
			// code, or D67 with the wrapper code, and wrapper codes "01" and "02" report a phone
			// MAC error.
			if("00".equals(responseSignPicBean.responseCode)){
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583,this);
				if("00".equals(resUnionPayBean.getResponseCode())){
					UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"D66#"+resUnionPayBean.getResponseCode());
				}
			}else if("01".equals(responseSignPicBean.responseCode) || "02".equals(responseSignPicBean.responseCode) ){
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
			}else{
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"D67#"+responseSignPicBean.responseCode);
			}
		}catch(MacCheckException e){
			// errorType 1 is reported as a phone MAC error; any other type is reported as an 8583
			// MAC error.
			if(1 == e.errorType)
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
			else
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_msg_8583_mac));
		}catch(TimeOutException e){
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_net));
		}catch(Exception e){
			A.e("fatal err:", e);
			// When generateMacWithPos failed, the reader's error text stored in macError is shown;
			// otherwise the generic code D68 is used.
			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, macError != null ? macError : "D68");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Volume keys are consumed and do nothing; back in modes 0 and 1 returns straight to the
		// trade list, and in mode 2 asks for confirmation first.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN 
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			// 音量键不处理
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			if(signFlag == 0 || signFlag ==1){
				startActivity(new Intent(NLSign.this,UITradeManageActivity.class));
				finish();
			}else{
				showCancelDialog();
			}
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		// The header back button follows the same rules as the back key; clear also resets both
		// buttons to their grey, inactive state.
		switch(v.getId()){
		case R.id.tv_header_left_btn:
			Tools.dataCount(this, AppContext.event_id, "sign_newland", "返回");
			if(signFlag == 0 || signFlag ==1){
				startActivity(new Intent(NLSign.this,UITradeManageActivity.class));
				finish();
			}else{
				showCancelDialog();
			}
			break;
			
		case R.id.clear:
			Tools.dataCount(this, AppContext.event_id, "sign_newland", "重新签名");
			elecSign.clearCanvas();
			findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_sure).setVisibility(View.GONE);
			
			break;
		case R.id.sign_sure:
			Tools.dataCount(this, AppContext.event_id, "sign_newland", "确认签名");
			btnClick();
			break;
		}
		
	}


	/**
	 * POS获取MAC
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {


		// Both results are reset before the request, so a value from an earlier call is never
		// returned by mistake.
		mac = null;
		oldMac = null;
		// The callback may run on another thread; eventId 0 means success, and any other id is
		// turned into a readable error through the message code map.
		AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
			
			@Override
			public void result(String r, int eventId) {
				// On failure the error is kept and the polling loop below stops with it.
				if(eventId == 0) {
					oldMac = r;
					A.i("get mac:"+oldMac);
				}else{
				A.i("计算mac失败:"+AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
				macError = AppContext.msgCodeMap.getByCode(eventId, CodeType.NL);
				}
			}
		});

		// 最多等20S
		int i = 0;
		// 101 polls of 200 ms, about 20.2 seconds. Both values are cleared before the request, so
		// on timeout null is returned.
		while(i<=100) {
			try {
				Thread.sleep(200);
				A.i("sleep oldMac"+oldMac+",mac:"+mac);
				// A reader error ends the wait at once by throwing, and the text also stays in
				// macError for buildData's failure message.
				if(macError != null) {
					throw new IllegalStateException(macError);
				}
				if(oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// 被中断时不计入等待次数
				continue;
			}
		}
		
		A.i("generate mac: "+mac);
		return mac;
	}
	/**
	 * Closing the dialog here keeps a progress dialog from staying open over another screen; the
	 * analytics page end matches the page start in onResume.
	 */
	protected void onPause() {
		Tools.closeDialog();
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this); 
	}
	
	public void finish() {
		System.gc();
		// handler is set to null before finishing, and no handler is used after this point.
		handler = null;
		super.finish();
	}
	
	/**
	 * A RESULT_OK for request code 200 runs the whole confirm flow again, with all its checks, as
	 * if confirm had been pressed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if (requestCode == 200) {
				btnClick();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this); 
	}
}
