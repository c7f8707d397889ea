/*
 * Captures a handwritten signature for a card payment and sends it as an ISO 8583 signature
 * message. A canvas drawing goes through a background pipeline: it is reduced to black and white,
 * written as a BMP, converted to monochrome and then to JBIG. buildData puts those bytes, plus
 * optional IC field 55 data, into a request and encodes it, calling back into generateMacWithPos
 * for a MAC from the card reader. It then sends the request and posts the outcome to a Handler,
 * which navigates on the UI thread. Signature and field 55 data are kept in local storage under
 * keys built from the reference number, so a failed upload can later be resent with signFlag 0.
 */
package com.lansavex.bramelin.mobile.ui.ic;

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

import com.dornenex.pos.listener.CalcMacListener;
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
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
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

public class ICSign extends Activity implements View.OnClickListener, InteractWithPos {
    
    /** 电子签名 */
    private ElecSign    elecSign           = null;
    
    /**
     * Handler message codes.
     */
    private static final int SIGN_FAILED = -1, SIGN_SUCCESS = 1;

    /**
     * Reference number of the order being signed. It is the suffix of the local storage keys
     * "sign_f55_" and "sign_pic_", so save, read and delete must all use the same value. For
     * signFlag 0 and 1 it is replaced by the order number from the passed order.
     */
    private String retrievalReferenceNumber;
    
    /** 0、重发本地保存的签名 1、重新签名  2、消费后签名*/
    private int     signFlag           = 2;
    
    /**
     * Read from the "activity_flag" extra. The value "kc" sends the request through
     * BusinessSJCzSignPicImpl and routes both outcomes to UIKcSuccessOrFail instead of the result
     * dialog.
     */
    private String  activityFlag;
    
    /**
     * Order passed in for signFlag 0 and 1. It is null in the purchase flow, where signFlag is 2.
     */
    private queryOrdersDealerBan.OrderList toSignOrderInfo  = null;
    /**
     * Last MAC that generateMacWithPos accepted. It is kept between calls, so polling treats a
     * reader result as new only when it differs from this value.
     */
    private String mac = null;
    /**
     * Written by the reader's success callback on another thread and read by the polling loop,
     * hence volatile.
     */
    private volatile String oldMac = null;
    /**
     * Reader error text such as "E66#" plus the error code. generateMacWithPos clears it at the
     * start of each call, and buildData's generic catch prefers it over "E70".
     */
    private volatile String macError = null;
    /**
     * Working file paths under the app's files directory. Only jbgPath is deleted after an
     * attempt.
     */
    private String srcmapPath;
    private String jbgPath;
    private String monochromeMapPath;

    private String cardType;//芯片卡flag (IC)
    
    private int       currentBusinessType;//	ic卡认证标志位  92-认证，非92-消费
    
    /**
     * JBIG bytes of the signature, filled by takeScreenShot. It stays null in the resend flow,
     * which reads hex text from storage instead.
     */
    private byte[] 		signPic;
    /**
     * Field 55 data from the intent. In resend mode buildData overwrites it with the value stored
     * under "sign_f55_" plus the reference number.
     */
    private String 		field55ForSign;
    /**
     * Application files directory with a trailing slash, so the file names can be appended
     * directly.
     */
    private String fileDir;
    
    /**
     * Deletes the JBIG output file. With needClearData true it also removes the stored field 55
     * and signature entries for this reference number. Passing false after a failed upload keeps
     * those entries so a later signFlag 0 run can resend them.
     */
    private void deleteTempFile(boolean needClearData){
    	File sigFile = new File(jbgPath);
    	
    	if(sigFile.exists()){
    		sigFile.delete();
    	}
    	if(needClearData){//失败时保留本地数据以便重发
    		MeA.i("del sign-f55 data from local, key:sign_f55_"+retrievalReferenceNumber);
	    	AppContext.commonDelData(this, "sign_f55_"+retrievalReferenceNumber);
	    	MeA.i("del sign-pic data from local, key:sign_pic_"+retrievalReferenceNumber);
	    	AppContext.commonDelData(this, "sign_pic_"+retrievalReferenceNumber);
    	}
    }
    
