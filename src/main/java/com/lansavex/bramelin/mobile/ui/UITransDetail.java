/*
 * Loads one transaction's details by externalId and fills the screen, then lets the user
 * photograph a picture, shrink it and upload it against the same externalId. onCreate binds the
 * views and starts a background fetch. handler receives either the parsed result or a WSError and
 * updates the UI on the main thread. The upload button starts the camera and records its output
 * file in picPath. onActivityResult hands that file to compressPicture, which replaces picPath
 * with a smaller copy and calls upload on the same worker thread. The shared flags isSending and
 * isTakePhotoing block a second load, a second capture and Back while work is pending.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.TransDetailResult;
import com.bramelin.mobile.client.bean.lefut.UploadPicResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.UploadTool;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one transaction fetched by externalId and lets the user photograph and upload a signature
 * picture for it. Network work runs on plain threads. Results come back through handler as
 * what-codes 800 (detail), 824 (upload result) and HANDLE_ERR (WSError).
 */
public class UITransDetail extends Activity implements OnClickListener {
	private ImageView transStatusIcon;
	private TextView transStatus;
	private TextView transMoney;
	private TextView transType;
	private TextView transTime;
	private TextView merchantNo;
	private TextView terminalNo;
	private TextView batchNo;
	private TextView systrackNo;
	private TextView authorizeNum;
	private TextView authorizeNo;
	private TextView referNo;
	private TextView cardNum;
	private TextView cardNo;
	private TextView fee;
	private TextView cardBankNum;
	private TextView cardBank;
	private TextView cardType;
	private TextView carType;
	private TextView accounted;
	private RelativeLayout errMsgLayout;
	private TextView failCode;
	private TextView failMsg;
	private Button uploadPicBtn;

	/**
	 * Set true before the detail fetch and before the upload, and cleared by every message handler
	 * receives. While it is true, startLoadData does nothing and Back shows a toast instead of
	 * finishing.
	 */
	private boolean isSending = false;
	/**
	 * Set when the upload button starts a capture. It is cleared in onActivityResult, or when
	 * starting the camera throws, so the button works again.
	 */
	private boolean isTakePhotoing = false;

	private String externalId;
	/**
	 * First holds the camera's output file. After compressPicture it holds the compressed copy,
	 * which upload sends and the 824, 801 and 825 branches delete.
	 */
	private String picPath;


	/**
	 * Every message first clears isSending and closes the progress dialog, so each background path
	 * ends the busy state by posting exactly one message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			MeTools.closeDialog();

			switch (msg.what) {
				case 800:
					TransDetailResult result = (TransDetailResult) msg.obj;
					renderScreen(result);
					break;
				case MeA.HANDLE_ERR:
					WSError err = (WSError) msg.obj;
					// For error codes 801 and 825, the pending picture file is deleted before
					// common error processing. For other codes, showCommonErr runs, and only when
					// it returns false is the raw error message toasted.
					if (err.getErrCode() == 801 || err.getErrCode() == 825) {
						delRubbishFile(picPath);
						UIHelper.commErrProcess(UITransDetail.this, err);

					} else {
						boolean isHandled = MeTools.showCommonErr(UITransDetail.this, err);
						if (!isHandled) {
							MeTools.showToast(UITransDetail.this, err.getMessage());
						}
					}
					break;
				case 824:
					delRubbishFile(picPath);
					UploadPicResult upResult = (UploadPicResult) msg.obj;
					// Only the exact resultMsg "SUCCESS" hides the button. Any other text is
					// inserted into the failure toast, for example "FAIL" becomes the argument of
					// td_upload_signpic_failed.
					if ("SUCCESS".equals(upResult.resultMsg)) {
						uploadPicBtn.setVisibility(View.INVISIBLE);
						MeTools.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_succ));
					} else {
						MeTools.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_failed, upResult.resultMsg));
					}
					break;
				default:;
			}
		}
	};


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_trans_detail);
		initViews();

		// The same externalId identifies the order for both the detail fetch and the later picture
		// upload.
		externalId = getIntent().getStringExtra("externalId");
		startLoadData();
	}


	/**
	 * Builds a camera capture intent whose output is a new .jpg under PIC_FOLDER, creating the
	 * folder and an empty file first. It stores that path in picPath and starts the camera with
	 * request code 273, which onActivityResult matches. Any exception shows a toast and clears
	 * isTakePhotoing.
	 */
	private class TakePicture extends Thread {
		public void run() {
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("android.intent.extra.title", "SignPic");
				File pictureFile = new File(AppConfig.PIC_FOLDER);
				if (!pictureFile.exists()) {
					pictureFile.mkdirs();
				}
				// A millisecond timestamp keeps the names of separate captures distinct.
				String filePath = AppConfig.PIC_FOLDER + System.currentTimeMillis() + ".jpg";
				File picFile = new File(filePath);
				if (!picFile.exists()) {
					try {
						// A failure to pre-create the file is ignored; the camera still receives
						// the Uri.
						picFile.createNewFile();
					} catch (IOException e) {
					}
				}
				picPath = filePath;
				intent.putExtra(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
				startActivityForResult(intent, 273);
			} catch (Exception e) {
				MeTools.showToast(UITransDetail.this, "camera error");
				isTakePhotoing = false;
			}
		}
	}

