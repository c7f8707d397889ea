/*
 * Shows one transaction's details, fetched by the externalId passed in the launching Intent, and
 * lets the user photograph and upload a signed sales slip for it. onCreate binds the views, then
 * startLoadData posts to the order-info endpoint on a worker thread. The parsed result comes back
 * through the handler, which calls renderScreen. Tapping the upload button runs TakePicture to
 * launch the camera into a new file under AppConfig.PIC_FOLDER, and onActivityResult then calls
 * compressPicture, whose thread shrinks the image and calls upload. Both jobs share the isSending
 * flag: it guards startLoadData, blocks the back key, and only the handler clears it.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.TransDetailResult;
import com.bramelin.mobile.client.bean.lefut.UploadPicResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.http.facade.UploadTool;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UITransDetail extends Activity implements View.OnClickListener {

	//声明控件
	private ImageView transStatusIcon;// 状态图片
	private TextView transStatus;// 状态
	private TextView transMoney;// 交易金额
	private TextView transType;// 交易类型
	private TextView transTime;// 交易时间
	private TextView merchantNo;// 商户号
	private TextView terminalNo;// 终端号
	private TextView batchNo;// 批次号
	private TextView systrackNo;// 流水号
	private TextView authorizeNo;// 授权号
	private TextView referNo;// 系统参考号
	private TextView cardNo;// 银行卡号
	private TextView fee;// 手续费
	private TextView cardBank;// 发卡行
	private TextView cardType;// 银行卡类型
	private TextView accounted;// 对账状态
	private RelativeLayout errMsgLayout;// 失败layout
	private TextView failCode;// 失败的错误码
	private TextView failMsg;// 失败的错误提示
	private Button uploadPicBtn; // 上传签购单图片

	/**
	 * Title labels that renderScreen hides together with their value views when the issuer is WX
	 * or ZFB.
	 */
	private TextView authorizeNum;
	private TextView cardNum;
	private TextView cardBankNum;
	private TextView carType;

	//声明字符串变量
	private String externalId;

	/**
	 * True from the start of a network job until the handler gets its message; while it is true,
	 * startLoadData starts nothing and the back key only shows a toast.
	 */
	private boolean isSending = false;
	/**
	 * Set when the upload button starts TakePicture, and cleared by onActivityResult or by a
	 * camera launch failure, so repeated taps start just one camera request.
	 */
	private boolean isTakePhotoing = false;
	/**
	 * Current photo file. TakePicture sets it to the raw capture and compressPicture replaces it
	 * with the compressed copy. The handler deletes it after an upload reply or an 801/825 error.
	 */
	private String picPath;

	/**
	 * Every message clears isSending and closes the progress dialog, so each background job must
	 * end by sending exactly one message. HANDLE_ERR carries a WSError, TRANS_DETAIL_SUCCESS a TransDetailResult and UPLOAD_PIC_SUCCESS
	 * an UploadPicResult.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			Tools.closeDialog();
			switch (msg.what) {
			case A.HANDLE_ERR:
				WSError err = (WSError)msg.obj;
				// For error codes 801 and 825 the photo file is deleted before
				// UIHelper.commErrProcess handles the error. Other errors go to
				// Tools.showCommonErr, and a toast of the message is shown when that returns
				// false.
				if (801 == err.getErrCode() || 825 == err.getErrCode()) {
					delRubbishFile(picPath);
					UIHelper.commErrProcess(UITransDetail.this, err);
				} else {
					if (!Tools.showCommonErr(UITransDetail.this, err)) {
						Tools.showToast(UITransDetail.this, err.getMessage());
					}
				}
				break;
				
			case A.TRANS_DETAIL_SUCCESS:
				TransDetailResult result = (TransDetailResult) msg.obj;
				renderScreen(result);
				break;
			case A.UPLOAD_PIC_SUCCESS:
				delRubbishFile(picPath);
				UploadPicResult rs = (UploadPicResult) msg.obj;
				// Only a resultMsg of exactly "SUCCESS" hides the button; any other text is placed
				// into the failure toast.
				if ("SUCCESS".equals(rs.resultMsg)) {
					uploadPicBtn.setVisibility(View.INVISIBLE);
					Tools.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_succ));
				} else {
					Tools.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_failed, rs.resultMsg));
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_detail);
		initViews();

		Intent in = getIntent();
		// Null if the launcher set no such extra; the value is sent unchanged in both the detail
		// request and the upload.
		externalId = in.getStringExtra("externalId");

		startLoadData();
	}

	private void startLoadData() {
		// Without a network the screen stays empty and no retry is scheduled; isSending stays
		// false and no dialog is shown.
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.no_net_conn));
			return;
		}

		if (!isSending) {
			Tools.showDialog(this);
			isSending = true;

			new Thread(){
				public void run() {
					// Every path through this block sends exactly one message, which the handler
					// needs in order to clear isSending and close the dialog. A WSError keeps its
					// own code, and any other exception is logged and reported as FINAL_ERR.
					try{
						Map<String,String> params = new HashMap<String,String>();
						params.put("externalId", externalId);
						String rev = Caller.doPost1(params,AppContext.getLtLoginKey(),"https://v.merchant-service.example/mes/order/getorderinfo");
                        
                        TransDetailResult result = LefuTMsgParser.parseTransDetailData(rev);
                        
                        UIHelper.sendMsgToHandler(handler, A.TRANS_DETAIL_SUCCESS, result);
					}catch(WSError e){
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
					}catch(Exception e){
						LefuLogger.error("final err,", e);
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
					}
				}
			}.start();
		}
	}

	/**
	 * 初始化页面控件
	 */
	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.tab1_title_trans_detail);
		View backView = findViewById(R.id.main_head_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);
		
		//初始化页面元素
		transStatusIcon = (ImageView)findViewById(R.id.td_status_icon_001);
		transStatus = (TextView)findViewById(R.id.td_status_001);
		transMoney = (TextView)findViewById(R.id.td_money_001);
		transType = (TextView)findViewById(R.id.td_type_001);
		transTime = (TextView)findViewById(R.id.td_time_001);
		merchantNo = (TextView)findViewById(R.id.td_merchant_no_001);
		terminalNo = (TextView)findViewById(R.id.td_terminal_no_001);
		batchNo = (TextView)findViewById(R.id.td_batch_no_001);
		systrackNo = (TextView)findViewById(R.id.td_systrack_no_001);
		authorizeNo = (TextView)findViewById(R.id.td_authorize_no_001);
		
		authorizeNum = (TextView)findViewById(R.id.td_authorize_no_title_001);
		
		referNo = (TextView)findViewById(R.id.td_refer_no_001);
		cardNo = (TextView)findViewById(R.id.td_card_no_001);
		
		cardNum = (TextView)findViewById(R.id.td_card_no_title_001);
		
		fee = (TextView)findViewById(R.id.td_fee_001);
		cardBank = (TextView)findViewById(R.id.td_card_bank_001);
		
		cardBankNum = (TextView)findViewById(R.id.td_card_bank_title_001);
		
		cardType = (TextView)findViewById(R.id.td_card_type_001);
		
		carType = (TextView)findViewById(R.id.td_card_type_title_001);
		
		accounted = (TextView)findViewById(R.id.td_accounted_001);
		errMsgLayout = (RelativeLayout)findViewById(R.id.fail_info_layout);
		failCode = (TextView)findViewById(R.id.td_fail_code_001);
		failMsg = (TextView)findViewById(R.id.td_fail_msg_001);
		uploadPicBtn = (Button)findViewById(R.id.td_upload_btn_001);
		uploadPicBtn.setOnClickListener(this);
	}

	private void renderScreen(TransDetailResult result) {
		// An uploadSignPicType other than FALSE, TRUE or RESET, including null, leaves the button
		// as the layout defined it. RESET shows the button with the re-upload text.
		if ("FALSE".equals(result.uploadSignPicType)) {
			uploadPicBtn.setVisibility(View.INVISIBLE);
			uploadPicBtn.setText(getString(R.string.td_upload_signpic));
		} else if ("TRUE".equals(result.uploadSignPicType)) {
			uploadPicBtn.setVisibility(View.VISIBLE);
			uploadPicBtn.setText(getString(R.string.td_upload_signpic));
		} else if ("RESET".equals(result.uploadSignPicType)) {
			uploadPicBtn.setVisibility(View.VISIBLE);
			uploadPicBtn.setText(getString(R.string.td_upload_signpic_again));
		}

		//设置成功失败图标
		if ("SUCCESS".equals(result.status) || "SETTLED".equals(result.status))
			transStatusIcon.setImageResource(R.drawable.icon_success);
		else
			transStatusIcon.setImageResource(R.drawable.icon_error);
		
		LefuLogger.info("result.pan------------------>" + result.pan);
		LefuLogger.info("result.posCati------------------>" + result.posCati);
		
		// The issuer is compared ignoring case. For WX or ZFB the card, bank, card type and
		// authorization rows are hidden; authorizeNo is still given text below but stays gone.
		if("WX".equalsIgnoreCase(result.issuer) || "ZFB".equalsIgnoreCase(result.issuer) ){
			authorizeNo.setVisibility(View.GONE);
			
			authorizeNum.setVisibility(View.GONE);
			
			cardNum.setVisibility(View.GONE);
			cardNo.setVisibility(View.GONE);
			
			cardBankNum.setVisibility(View.GONE);
			cardBank.setVisibility(View.GONE);
			cardType.setVisibility(View.GONE);
			
			carType.setVisibility(View.GONE);
			
			transStatus.setText(AppContext.msgCodeMap.getByCode(result.status, CodeType.ORDER_STATUS));
			transMoney.setText(getString(R.string.sm_trans_today_amount_number, result.amount));
			transType.setText(AppContext.msgCodeMap.getByCode(result.transType, CodeType.ORDER_STATUS));
			transTime.setText(result.createTime);
			merchantNo.setText(getString(R.string.td_deliver_text_0, result.customerNo));
			// A terminal number that equals "11111111" after trimming is shown as "- -". posCati
			// must be non-null here, because trim() is called on it.
			if("11111111".equals(result.posCati.trim()))
			    terminalNo.setText(getString(R.string.td_deliver_text_0, "- -"));
			else
			    terminalNo.setText(getString(R.string.td_deliver_text_0, result.posCati));
			batchNo.setText(getString(R.string.td_deliver_text_0, result.posBatch));
			systrackNo.setText(getString(R.string.td_deliver_text_0, result.posRequestId));
			authorizeNo.setText(getString(R.string.td_deliver_text_0, result.authorizationCode));
			referNo.setText(getString(R.string.td_deliver_text_0, result.externalId));
			fee.setText(getString(R.string.td_deliver_text_0, result.fee));
			accounted.setText(getString(R.string.td_deliver_text_0, 
					AppContext.msgCodeMap.getByCode(result.creditStatus, CodeType.ORDER_STATUS)));
			
			// 仅在初始、已冲正或已授权状态且响应码异常时显示错误信息
			if ("INIT".equals(result.status) || "REVERSALED".equals(result.status)
					|| "AUTHORIZED".equals(result.status)) {
				// The fail block shows when responseCode is neither empty nor "00"; a null
				// responseCode passes both tests, so the block shows too.
				if (!"".equals(result.responseCode) && !"00".equals(result.responseCode)) {
					errMsgLayout.setVisibility(View.VISIBLE);
					failCode.setText(getString(R.string.td_deliver_text_0, result.responseCode));
					failMsg.setText(getString(R.string.td_deliver_text_0, result.responseMessage));
				} else {
					errMsgLayout.setVisibility(View.GONE);
				}
			} else {
				errMsgLayout.setVisibility(View.GONE);
			}
		} else {
			// 设置页面元素数据
			transStatus.setText(AppContext.msgCodeMap.getByCode(result.status, CodeType.ORDER_STATUS));
			transMoney.setText(getString(R.string.sm_trans_today_amount_number, result.amount));
			transType.setText(AppContext.msgCodeMap.getByCode(result.transType, CodeType.ORDER_STATUS));
			transTime.setText(result.createTime);
			merchantNo.setText(getString(R.string.td_deliver_text_0, result.customerNo));
			// In this card branch no rows are hidden, posCati is shown unchanged, and the card
			// number, issuer and card type are filled in as well.
			terminalNo.setText(getString(R.string.td_deliver_text_0, result.posCati));
			batchNo.setText(getString(R.string.td_deliver_text_0, result.posBatch));
			systrackNo.setText(getString(R.string.td_deliver_text_0, result.posRequestId));
			authorizeNo.setText(getString(R.string.td_deliver_text_0, result.authorizationCode));
			referNo.setText(getString(R.string.td_deliver_text_0, result.externalId));
			cardNo.setText(getString(R.string.td_deliver_text_0, result.pan));
			fee.setText(getString(R.string.td_deliver_text_0, result.fee));
			cardBank.setText(getString(R.string.td_deliver_text_0, result.issuer));
			cardType.setText(getString(R.string.td_deliver_text_0, 
					AppContext.msgCodeMap.getByCode(result.cardType, CodeType.ORDER_STATUS)));
			accounted.setText(getString(R.string.td_deliver_text_0,
					AppContext.msgCodeMap.getByCode(result.creditStatus, CodeType.ORDER_STATUS)));
			
			// 仅在初始、已冲正或已授权状态且响应码异常时显示错误信息
			if ("INIT".equals(result.status) || "REVERSALED".equals(result.status)
					|| "AUTHORIZED".equals(result.status)) {
				if (!"".equals(result.responseCode) && !"00".equals(result.responseCode)) {
					errMsgLayout.setVisibility(View.VISIBLE);
					failCode.setText(getString(R.string.td_deliver_text_0, result.responseCode));
					failMsg.setText(getString(R.string.td_deliver_text_0, result.responseMessage));
				} else {
					errMsgLayout.setVisibility(View.GONE);
				}
			} else {
				errMsgLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
            
		case R.id.td_upload_btn_001:
			if (!isTakePhotoing) {
				isTakePhotoing = true;
				TakePicture miniUpload = new TakePicture();
				miniUpload.start();
			}
			break;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// 273 is the request code that TakePicture passes to startActivityForResult; only
			// RESULT_OK for that request starts compression.
			if (requestCode == 273) {
				compressPicture();
			}
		}

		// Cleared for every result, including a cancel, so the upload button can start the camera
		// again.
		isTakePhotoing = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class TakePicture extends Thread {
		public void run() {
			try {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("android.intent.extra.title", "SignPic");

				// 保存照片的存储地址。
				File path = new File(AppConfig.PIC_FOLDER);
				if (!path.exists()) {
					path.mkdirs();
				}

				// The file name is the current time in milliseconds plus ".jpg". The file is
				// created in advance and passed as the "output" extra so the camera writes the
				// full image there.
				String picPath = AppConfig.PIC_FOLDER + System.currentTimeMillis() + ".jpg";
				File f = new File(picPath);
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						// Do nothing.
					}
				}

				// Stored on the activity because compressPicture, upload and the handler read the
				// outer field, not this local variable.
				UITransDetail.this.picPath = picPath;
				intent.putExtra("mime_type", "image/jpeg");
				intent.putExtra("output", Uri.fromFile(f));
				startActivityForResult(intent, 273);
			} catch (Exception e) {
				Tools.showToast(UITransDetail.this, "camera error");
				isTakePhotoing = false;
			}
		}
	}

	/**
	 * On a worker thread, resizes the capture with Tools.compressImgResize at 1024 by 768 and
	 * passes 50 and 200 to Tools.compressBmpToFile to write a "_c.jpg" copy. It then deletes the
	 * raw capture, points picPath at the copy and uploads on the same thread. The handler closes
	 * the dialog opened here when the upload result arrives.
	 */
	private void compressPicture() {
		Tools.showDialog(this);
		new Thread() {
			public void run() {
				Bitmap bitmap = Tools.compressImgResize(picPath, 1024, 768);

				String targetPath = AppConfig.PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
				Tools.compressBmpToFile(bitmap, 50, 200, targetPath);
				delRubbishFile(picPath);
				picPath = targetPath;

				// Set before upload so that the back key stays blocked until the handler clears
				// the flag.
				isSending = true;
				upload();
			}
		}.start();
	}

	/**
	 * Runs on the compression thread and blocks until post() returns. HTTP 200 with a parsable
	 * body gives message UPLOAD_PIC_SUCCESS, and a parse WSError gives HANDLE_ERR. 504 gives WSError(NET_UNAVAILABLE, "514"). Any
	 * other code gives WSError(SERVER_ERR, code as text), for example 500 becomes "500".
	 */
	private void upload() {
		UploadTool uploadUtils = new UploadTool("https://v.merchant-service.example/customerapp/order/setsignpic", "Android");

		Map<String, String> params = new HashMap<String, String>();
		params.put("externalId", externalId);
		uploadUtils.putParams(params);
		
		Map<String, String> headerParams = new HashMap<String, String>();
		// Here the login key travels as a request header, while startLoadData passes it to
		// Caller.doPost1.
		headerParams.put("loginKey", AppContext.getLtLoginKey());
		uploadUtils.putHeaderParams(headerParams);

		Map<String, String> files = new HashMap<String, String>();
		// The form field "pic" carries the compressed file that compressPicture stored in picPath.
		files.put("pic", picPath);
		uploadUtils.putFormFiles(files);

		UploadTool.ResponseBody responseBody = uploadUtils.post();

		if (200 == responseBody.responseCode) {
			LefuLogger.info("upload pic, return :" + responseBody.responseMsg);
			try {
				UploadPicResult result = LefuTMsgParser.parseUploadPic(responseBody.responseMsg);
				UIHelper.sendMsgToHandler(handler, A.UPLOAD_PIC_SUCCESS, result);
			} catch (WSError e) {
				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
			}
		} else if (504 == responseBody.responseCode) {
			UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.NET_UNAVAILABLE,
					"514"));
		} else {
			UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.SERVER_ERR,
					responseBody.responseCode + ""));
		}
	}

	/**
	 * The boolean returned by delete() is ignored, so "succ" is logged whenever no exception is
	 * thrown. A null path makes new File throw NullPointerException, which goes to the error log.
	 */
	private void delRubbishFile(String filePath) {
		try {
			File file = new File(filePath);
			file.delete();
			LefuLogger.info("delRubbishFile,succ:" + filePath);
		} catch (Exception e){
			LefuLogger.error("delRubbishFile,fail:" + filePath, e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and returns true: during a job it only shows td_sending,
		// otherwise it finishes. Other keys get the default handling.
		boolean ifFinish = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSending)
				Tools.showToast(this, getString(R.string.td_sending));
			else {
				finish();
			}
			ifFinish = true;
		} else {
			ifFinish = super.onKeyDown(keyCode, event);
		}

		return ifFinish;
	}

}