    /**
     * Receives results posted by the background threads and does all navigation on the main
     * thread. Every message first closes the progress dialog and sets AppContext.updateOrders so
     * the order list reloads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            AppContext.updateOrders = true;
            switch (msg.what) {
            	case SIGN_FAILED:{
            		
                    // When currentBusinessType is 92, both outcomes clear all local data and
                    // return to UIRzInfoActivity with the card flag. The kc and dialog branches
                    // are skipped.
                    if (currentBusinessType == 92){
                        deleteTempFile(true);
                        Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        ICSign.this.finish();
                        return;
                    }
            		// Only the JBIG file is removed here. The stored data stays for a resend.
            		deleteTempFile(false);
            		// msg.obj holds the error code or text passed to sendMsgToHandler. It becomes
            		// an empty string when absent, so the formatted message never shows "null".
            		String msgStr = (msg.obj == null) ? "" : (String) msg.obj;
            		//kc 流程跳转到结果页
            		if("kc".equals(activityFlag)){
            			Intent intent = new Intent(ICSign.this,UIKcSuccessOrFail.class);
            			intent.putExtra("state", "fail");
            			ICSign.this.startActivity(intent);
            			ICSign.this.finish();
            		} else 
					showResultDialog(getString(R.string.sign_failed, msgStr));
                    break;}
                
                case SIGN_SUCCESS:{
                	
                    if (currentBusinessType == 92){
                        deleteTempFile(true);
                        Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        ICSign.this.finish();
                        return;
                    }
                	// A successful upload no longer needs the stored copies, so both keys are
                	// cleared.
                	deleteTempFile(true);
                	
                    //kc 流程跳转到结果页
                    if("kc".equals(activityFlag)){
                			Intent intent = new Intent(ICSign.this,UIKcSuccessOrFail.class);
                			intent.putExtra("state", "succ");
                			ICSign.this.startActivity(intent);
                			ICSign.this.finish();
                	} else 
                    showResultDialog(getString(R.string.sign_success));
                    break;}
            }
            
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }
    
    /**
     * Instantiate the interface elements.
     */
    private void setupViews() {
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());
        // The clear and confirm buttons both go to onClick in this activity.
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) ICSign.this.findViewById(R.id.es_canvas_02);
        
        // The three working files share this directory and are overwritten on each attempt.
        this.fileDir = getApplicationContext().getFilesDir() + "/";
    	this.srcmapPath = this.fileDir + "sign.bmp";
    	this.jbgPath = this.fileDir + "test.jbg";
    	this.monochromeMapPath = this.fileDir + "signature.bmp";
        
        Intent intent = getIntent();
        this.retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        // Defaults are signFlag 2, which is signing after a purchase, and business type 21. Any
        // value other than 92 follows the purchase routing.
        this.signFlag = intent.getIntExtra("signFlag", 2);
        this.activityFlag = intent.getStringExtra("activity_flag");
        this.cardType = intent.getStringExtra("ICFlag");
        this.field55ForSign = intent.getStringExtra("field55ForSign");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
        
        // For re-sign and resend, the order's card number, amount, batch and trace numbers are
        // copied into AppContext globals. buildData and printLog read these globals, so this must
        // happen before buildData runs.
        if(signFlag == 0 || signFlag == 1) {
        	this.toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
        	
            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
            this.retrievalReferenceNumber = this.toSignOrderInfo.orderNo;
            AppContext.batchNo = this.toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        // Resend needs no new drawing. A non-cancelable progress dialog is shown and the stored
        // data is sent right away on a worker thread, so no watermark is set.
        if(signFlag == 0) {
            MeTools.showDialogUnCancelable(this);
            new Thread(){
            	@Override
            	public void run(){
            		buildData();
            	}
            }.start();
        } else {
        	String uniqueSrc;
        	
        	// In this branch signFlag is 1 or 2. For re-sign the source takes characters 5 to 9 of
        	// orderTime, which is the MM-dd part of a yyyy-MM-dd string, removes the dash and
        	// appends the order number.
        	if(signFlag == 0 || signFlag == 1) {//重新签名
        		uniqueSrc = this.toSignOrderInfo.orderTime.substring(5, 10).replace("-", "") + this.toSignOrderInfo.orderNo;
        	}
        	else{
        		//消费后签名
        		uniqueSrc = getIntent().getStringExtra("uniqueSrc");
        	}
        	// The BCD form needs at least 8 bytes, that is 16 digits, or the arraycopy calls
        	// throw. The two 4-byte halves are XORed, so halves 12 34 56 78 and 11 22 33 44 give
        	// the hex of 03 16 65 3C. That becomes the watermark the signature must pass through.
        	byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
        	byte[] temp1 = new byte[4];
        	byte[] temp2 = new byte[4];
        	System.arraycopy(uniqueSrcBCD, 0, temp1, 0, 4);
        	System.arraycopy(uniqueSrcBCD, 4, temp2, 0, 4);
        	String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(temp1, temp2, 4));
        	
        	elecSign.setWaterMarkText(uniqueCode);
        }
    }
    
    /**
     * Re-enables the canvas, shows the message as a toast, then offers two ways out. One starts a
     * new purchase, using the member screen when the VIP flag is "S" or "Y". The other opens the
     * order list. Both finish this activity.
     */
    private void showResultDialog(String content) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        MeTools.showToast(this, content);
        new SignDialog.Builder(ICSign.this)
            .setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    
                    // 如果支持会员
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    	Intent intent2 = new Intent(ICSign.this,  ConsumeScreenVip.class);
                		intent2.putExtra("content", AppContext.getVipContent());
                		startActivity(intent2);
                    }else {
                    	startActivity(new Intent(ICSign.this, ConsumeScreen.class));
                    }
                    ICSign.this.finish();
                }
            })
            .setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(new Intent(ICSign.this, MeOrderScreen.class));
                    ICSign.this.finish();
                }
            }).create().show();
    }
    
    /**
     * Shown when Back is pressed in the purchase flow. Confirming leaves without deleting stored
     * data and goes to UIRzInfoActivity for business type 92, otherwise to the order list. The
     * negative button only closes the dialog so signing can go on.
     */
    private void showCancelDialog() {
        View contentView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
            R.layout.me_dialog_content, null);
        ((TextView)contentView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
        
        new AlertDialog.Builder(ICSign.this).setCustomTitle(contentView)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (currentBusinessType == 92){
                        Intent intent = new Intent(ICSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        ICSign.this.finish();
                        return;
                    }
                    startActivity(new Intent(ICSign.this, MeOrderScreen.class));
                    ICSign.this.finish();
                }
            })
            .setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
    }
    
    /**
     * The checks run cheapest first: a signature exists, it crosses the watermark, it has at least
     * 3 strokes, and the network is up. Only then is the reader link checked. Without a link,
     * BtSearchTy is started with request code 200, and onActivityResult calls this method again on
     * success.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(ICSign.this, getString(R.string.sign_tips));
            return;
        }
        
        if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(ICSign.this, getString(R.string.resign_tips));
            return;
        }
        if (elecSign.getStrokeCount() < 3) {
            MeTools.showToast(ICSign.this, getString(R.string.stroke_limit));
            return;
        }
        
        if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            return;
        }
        
        if (MeTools.checkBtLink(MeDevizeType.IC))
        {
            MeTools.showDialogUnCancelable(this);
            // Image conversion and the network call run off the main thread. Any exception the
            // conversion pipeline throws is reported as "F6". buildData catches its own errors and
            // reports them itself.
            new Thread() {
                @Override
                public void run() {
                    try {
                        takeScreenShot();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F6");
                    }
                }
            }.start();
        }
        else {
            Intent intent = new Intent(this, BtSearchTy.class);
            intent.putExtra("REQUEST_CODE", 200);
            startActivityForResult(intent, 200);
        }
    }
    
    /**
     * Pipeline: view bitmap, black and white, raw BMP, decode, monochrome BMP, then JBIG.
     * buildData runs only when decoding succeeds, conversion returns true and bmp2jbg returns 0;
     * otherwise it throws, so the caller reports the failure.
     */
    public void takeScreenShot() throws Exception {
    	
        // The bitmap passed to PicTools is not recycled here. Only the black-and-white copy is
        // recycled, after its pixel bytes have been extracted.
        Bitmap bm = elecSign.getViewBitmap(true);
        Bitmap smallBitmap = PicTools.convertToBlackWhite(bm);
        byte[][] bmpBytes = Compressor.img2Byte(smallBitmap);
        smallBitmap.recycle();
		Compressor.writeBytesToBmp(bmpBytes, this.srcmapPath);
		// The raw BMP is read back from disk so that BitmapConvertor gets a decoded Bitmap. A null
		// result means the written file could not be decoded, and the code falls through to the
		// throw.
		Bitmap bitmap = BitmapFactory.decodeFile(this.srcmapPath);
		
		if(bitmap != null){
			BitmapConvertor bcc = new BitmapConvertor();
			boolean result = bcc.convertBitmap(bitmap, this.monochromeMapPath);
			
			if(result){
				int result2 = JbigTools.bmp2jbg(this.monochromeMapPath, this.jbgPath);
				if(result2 == 0){
					this.signPic = MeTools.readFileSdcard(this.jbgPath);
					
					// buildData runs on the same worker thread, after signPic is set.
					buildData();
					return;
				}
			}
		}
		throw new Exception();

        
    }
    
    /**
     * Builds the signature message with transaction type SIGNATURE and message type code "22". The
     * PAN, amount, batch and trace numbers come from AppContext globals. Field 55 and the
     * signature depend on signFlag, and the MAC is obtained during encoding. The message is sent,
     * and both the outer and the decoded ISO response codes must be "00" for SIGN_SUCCESS. Every
     * other path posts SIGN_FAILED with a code, so the worker thread never leaves without a
     * message.
     */
    private void buildData() {
        try {
        	//创建Pos消息封装类，由此类获取Pos交易报文
            ExtendPayBean extendPayBean = new ExtendPayBean();
            //创建银联Pos报文的封装类
            UnionPayBean unionPayBean = new UnionPayBean();
            
          //设置消息交易类型
            extendPayBean.setTransType(TransType.SIGNATURE);
            
          //设置账号信息
            unionPayBean.setPan(AppContext.debitCardNoField2);
            
          //设置金额
            unionPayBean.setAmount(AppContext.amount);
            
          //设置参考号
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            
            //设置批次号
            unionPayBean.setBatchNo(AppContext.batchNo);
            
          //设置系统跟踪号
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            
          //设置终端编号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            
          //设置商户编号
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            
          //设置f55域
            if (signFlag == 2) {
            	// Field 55 is saved and attached only when the global card type is "IC_CARD",
            	// which is separate from this activity's cardType field. Saving happens before the
            	// send, so a failed upload can later be resent.
            	if("IC_CARD".equals(AppContext.cardType)){
            		MeA.i("save sign-f55 data to local, key:sign_f55_"+retrievalReferenceNumber);
	            	AppContext.commonSaveData(this, "sign_f55_"+retrievalReferenceNumber, field55ForSign);
	            	MeA.i("save sign-f55 data to local, value: ***");
	                unionPayBean.setICSystemRelated(field55ForSign);
            	}
            	
            	MeA.i("save sign-pic data to local, key:sign_pic_"+retrievalReferenceNumber);
            	String signData = ISO8583Utile.bytesToHexString(signPic);
            	MeA.i("debug- sign size:" + signData.length());
            	// The limit counts hex characters, and each byte becomes two of them. For example,
            	// a 1600-byte JBIG image gives 3200 characters and is rejected before anything is
            	// saved or sent.
            	if(signData.length() > 3000) {
            		UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
            		return;
            	}
            	AppContext.commonSaveData(this, "sign_pic_"+retrievalReferenceNumber, signData);
            	MeA.i("save sign-pic data to local, value:" + signData);
            	unionPayBean.setSwitchingData(signData);
            } else if(signFlag == 1) {
            	String signData = ISO8583Utile.bytesToHexString(signPic);
            	MeA.i("debug- sign size:" + signData.length());
            	if(signData.length() > 3000) {
            		UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
            		return;
            	}
            	AppContext.commonSaveData(this, "sign_pic_"+retrievalReferenceNumber, signData);
            	MeA.i("save sign-pic data to local, key:sign_pic_"+retrievalReferenceNumber);
            	MeA.i("save sign-pic data to local, value:" + signData);
            	unionPayBean.setSwitchingData(signData);
            } else if(signFlag == 0) {
            	MeA.i("read sign-f55 data from local, key:sign_f55_"+retrievalReferenceNumber);
            	field55ForSign = AppContext.commonReadData(this, "sign_f55_"+retrievalReferenceNumber);
            	MeA.i("read sign-f55 data from local, value: ***");
	                unionPayBean.setICSystemRelated(field55ForSign);
            	
            	MeA.i("read sign-pic data from local, key:sign_pic_"+retrievalReferenceNumber);
            	String signData = AppContext.commonReadData(this, "sign_pic_"+retrievalReferenceNumber);
            	MeA.i("read sign-pic data from local, value:" + signData);
                unionPayBean.setSwitchingData(signData);
            }
            
          //设置消息类型代码
            unionPayBean.setMsgTypeCode("22");//签购单
            
          //设置银联Pos报文的封装类到消息封装类里
            extendPayBean.setUnionPayBean(unionPayBean);
            
          //获取要发送的Pos交易报文(字节数组)
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            
            RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
            requestSignPicBean.field5 = AppContext.getDevUniqueID();
            requestSignPicBean.loginKey = AppContext.getLoginKey();
            requestSignPicBean.macKey = AppContext.getMacKey();
            requestSignPicBean.operatorCode = AppContext.getOperatorCode();
            // The second setData argument is "3000" for re-sign and resend, and
            // AppContext.timeTrace after a purchase.
            if(signFlag == 0 || signFlag == 1) {
            	requestSignPicBean.setData(sendData, "3000");
            } else requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
            printLog(requestSignPicBean);
            MeA.i("current-purchase-time:" + AppContext.timeTrace);
            ResponseSignPicBean responseSignPicBean;
            if("kc".equals(activityFlag)){
            	BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
            	responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
            } else {
            	BusinessSignPicImpl  businessSignPicImpl = new BusinessSignPicImpl();
            	responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
            }
            printLog(requestSignPicBean);
            
            MeA.i("debug- send" + responseSignPicBean.responseCode);
            
            // The outer code is checked first. Only "00" leads to decoding msg8583 and checking
            // the inner ISO response code. Outer codes "01" and "02" are shown as the phone MAC
            // error, and any other code becomes "E69#" plus the code.
            if("00".equals(responseSignPicBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
                    responseSignPicBean.msg8583, this);
                MeA.i("debug- send2" + resUnionPayBean.responseCode);
                if("00".equals(resUnionPayBean.getResponseCode())) 
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                 else 
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#"
                        + resUnionPayBean.getResponseCode());
            } else if("01".equals(responseSignPicBean.responseCode)
                || "02".equals(responseSignPicBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#"
                + responseSignPicBean.responseCode);
        } catch(MacCheckException e) {
            // errorType 1 maps to the phone MAC message. Every other MacCheckException maps to the
            // ISO 8583 MAC message.
            if(1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
        } catch(TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch(Exception e) {
            MeA.e("fatal err:", e);
            // This catches everything else, including an exception leaving generateMacWithPos
            // after a reader error. In that case macError is non-null and is shown in place of
            // "E70".
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, macError != null ? macError : "E70");
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
                
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
                
            case KeyEvent.KEYCODE_BACK:
                // Re-sign and resend go straight back to the order list. After a purchase the user
                // is asked first, since leaving skips the signature upload.
                if(signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(this, MeOrderScreen.class));
                    finish();
                } else showCancelDialog();
                return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.clear:
                // The stroke count is reset along with the canvas, because btnClick reads
                // getStrokeCount for its 3-stroke minimum.
                elecSign.setStrokeCount(0);
                elecSign.clearCanvas();
                break;
            
            case R.id.sign_sure:
                btnClick();
                break;
        }
    }
    
    @Override
    public String generateMacWithPos(String macXORSource) {
        macError = null;
        AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
            new CalcMacListener() {
                @Override
                public void onError(int errorCode, String arg1) {
                    // A reader error is recorded; polling stops and buildData reports it.
                    macError = "E66#" + errorCode;
                }
                
                @Override
                public void onCalcMacSucc(byte[] mac) 
                {
                    try {
                        // The reader returns the MAC as ASCII bytes, which are kept as text. The
                        // listed exception cannot occur for US-ASCII, which every Java platform
                        // supports.
                        oldMac = new String(mac, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            });

        // 轮询等待异步 MAC 结果，被中断的轮次不计数
        int i = 0;
        // Polls every 200 ms for at most 101 counted rounds, about 20.2 s. mac keeps the previous
        // result, so a value counts as new only if it differs. On timeout null is returned.
        while (i <= 100) 
        {
            try {
                Thread.sleep(200);
                // A reader error ends the wait at once. The IllegalStateException is not caught by
                // the InterruptedException handler below, so it leaves this method.
                if (macError != null) throw new IllegalStateException(macError);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // The break happens with i at most 100, which is why a found MAC is returned.
                if ((oldMac != null) && (!oldMac.equals(mac))) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {

            }
        }
        
        MeA.i("generate mac: " + mac);
        
        // i reaches 101 only when every counted round found no new MAC.
        return i > 100 ? null : mac;
    }
    
    @Override
    protected void onPause() {
        // Keeps the progress dialog from outliving a paused screen.
        MeTools.closeDialog();
        super.onPause();
    }
    
    @Override
    public void finish() {
        System.gc();
        // The handler is dropped when the activity ends, since every navigation path calls finish.
        this.handler = null;
        super.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from BtSearchTy with request code 200 retries the confirm
        // checks. Other results leave the signature on screen.
        if (Activity.RESULT_OK == resultCode && 200 == requestCode)
        {
            this.btnClick(); 
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Logs request and AppContext fields, with keys, card data, field 55, validity and PIN block
     * masked as "***". buildData calls it both before and after sending.
     */
    public static void printLog(RequestSignPicBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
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

        MeA.i(sb.toString());
    }
}