	private void startLoadData() {
		// With no network, only a toast is shown; no dialog opens and isSending stays unchanged.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			// Ignores the call while a fetch or upload is already in flight.
			if (!isSending) {
				MeTools.showDialog(this);
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("externalId", externalId);

							// Posts externalId with the login key. The reply is parsed and sent as
							// what 800, while a WSError thrown by the call or the parser goes out
							// as HANDLE_ERR.
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://api.payments.example/customerapp/order/getorderinfo");
							TransDetailResult result = LefuTMsgParser.parseTransDetailData(rev);
							UIHelper.sendMsgToHandler(handler, 800, result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							// Anything other than a WSError reaches the handler as WSError FINAL_ERR, so
							// the dialog still gets closed.
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	private void initViews() {
		((TextView) this.findViewById(R.id.main_head_title)).setText(R.string.tab1_title_trans_detail);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);

		// Several rows have a separate title view (authorizeNum, cardNum, cardBankNum, carType),
		// so renderScreen can hide a title together with its value.
		transStatusIcon = (ImageView) findViewById(R.id.td_status_icon_001);
		transStatus = (TextView) findViewById(R.id.td_status_001);
		transMoney = (TextView) findViewById(R.id.td_money_001);
		transType = (TextView) findViewById(R.id.td_type_001);
		transTime = (TextView) findViewById(R.id.td_time_001);
		merchantNo = (TextView) findViewById(R.id.td_merchant_no_001);
		terminalNo = (TextView) findViewById(R.id.td_terminal_no_001);
		batchNo = (TextView) findViewById(R.id.td_batch_no_001);
		systrackNo = (TextView) findViewById(R.id.td_systrack_no_001);
		authorizeNo = (TextView) findViewById(R.id.td_authorize_no_001);
		authorizeNum = (TextView) findViewById(R.id.td_authorize_no_title_001);

		referNo = (TextView) findViewById(R.id.td_refer_no_001);
		cardNo = (TextView) findViewById(R.id.td_card_no_001);
		cardNum = (TextView) findViewById(R.id.td_card_no_title_001);
		fee = (TextView) findViewById(R.id.td_fee_001);

		cardBank = (TextView) findViewById(R.id.td_card_bank_001);
		cardBankNum = (TextView) findViewById(R.id.td_card_bank_title_001);
		cardType = (TextView) findViewById(R.id.td_card_type_001);
		carType = (TextView) findViewById(R.id.td_card_type_title_001);

		accounted = (TextView) findViewById(R.id.td_accounted_001);
		errMsgLayout = (RelativeLayout) findViewById(R.id.fail_info_layout);
		failCode = (TextView) findViewById(R.id.td_fail_code_001);
		failMsg = (TextView) findViewById(R.id.td_fail_msg_001);
		uploadPicBtn = (Button) findViewById(R.id.td_upload_btn_001);
		uploadPicBtn.setOnClickListener(this);
	}

	private void renderScreen(TransDetailResult result) {

		// FALSE hides the button, TRUE shows it with the normal label, and RESET shows it with the
		// "again" label. Any other value leaves the button as it was.
		if ("FALSE".equals(result.uploadSignPicType)) {
			uploadPicBtn.setVisibility(View.INVISIBLE);
			uploadPicBtn.setText(getString(R.string.td_upload_signpic));
		} else {
			if ("TRUE".equals(result.uploadSignPicType)) {
				uploadPicBtn.setVisibility(View.VISIBLE);
				uploadPicBtn.setText(getString(R.string.td_upload_signpic));
			} else if ("RESET".equals(result.uploadSignPicType)) {
				uploadPicBtn.setVisibility(View.VISIBLE);
				uploadPicBtn.setText(getString(R.string.td_upload_signpic_again));
			}
		}

		// Only SUCCESS and SETTLED get the success icon; every other status, including an unknown
		// one, gets the error icon.
		if ("SUCCESS".equals(result.status) || "SETTLED".equals(result.status)) {
			transStatusIcon.setImageResource(R.drawable.icon_success);
		} else {
			transStatusIcon.setImageResource(R.drawable.icon_error);
		}


		MeA.i("result.pan------------------>"+result.pan);
		MeA.i("result.posCati------------------>"+result.posCati);

		// A pan containing "000111" selects the reduced layout. In it the authorization, card
		// number, issuer and card type rows are set GONE with their titles, and those values are
		// not filled. The terminal number shows "- -" when the trimmed posCati equals "11111111".
		if (result.pan.contains("000111")) {
			authorizeNo.setVisibility(View.GONE);
			authorizeNum.setVisibility(View.GONE);
			cardNum.setVisibility(View.GONE);
			cardNo.setVisibility(View.GONE);
			cardBankNum.setVisibility(View.GONE);
			cardBank.setVisibility(View.GONE);
			cardType.setVisibility(View.GONE);
			carType.setVisibility(View.GONE);

			transStatus.setText(AppContext.mEMsgCodeMap.getByCode(result.status, CodeType.ORDER_STATUS));
			transMoney.setText(this.getString(R.string.sm_trans_today_amount_number, result.amount));
			transType.setText(AppContext.mEMsgCodeMap.getByCode(result.transType, CodeType.ORDER_STATUS));
			transTime.setText(result.createTime);
			merchantNo.setText(this.getString(R.string.td_deliver_text_0, result.customerNo));
			if ("11111111".equals(result.posCati.trim())) {
				terminalNo.setText(this.getString(R.string.td_deliver_text_0, "- -"));
			} else {
				this.terminalNo.setText(this.getString(R.string.td_deliver_text_0, result.posCati));
			}

			batchNo.setText(this.getString(R.string.td_deliver_text_0, result.posBatch));
			systrackNo.setText(this.getString(R.string.td_deliver_text_0, result.posRequestId));
			authorizeNo.setText(this.getString(R.string.td_deliver_text_0, result.authorizationCode));

			referNo.setText(this.getString(R.string.td_deliver_text_0, result.externalId));
			fee.setText(this.getString(R.string.td_deliver_text_0, result.fee));
			accounted.setText(this.getString(R.string.td_deliver_text_0, AppContext.mEMsgCodeMap.getByCode(result.creditStatus, CodeType.ORDER_STATUS)));

			// The failure block appears only for status INIT, REVERSALED or AUTHORIZED with a
			// responseCode that is neither "" nor "00". For example, INIT with code "51" shows the
			// code and message, while SUCCESS with "51" hides the block.
			if ("INIT".equals(result.status) || "REVERSALED".equals(result.status) || "AUTHORIZED".equals(result.status)) {
				if (!"".equals(result.responseCode) && !"00".equals(result.responseCode)) {
					errMsgLayout.setVisibility(View.VISIBLE);
					failCode.setText(this.getString(R.string.td_deliver_text_0, result.responseCode));
					failMsg.setText(this.getString(R.string.td_deliver_text_0, result.responseMessage));
				} else {
					errMsgLayout.setVisibility(View.GONE);
				}
			} else {
				errMsgLayout.setVisibility(View.GONE);
			}

		} else {

			// This branch fills every row, including pan, issuer and card type, and shows posCati
			// unchanged.
			transStatus.setText(AppContext.mEMsgCodeMap.getByCode(result.status, CodeType.ORDER_STATUS));
			transMoney.setText(this.getString(R.string.sm_trans_today_amount_number, result.amount));
			transType.setText(AppContext.mEMsgCodeMap.getByCode(result.transType, CodeType.ORDER_STATUS));
			transTime.setText(result.createTime);
			merchantNo.setText(this.getString(R.string.td_deliver_text_0, result.customerNo));
			terminalNo.setText(this.getString(R.string.td_deliver_text_0, result.posCati));
			batchNo.setText(this.getString(R.string.td_deliver_text_0, result.posBatch));
			systrackNo.setText(this.getString(R.string.td_deliver_text_0, result.posRequestId));
			authorizeNo.setText(this.getString(R.string.td_deliver_text_0, result.authorizationCode));

			referNo.setText(this.getString(R.string.td_deliver_text_0, result.externalId));
			cardNo.setText(this.getString(R.string.td_deliver_text_0, result.pan));
			fee.setText(this.getString(R.string.td_deliver_text_0, result.fee));
			cardBank.setText(this.getString(R.string.td_deliver_text_0, result.issuer));
			cardType.setText(this.getString(R.string.td_deliver_text_0, AppContext.mEMsgCodeMap.getByCode(result.cardType, CodeType.ORDER_STATUS)));

			accounted.setText(this.getString(R.string.td_deliver_text_0, AppContext.mEMsgCodeMap.getByCode(result.creditStatus, CodeType.ORDER_STATUS)));

			if ("INIT".equals(result.status) || "REVERSALED".equals(result.status) || "AUTHORIZED".equals(result.status)) {
				if (!"".equals(result.responseCode) && !"00".equals(result.responseCode)) {
					errMsgLayout.setVisibility(View.VISIBLE);
					failCode.setText(this.getString(R.string.td_deliver_text_0, result.responseCode));
					failMsg.setText(this.getString(R.string.td_deliver_text_0, result.responseMessage));
				} else {
					errMsgLayout.setVisibility(View.GONE);
				}
			} else {
				errMsgLayout.setVisibility(View.GONE);
			}
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				finish();
				break;
			case R.id.td_upload_btn_001:
				// Prevents a second capture thread from starting while a camera request is still
				// pending.
				if (!isTakePhotoing) {
					isTakePhotoing = true;
					new TakePicture().start();
				}
				break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request 273 goes on to compression. The flag is cleared for any
		// result, including a cancel.
		if (resultCode == RESULT_OK && requestCode == 273) {
			compressPicture();
		}
		isTakePhotoing = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the dialog, then on a worker thread resizes the capture with the limits 1024 and 768
	 * and writes a compressed copy named with a "_c" suffix. It then deletes the original capture,
	 * points picPath at the copy and uploads directly. isSending is set here because this path
	 * never goes through startLoadData.
	 */
	private void compressPicture() {
		MeTools.showDialog(UITransDetail.this);
		new Thread() {
			public void run() {
				Bitmap img = MeTools.compressImgResize(picPath, 1024, 768);

				String savePath = AppConfig.PIC_FOLDER + System.currentTimeMillis() + "_c" + ".jpg";
				MeTools.compressBmpToFile(img, 50, 200, savePath);
				delRubbishFile(picPath);

				picPath = savePath;
				isSending = true;
				upload();
			}
		}.start();
	}

	/**
	 * Must run off the main thread. HTTP 200 parses the body into an 824 message. 504 becomes
	 * WSError 516. Any other status becomes WSError SERVER_ERR carrying the status as text, e.g. "500".
	 */
	private void upload() {
		// Sends a multipart request: externalId as a form field, loginKey as a header and the file
		// under the part name "pic".
		UploadTool uploadUtils = new UploadTool("https://api.payments.example/customerapp/order/setsignpic", "Android");
		Map<String, String> params = new HashMap<String, String>();
		params.put("externalId", externalId);
		uploadUtils.putParams(params);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("loginKey", AppContext.getLtLoginKey());
		uploadUtils.putHeaderParams(headerParams);
		Map<String, String> files = new HashMap<String, String>();
		files.put("pic", picPath);
		uploadUtils.putFormFiles(files);

		// Blocks until the response arrives, which is why this method runs on the compressPicture
		// worker thread.
		UploadTool.ResponseBody responseBody = uploadUtils.post();


		if (200 == responseBody.responseCode) {
			MeA.i("upload pic, return :" + responseBody.responseMsg);
			try {
				UploadPicResult result = LefuTMsgParser.parseUploadPic(responseBody.responseMsg);
				UIHelper.sendMsgToHandler(handler, 824, result);
			} catch (WSError e) {
				UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
			}
		} else if (504 == responseBody.responseCode) {
			// A 504 status becomes WSError code 516 with the message "514".
			UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(516, "514"));
		} else {
			UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.SERVER_ERR, "" + responseBody.responseCode));
		}
	}

	/**
	 * Logs "succ" whenever no exception is thrown, whether or not delete() returned true.
	 */
	private void delRubbishFile(String filePath) {
		try {
			File f = new File(filePath);
			f.delete();
			MeA.i("delRubbishFile,succ:" + filePath);
		} catch (Exception e) {
			MeA.e("delRubbishFile,fail:" + filePath, e);
		}
	}

	/**
	 * Back is always consumed. While isSending is true it only shows a toast; otherwise it
	 * finishes. Other keys go to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSending) {
				MeTools.showToast(UITransDetail.this, getString(R.string.td_sending));
			} else {
				finish();
			}
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

}
